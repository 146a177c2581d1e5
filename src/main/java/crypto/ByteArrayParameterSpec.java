/*
 * Parameter spec holding two byte arrays, each passed through ByteUtil.copy when constructed; the
 * one-argument constructor passes null as the second array.
 */
package crypto;

import arrays.ByteUtil;

import java.security.spec.AlgorithmParameterSpec;

public class ByteArrayParameterSpec
implements AlgorithmParameterSpec {
    public final byte[] first;
    public final byte[] second;

    public ByteArrayParameterSpec(byte[] bytes) {
        this(bytes, null);
    }

    public ByteArrayParameterSpec(byte[] bytes, byte[] otherBytes) {
        this.first = ByteUtil.copy(bytes);
        this.second = ByteUtil.copy(otherBytes);
    }

}
