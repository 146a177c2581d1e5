/*
 * Implements AlgorithmFactory with the static JCA getInstance lookups, which pick the most
 * preferred installed provider that supports the name. Each call returns a new, uninitialized
 * object, which the caller must initialize before use.
 */
package crypto.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

public class JceAlgorithmFactory implements AlgorithmFactory {


    @Override
    public Cipher getCipher(String cipher) throws NoSuchAlgorithmException, NoSuchPaddingException {
        // Takes a transformation such as "AES/GCM/NoPadding"; a bare algorithm name leaves mode
        // and padding to the provider's defaults.
        return Cipher.getInstance(cipher);
    }

    @Override
    public KeyAgreement getKeyAgreement(String algName) throws NoSuchAlgorithmException {
        return KeyAgreement.getInstance(algName);
    }

    @Override
    public AlgorithmParameters getAlgorithmParameters(String keyAgreementAlgorithm) throws NoSuchAlgorithmException {
        return AlgorithmParameters.getInstance(keyAgreementAlgorithm);
    }

    @Override
    public KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException {
        return KeyFactory.getInstance(algorithm);
    }
}
