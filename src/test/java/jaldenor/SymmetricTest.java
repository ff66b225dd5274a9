/*
 * Checks the symmetric, MAC, HMAC, digest, random and key-split calls of CSSPCipher, mostly by
 * comparing their bytes with what the JDK computes for the same key and data. The key helper gives
 * fixed key bytes, and jdk encrypts with a zero IV, so matching results also show that
 * CSSPCipher's CBC modes use a zero IV. IDEA, which the standard JDK providers lack, is checked
 * only by length and round trip. Each test gets a new instance, and so a new cipher, which
 * @BeforeEach opens.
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
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SymmetricTest
{
    private final CSSPCipher cipher = new CSSPCipher();
    /**
     * Thirteen bytes is a whole number of neither 8- nor 16-byte blocks, so padded modes add 3
     * bytes to reach 16; the NoPadding cases extend the data with zeros.
     */
    private final byte[] data = "thirteen byte".getBytes(StandardCharsets.US_ASCII);

    @TempDir
    Path dir;

    SymmetricTest() throws CSSPCipherException
    {
    }

    @BeforeEach
    void open() throws CSSPCipherException
    {
        cipher.JI_DeviceInit();
    }

    private static byte[] key(int nLen)
    {
        // Fixed bytes i * 37 + 11, cut to a byte, so key(2) is {11, 48} and every call with the
        // same length returns the same key.
        byte[] pKey = new byte[nLen];
        for (int i = 0; i < nLen; i++)
            pKey[i] = (byte) (i * 37 + 11);
        return pKey;
    }

    /** The JDK's encryption of pData, CBC with a zero IV. */
    private static byte[] jdk(String transformation, byte[] pKey, byte[] pData) throws Exception
    {
        // The JDK algorithm name is the part before the first '/', such as AES from
        // AES/CBC/PKCS5Padding.
        String alg = transformation.substring(0, transformation.indexOf('/'));
        // Turns a 16-byte DESede key into 24 bytes K1 K2 K1 by copying its first 8 bytes to the
        // end, the two-key 3DES form the JDK takes as 24 bytes.
        if (pKey.length == 16 && alg.equals("DESede"))
        {
            pKey = Arrays.copyOf(pKey, 24);
            System.arraycopy(pKey, 0, pKey, 16, 8);
        }
        Cipher c = Cipher.getInstance(transformation);
        SecretKeySpec spec = new SecretKeySpec(pKey, alg);
        // The IV is a zero block of the cipher's size: 8 bytes for DES and DESede, 16 for AES. ECB
        // takes no IV.
        if (transformation.contains("CBC"))
            c.init(Cipher.ENCRYPT_MODE, spec, new IvParameterSpec(new byte[c.getBlockSize()]));
        else
            c.init(Cipher.ENCRYPT_MODE, spec);
        return c.doFinal(pData);
    }

    private byte[] jdkHmac(String alg, byte[] pKey) throws Exception
    {
        Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(pKey, alg));
        return mac.doFinal(data);
    }

    private static byte[] tail(byte[] p, int n)
    {
        return Arrays.copyOfRange(p, p.length - n, p.length);
    }

    private byte[] file(String name, byte[] content) throws Exception
    {
        return Files.write(dir.resolve(name), content).toString().getBytes();
    }

    @Test
    void symEncryptMatchesJdkAndDecryptsBack() throws Exception
    {
        // Each row holds the algorithm ID, JDK transformation, key length and data length.
        // NoPadding rows use 16, 24 or 32 bytes of data, a whole number of blocks, while padded
        // rows keep the 13 bytes. The key lengths include 16-byte 3DES, AES-192 and AES-256.
        Object[][] cases =
        {
            { cipher.JI_ALGO_DES_ECB, "DES/ECB/NoPadding", 8, 16 },
            { cipher.JI_ALGO_DES_CBC_PAD, "DES/CBC/PKCS5Padding", 8, 13 },
            { cipher.JI_ALGO_3DES_CBC, "DESede/CBC/NoPadding", 16, 24 },
            { cipher.JI_ALGO_3DES_ECB_PAD, "DESede/ECB/PKCS5Padding", 24, 13 },
            { cipher.JI_ALGO_AES_ECB_PAD, "AES/ECB/PKCS5Padding", 16, 16 },
            { cipher.JI_ALGO_AES_CBC, "AES/CBC/NoPadding", 32, 32 },
            { cipher.JI_ALGO_AES_CBC_PAD, "AES/CBC/PKCS5Padding", 24, 13 },
        };
        for (Object[] c : cases)
        {
            byte[] pKey = key((Integer) c[2]);
            // copyOf pads with zeros, so a length of 16 gives the 13 data bytes followed by three
            // zeros.
            byte[] pData = Arrays.copyOf(data, (Integer) c[3]);
            byte[] pEnc = cipher.JI_SymEncrypt((Integer) c[0], pKey, pData);
            assertArrayEquals(jdk((String) c[1], pKey, pData), pEnc, (String) c[1]);
            assertArrayEquals(pData, cipher.JI_SymDecrypt((Integer) c[0], pKey, pEnc), (String) c[1]);
        }
        for (int nAlgoID : new int[] { cipher.JI_ALGO_IDEA_ECB, cipher.JI_ALGO_IDEA_CBC_PAD })
        {
            // IDEA has 8-byte blocks: 16 bytes in ECB stay 16, and 13 bytes in CBC_PAD pad to 16,
            // so both ciphertexts are 16 bytes.
            byte[] pData = Arrays.copyOf(data, nAlgoID == cipher.JI_ALGO_IDEA_ECB ? 16 : 13);
            byte[] pEnc = cipher.JI_SymEncrypt(nAlgoID, key(16), pData);
            assertEquals(16, pEnc.length);
            // Compares with the input padded to 16 bytes to show that the bytes were actually
            // changed.
            assertFalse(Arrays.equals(Arrays.copyOf(pData, 16), pEnc));
            assertArrayEquals(pData, cipher.JI_SymDecrypt(nAlgoID, key(16), pEnc));
        }
    }

    @Test
    void fileSymEncryptMatchesTheDataCall() throws Exception
    {
        byte[] pEncFile = dir.resolve("enc").toString().getBytes();
        byte[] pDecFile = dir.resolve("dec").toString().getBytes();
        // The 24-byte key here gives three-key 3DES, unlike the 16-byte case in the table.
        assertTrue(cipher.JI_FileSymEncrypt(cipher.JI_ALGO_3DES_CBC_PAD, key(24), file("data", data), pEncFile));
        assertArrayEquals(cipher.JI_SymEncrypt(cipher.JI_ALGO_3DES_CBC_PAD, key(24), data), Files.readAllBytes(dir.resolve("enc")));
        assertTrue(cipher.JI_FileSymDecrypt(cipher.JI_ALGO_3DES_CBC_PAD, key(24), pEncFile, pDecFile));
        assertArrayEquals(data, Files.readAllBytes(dir.resolve("dec")));
    }

    @Test
    void macIsHmacOrTheLastCbcBlock() throws Exception
    {
        assertArrayEquals(jdkHmac("HmacMD5", key(16)), cipher.JI_MAC(cipher.JI_ALGO_MAC_MD5, key(16), data));
        assertArrayEquals(jdkHmac("HmacSHA1", key(20)), cipher.JI_MAC(cipher.JI_ALGO_MAC_SHA1, key(20), data));
        // A CBC MAC must equal the last block of a zero-IV CBC encryption with PKCS5 padding. The
        // 13 bytes pad to 16, so DES gives two blocks and the MAC is the second, while for AES the
        // single 16-byte block is the whole ciphertext.
        assertArrayEquals(tail(jdk("DES/CBC/PKCS5Padding", key(8), data), 8), cipher.JI_MAC(cipher.JI_ALGO_MAC_DES_CBC, key(8), data));
        // key(16) for the 3DES MAC goes through the K1 K2 K1 expansion in jdk.
        assertArrayEquals(tail(jdk("DESede/CBC/PKCS5Padding", key(16), data), 8), cipher.JI_MAC(cipher.JI_ALGO_MAC_3DES_CBC, key(16), data));
        assertArrayEquals(tail(jdk("AES/CBC/PKCS5Padding", key(16), data), 16), cipher.JI_MAC(cipher.JI_ALGO_MAC_AES_CBC, key(16), data));
        byte[] pMac = cipher.JI_MAC(cipher.JI_ALGO_MAC_IDEA_CBC, key(16), data);
        // IDEA has no JDK reference, so its MAC is checked against CSSPCipher's own IDEA CBC
        // encryption.
        assertArrayEquals(tail(cipher.JI_SymEncrypt(cipher.JI_ALGO_IDEA_CBC_PAD, key(16), data), 8), pMac);
        assertTrue(cipher.JI_MACVerify(cipher.JI_ALGO_MAC_IDEA_CBC, key(16), data, pMac));

        byte[] pFile = file("data", data);
        assertArrayEquals(pMac, cipher.JI_FileMAC(cipher.JI_ALGO_MAC_IDEA_CBC, key(16), pFile));
        assertTrue(cipher.JI_FileMACVerify(cipher.JI_ALGO_MAC_IDEA_CBC, key(16), pFile, pMac));
    }

    @Test
    void hmacMatchesJdk() throws Exception
    {
        // JI_HMAC takes a hash ID rather than a MAC ID, and the 7-byte key must still give the
        // standard HMAC.
        byte[] pHmac = cipher.JI_HMAC(cipher.JI_ALGO_HASH_SHA1, key(7), data);
        assertArrayEquals(jdkHmac("HmacMD5", key(7)), cipher.JI_HMAC(cipher.JI_ALGO_HASH_MD5, key(7), data));
        assertArrayEquals(jdkHmac("HmacSHA1", key(7)), pHmac);
        assertTrue(cipher.JI_HMACVerify(cipher.JI_ALGO_HASH_SHA1, key(7), data, pHmac));

        byte[] pFile = file("data", data);
        assertArrayEquals(pHmac, cipher.JI_FileHMAC(cipher.JI_ALGO_HASH_SHA1, key(7), pFile));
        assertTrue(cipher.JI_FileHMACVerify(cipher.JI_ALGO_HASH_SHA1, key(7), pFile, pHmac));
    }

    @Test
    void digestMatchesJdk() throws Exception
    {
        byte[] pSha1 = MessageDigest.getInstance("SHA-1").digest(data);
        assertArrayEquals(MessageDigest.getInstance("MD5").digest(data), cipher.JI_Digest(cipher.JI_ALGO_HASH_MD5, data));
        assertArrayEquals(pSha1, cipher.JI_Digest(cipher.JI_ALGO_HASH_SHA1, data));
        assertArrayEquals(pSha1, cipher.JI_FileDigest(cipher.JI_ALGO_HASH_SHA1, file("data", data)));
    }

    @Test
    void randomAndSymmetricKeys() throws Exception
    {
        byte[] pRandom = cipher.JI_GenTrueRandom(16);
        assertEquals(16, pRandom.length);
        // Two 16-byte draws must differ; an equal pair would have a chance of only 2^-128.
        assertFalse(Arrays.equals(pRandom, cipher.JI_GenTrueRandom(16)));
        assertEquals(0, cipher.JI_GenTrueRandom(0).length);
        assertEquals(16, cipher.JI_GenSymKey(128).length);
        // 100 bits is refused, while 128 bits gives 16 bytes.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_GenSymKey(100));
    }

    @Test
    void anyTwoSharesGiveTheKeyBack() throws Exception
    {
        byte[][] pShares = new byte[3][];
        assertTrue(cipher.JI_KeySplit(key(24), pShares));
        for (int i = 0; i < 3; i++)
        {
            // Bytes 1 to 24 of a share must not be the key itself; byte 0 is left out of the
            // comparison.
            assertFalse(Arrays.equals(key(24), Arrays.copyOfRange(pShares[i], 1, 25)));
            // The pairs (0,1), (1,2) and (2,0) each rebuild the key, which covers every pair of
            // the three shares.
            assertArrayEquals(key(24), cipher.JI_KeyCompose(pShares[i], pShares[(i + 1) % 3]));
        }
        // Composing a share with itself is refused, so two copies of one share cannot rebuild the
        // key.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_KeyCompose(pShares[1], pShares[1]));
    }

    @Test
    void symmetricCallsRefuseBadKeysDataAndIds() throws Exception
    {
        // AES-ECB of a zero block without padding; a padded mode decrypts it to 16 zero bytes
        // whose last byte, 0, is not a valid PKCS5 pad, so JI_SymDecrypt must throw.
        byte[] pZeroBlock = jdk("AES/ECB/NoPadding", key(16), new byte[16]);
        assertThrows(CSSPCipherException.class, () -> cipher.JI_SymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, key(15), data));
        // DES_ECB uses no padding, so the 13-byte data is refused.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_SymEncrypt(cipher.JI_ALGO_DES_ECB, key(8), data));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_SymDecrypt(cipher.JI_ALGO_AES_ECB_PAD, key(16), pZeroBlock));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_SymEncrypt(cipher.JI_ALGO_SSF33_CBC_PAD, key(16), data));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_MAC(cipher.JI_ALGO_MAC_SSF33_CBC, key(16), data));
        // A missing input file throws, and no out file may be left behind.
        assertThrows(CSSPCipherException.class, () -> cipher.JI_FileSymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, key(16),
                dir.resolve("missing").toString().getBytes(), dir.resolve("out").toString().getBytes()));
        assertFalse(Files.exists(dir.resolve("out")));
    }

    @Test
    void verifyGivesFalseForAChangedValue() throws Exception
    {
        byte[] pMac = cipher.JI_MAC(cipher.JI_ALGO_MAC_AES_CBC, key(16), data);
        byte[] pHmac = cipher.JI_HMAC(cipher.JI_ALGO_HASH_MD5, key(16), data);
        // Flips one bit at the start of the MAC and one at the end of the HMAC, so changes at both
        // ends of the compared values are caught.
        pMac[0] ^= 1;
        pHmac[pHmac.length - 1] ^= 1;
        assertFalse(cipher.JI_MACVerify(cipher.JI_ALGO_MAC_AES_CBC, key(16), data, pMac));
        assertFalse(cipher.JI_HMACVerify(cipher.JI_ALGO_HASH_MD5, key(16), data, pHmac));
        assertFalse(cipher.JI_FileHMACVerify(cipher.JI_ALGO_HASH_MD5, key(16), file("data", data), pHmac));
    }
}
