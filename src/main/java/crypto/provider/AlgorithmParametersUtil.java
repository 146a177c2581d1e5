/*
 * Initializes AlgorithmParameters from the source's encoded parameters, trying the "ASN.1" format
 * first and falling back to the default decoding on any exception; a failure in the fallback
 * reaches the caller.
 */
package crypto.provider;

import crypto.asn1.AlgorithmParamsSource;

import java.io.IOException;
import java.security.AlgorithmParameters;

public abstract class AlgorithmParametersUtil {

    public static void initAlgorithmParameters(AlgorithmParameters aParams, AlgorithmParamsSource source) throws IOException {
        try {
            aParams.init(source.getParameters().getEncoded(), "ASN.1");
        } catch (Exception e) {
            aParams.init(source.getParameters().getEncoded());
        }
    }
}
