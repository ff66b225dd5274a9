/*
 * Checks the RSA calls of CSSPCipher against the JDK. One 1024-bit pair from JI_GenRSAKey, kept as
 * PKCS#8 private bytes and X.509 public bytes, is read by KeyFactory. It is then used for PKCS#1
 * encryption in both directions, MD5 and SHA-1 signatures, envelopes and the combined
 * sign-then-encrypt calls. The file forms must give the same bytes as the in-memory ones, with
 * paths passed as bytes inside a temp directory. The last tests check that a changed signature,
 * another key or an ID meant for another call is refused, either by false or by an exception.
 */
package jaldenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class RsaTest
{
    private final CSSPCipher cipher = new CSSPCipher();
    /**
     * Index 0 holds the PKCS#8 private key and index 1 the X.509 public key, as privateKey and
     * publicKey read them.
     */
    private final byte[][] pKeyPair = new byte[2][];
    private final byte[] data = "sign, seal and deliver".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    RsaTest() throws CSSPCipherException
    {
    }

    @BeforeAll
    void makeKeys() throws CSSPCipherException
    {
        // Opens the device here because @BeforeAll runs before the first @BeforeEach.
        cipher.JI_DeviceInit();
        assertTrue(cipher.JI_GenRSAKey(1024, pKeyPair));
    }

    @BeforeEach
    void open() throws CSSPCipherException
    {
        cipher.JI_DeviceInit();
    }

    private PrivateKey privateKey() throws Exception
    {
        return KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(pKeyPair[0]));
    }

    private PublicKey publicKey() throws Exception
    {
        return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pKeyPair[1]));
    }

    /**
     * Verifies pSign over the shared data with the JDK, so true means a standard PKCS#1 signature
     * with the named digest.
     */
    private boolean jdkVerify(String algorithm, byte[] pSign) throws Exception
    {
        Signature s = Signature.getInstance(algorithm);
        s.initVerify(publicKey());
        s.update(data);
        return s.verify(pSign);
    }

    /**
     * With a private key this undoes public-key encryption; with a public key it undoes
     * private-key encryption, which is how the JDK checks JI_RSAPriKeyEncrypt.
     */
    private static byte[] jdkDecrypt(java.security.Key key, byte[] pEnc) throws Exception
    {
        Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        c.init(Cipher.DECRYPT_MODE, key);
        return c.doFinal(pEnc);
    }

    /**
     * Turns a name in the temp directory into the byte path the JI file calls take.
     */
    private byte[] path(String name)
    {
        return dir.resolve(name).toString().getBytes();
    }

    @Test
    void genRSAKeyGivesAPairThatKeyFactoryReads() throws Exception
    {
        RSAPrivateCrtKey pri = (RSAPrivateCrtKey) privateKey();
        RSAPublicKey pub = (RSAPublicKey) publicKey();
        // Matches the 1024 bits requested in makeKeys; equal modulus and exponent show that both
        // halves belong to one pair.
        assertEquals(1024, pub.getModulus().bitLength());
        assertEquals(pub.getModulus(), pri.getModulus());
        assertEquals(pub.getPublicExponent(), pri.getPublicExponent());
    }

    @Test
    void publicKeyEncryptionOpensWithThePrivateKey() throws Exception
    {
        byte[] pEnc = cipher.JI_RSAPubKeyEncrypt(cipher.JI_ALGO_RSA_PUBLIC_KEY_ENC_PKCS1, pKeyPair[1], data);
        assertArrayEquals(data, jdkDecrypt(privateKey(), pEnc));
        assertArrayEquals(data, cipher.JI_RSAPriKeyDecrypt(cipher.JI_ALGO_RSA_PRIVATE_KEY_DEC_PKCS1, pKeyPair[0], pEnc));
    }

    @Test
    void privateKeyEncryptionOpensWithThePublicKey() throws Exception
    {
        byte[] pEnc = cipher.JI_RSAPriKeyEncrypt(cipher.JI_ALGO_RSA_PRIVATE_KEY_ENC_PKCS1, pKeyPair[0], data);
        assertArrayEquals(data, jdkDecrypt(publicKey(), pEnc));
        assertArrayEquals(data, cipher.JI_RSAPubKeyDecrypt(cipher.JI_ALGO_RSA_PUBLIC_KEY_DEC_PKCS1, pKeyPair[1], pEnc));
    }

    @Test
    void signaturesAreTheJdksWithMd5AndSha1() throws Exception
    {
        byte[] pMd5Sign = cipher.JI_RSASign(cipher.JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_MD5, pKeyPair[0], data);
        byte[] pSha1Sign = cipher.JI_RSASign(cipher.JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA1, pKeyPair[0], data);
        assertTrue(jdkVerify("MD5withRSA", pMd5Sign));
        assertTrue(jdkVerify("SHA1withRSA", pSha1Sign));
        assertTrue(cipher.JI_RSAVerify(cipher.JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_MD5, pKeyPair[1], data, pMd5Sign));

        // The file holds the same bytes as data, and PKCS#1 v1.5 signatures contain no randomness,
        // so the file signature must equal pSha1Sign byte for byte.
        byte[] pFile = Files.write(dir.resolve("data"), data).toString().getBytes();
        assertArrayEquals(pSha1Sign, cipher.JI_FileRSASign(cipher.JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA1, pKeyPair[0], pFile));
        assertTrue(cipher.JI_FileRSAVerify(cipher.JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1, pKeyPair[1], pFile, pSha1Sign));
    }

    @Test
    void envelopeOpensWithThePrivateKey() throws Exception
    {
        // The envelope is opened both in memory and through files: data goes to env with the
        // public key, env goes to out with the private key, and out must equal data.
        byte[] pEnvelope = cipher.JI_Envelop(pKeyPair[1], data);
        assertArrayEquals(data, cipher.JI_UnEnvelop(pKeyPair[0], pEnvelope));

        Files.write(dir.resolve("data"), data);
        assertTrue(cipher.JI_FileEnvelop(pKeyPair[1], path("data"), path("env")));
        assertTrue(cipher.JI_FileUnEnvelop(pKeyPair[0], path("env"), path("out")));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("out")));
    }

    @Test
    void signThenEncryptAndBack() throws Exception
    {
        byte[] pSymKey = cipher.JI_GenSymKey(128);
        byte[][] pOut = new byte[2][];
        // pOut[0] must verify as SHA1withRSA over the plain data, and pOut[1] must equal a
        // separate JI_SymEncrypt of that data. So the ciphertext does not depend on the call and
        // does not carry the signature.
        assertTrue(cipher.JI_RSASignSymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pKeyPair[0], 1, pSymKey, data, pOut));
        assertTrue(jdkVerify("SHA1withRSA", pOut[0]));
        assertArrayEquals(cipher.JI_SymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pSymKey, data), pOut[1]);
        // Returns the plaintext when the signature matches; aChangedSignatureIsRefused shows that
        // it throws otherwise.
        assertArrayEquals(data, cipher.JI_SymDecryptRSAVerify(cipher.JI_ALGO_AES_CBC_PAD, pSymKey, 1, pKeyPair[1], pOut[1], pOut[0]));

        Files.write(dir.resolve("data"), data);
        // The file form returns the signature and writes the ciphertext to enc; both must match
        // the in-memory results.
        byte[] pSign = cipher.JI_FileRSASignSymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pKeyPair[0], 1, pSymKey, path("data"), path("enc"));
        assertArrayEquals(pOut[0], pSign);
        assertArrayEquals(pOut[1], Files.readAllBytes(dir.resolve("enc")));
        assertTrue(cipher.JI_FileSymDecryptRSAVerify(cipher.JI_ALGO_AES_CBC_PAD, pSymKey, 1, pKeyPair[1], path("enc"), pSign, path("out")));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("out")));
    }

    @Test
    void signThenEncryptTakesA2048BitKey() throws Exception
    {
        byte[][] pLarge = new byte[2][];
        cipher.JI_GenRSAKey(2048, pLarge);
        byte[] pSymKey = cipher.JI_GenSymKey(128);
        byte[][] pOut = new byte[2][];
        assertTrue(cipher.JI_RSASignSymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pLarge[0], 1, pSymKey, data, pOut));
        // A 2048-bit key gives 2048 / 8 = 256 signature bytes, against 128 for the shared 1024-bit
        // pair.
        assertEquals(256, pOut[0].length);
        assertArrayEquals(data, cipher.JI_SymDecryptRSAVerify(cipher.JI_ALGO_AES_CBC_PAD, pSymKey, 1, pLarge[1], pOut[1], pOut[0]));
    }

    @Test
    void aChangedSignatureIsRefused() throws Exception
    {
        byte[] pSymKey = cipher.JI_GenSymKey(128);
        byte[][] pOut = new byte[2][];
        cipher.JI_RSASignSymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pKeyPair[0], 1, pSymKey, data, pOut);
        // Flips the lowest bit of byte 10 and keeps the length, so only the value is wrong.
        pOut[0][10] ^= 1;
        Files.write(dir.resolve("enc"), pOut[1]);
        assertFalse(cipher.JI_RSAVerify(cipher.JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1, pKeyPair[1], data, pOut[0]));
        byte[] pSign = cipher.JI_RSASign(cipher.JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA1, pKeyPair[0], data);
        // The signature is valid here but is checked against pSymKey instead of data, so it must
        // fail as well.
        assertFalse(cipher.JI_RSAVerify(cipher.JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1, pKeyPair[1], pSymKey, pSign));
        // The combined calls throw rather than return false, and the file form must not leave an
        // out file behind.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_SymDecryptRSAVerify(
                cipher.JI_ALGO_AES_CBC_PAD, pSymKey, 1, pKeyPair[1], pOut[1], pOut[0]));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_FileSymDecryptRSAVerify(
                cipher.JI_ALGO_AES_CBC_PAD, pSymKey, 1, pKeyPair[1], path("enc"), pOut[0], path("out")));
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void anotherKeyOrAnotherCallsIdIsRefused() throws Exception
    {
        byte[][] pOther = new byte[2][];
        cipher.JI_GenRSAKey(1024, pOther);
        byte[] pEnvelope = cipher.JI_Envelop(pKeyPair[1], data);
        assertThrows(CSSPCipherException.class, () -> cipher.JI_UnEnvelop(pOther[0], pEnvelope));
        // An ID for private-key encryption passed to the public-key call, and a verify ID passed
        // to the sign call, are both refused.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_RSAPubKeyEncrypt(
                cipher.JI_ALGO_RSA_PRIVATE_KEY_ENC_PKCS1, pKeyPair[1], data));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_RSASign(
                cipher.JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1, pKeyPair[0], data));
    }
}
