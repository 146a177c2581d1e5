/*
 * Creates JCA cipher, key agreement, parameter and key factory objects by algorithm name, so
 * callers obtain them without naming a provider. JceAlgorithmFactory fills these in with the
 * standard getInstance lookups, and each method throws NoSuchAlgorithmException for an unsupported
 * name.
 */
package crypto.provider;

import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;

public interface AlgorithmFactory {

    Cipher getCipher(String cipher) throws NoSuchAlgorithmException, NoSuchPaddingException;

    KeyAgreement getKeyAgreement(String algName) throws NoSuchAlgorithmException;

    AlgorithmParameters getAlgorithmParameters(String keyAgreementAlgorithm) throws NoSuchAlgorithmException;

    KeyFactory getKeyFactory(String algorithm) throws NoSuchAlgorithmException;
}
