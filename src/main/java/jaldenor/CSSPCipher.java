/*
 * Wraps a native cryptographic library that is loaded when the class is initialized. It covers
 * symmetric encryption, RSA encrypt, decrypt, sign and verify, MAC, HMAC, digest, envelopes,
 * combined sign-and-encrypt, random and key generation, key splitting and enveloped-data encoding,
 * both on in-memory arrays and on files named by byte arrays. Each public JI_ method calls one
 * private static native method and treats an int status of zero as success. Methods that return
 * data size an output buffer, then read a four-byte little-endian length from its head and copy
 * that many following bytes into a fresh array. The verify methods return false on a nonzero
 * status, and every other method throws CSSPCipherException carrying the status.
 */
package jaldenor;

import java.awt.BorderLayout;

import javax.swing.JPanel;

/**
 * The class is also a Swing panel whose only configuration is a BorderLayout. No cryptographic
 * method reads or changes panel state, and all of them go through static natives, so results do
 * not depend on which instance is used.
 */
public class CSSPCipher extends JPanel
{
    /**
     * Installed as the panel layout by jbInit during construction.
     */
    private BorderLayout borderLayout1 = new BorderLayout();

    /**
     * Symmetric algorithm IDs. Each cipher family takes its own hex digit, with ECB in the low bit
     * of that digit and CBC in the next, so AES is 0x100 and 0x200. These are plain instance
     * fields, not static or final, so they are read through an instance and can be reassigned.
     */
    public int JI_ALGO_DES_ECB           = 0x00000001;
    public int JI_ALGO_DES_CBC           = 0x00000002;
    public int JI_ALGO_3DES_ECB          = 0x00000010;
    public int JI_ALGO_3DES_CBC          = 0x00000020;
    public int JI_ALGO_AES_ECB           = 0x00000100;
    public int JI_ALGO_AES_CBC           = 0x00000200;
    public int JI_ALGO_SSF33_ECB         = 0x00001000;
    public int JI_ALGO_SSF33_CBC         = 0x00002000;
    public int JI_ALGO_IDEA_ECB          = 0x00010000;
    public int JI_ALGO_IDEA_CBC          = 0x00020000;

    /**
     * Each _PAD ID equals the matching base ID with bit 0x10000000 set. For example,
     * JI_ALGO_AES_CBC_PAD = 0x10000000 | 0x00000200 = 0x10000200, and clearing that bit gives back
     * JI_ALGO_AES_CBC.
     */
    public int JI_ALGO_DES_ECB_PAD       = 0x10000001;
    public int JI_ALGO_DES_CBC_PAD       = 0x10000002;
    public int JI_ALGO_3DES_ECB_PAD      = 0x10000010;
    public int JI_ALGO_3DES_CBC_PAD      = 0x10000020;
    public int JI_ALGO_AES_ECB_PAD       = 0x10000100;
    public int JI_ALGO_AES_CBC_PAD       = 0x10000200;
    public int JI_ALGO_SSF33_ECB_PAD     = 0x10001000;
    public int JI_ALGO_SSF33_CBC_PAD     = 0x10002000;
    public int JI_ALGO_IDEA_ECB_PAD      = 0x10010000;
    public int JI_ALGO_IDEA_CBC_PAD      = 0x10020000;

    /**
     * RSA operation IDs, one bit each from 0x10 up to 0x800. The values overlap the symmetric
     * table: 0x10 equals JI_ALGO_3DES_ECB and 0x100 equals JI_ALGO_AES_ECB. A bare nAlgoID number
     * therefore does not tell which table it came from.
     */
    public int JI_ALGO_RSA_PUBLIC_KEY_ENC_PKCS1     = 0x00000010;
    public int JI_ALGO_RSA_PUBLIC_KEY_DEC_PKCS1     = 0x00000020;
    public int JI_ALGO_RSA_PRIVATE_KEY_ENC_PKCS1    = 0x00000040;
    public int JI_ALGO_RSA_PRIVATE_KEY_DEC_PKCS1    = 0x00000080;
    public int JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_MD5    = 0x00000100;
    public int JI_ALGO_RSA_PRIVATE_KEY_SIGN_WITH_SHA1   = 0x00000200;
    public int JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_MD5   = 0x00000400;
    public int JI_ALGO_RSA_PUBLIC_KEY_VERIFY_WITH_SHA1  = 0x00000800;

    /**
     * Hash and MAC IDs restart at 1, so JI_ALGO_HASH_MD5, JI_ALGO_MAC_MD5 and JI_ALGO_DES_ECB all
     * hold the value 1.
     */
    public int JI_ALGO_HASH_MD5         = 0x00000001;
    public int JI_ALGO_HASH_SHA1        = 0x00000002;
    public int JI_ALGO_MAC_MD5          = 0x00000001;
    public int JI_ALGO_MAC_SHA1         = 0x00000002;
    public int JI_ALGO_MAC_DES_CBC      = 0x00000004;
    public int JI_ALGO_MAC_3DES_CBC     = 0x00000008;
    public int JI_ALGO_MAC_AES_CBC      = 0x00000010;
    public int JI_ALGO_MAC_SSF33_CBC    = 0x00000020;
    public int JI_ALGO_MAC_IDEA_CBC     = 0x00000040;

    /**
     * Key type codes are built on 0xD000. The symmetric types add decimal offsets, so JI_DES_KEY =
     * 0xD00A and JI_SSF33_KEY = 0xD000 + 17 = 0xD011. The RSA and MAC types add hex offsets, so
     * JI_RSA_PRIVATE_KEY = 0xD021 and JI_MAC_SHA1_KEY = 0xD025. Instance initializers run in
     * declaration order and Java rejects forward references to them, so JI_KEY_BASE and
     * JI_SYMMETRIC_KEY must stay above every field built from them.
     */
    public int JI_KEY_BASE = 0xD000;
    public int JI_SYMMETRIC_KEY = JI_KEY_BASE;
    public int JI_PUBLIC_KEY    = JI_KEY_BASE + 1;
    public int JI_DES_KEY       = JI_SYMMETRIC_KEY + 10;
    public int JI_3DES112_KEY   = JI_SYMMETRIC_KEY + 11;
    public int JI_3DES168_KEY   = JI_SYMMETRIC_KEY + 12;
    public int JI_IDEA_KEY      = JI_SYMMETRIC_KEY + 13;
    public int JI_AES128_KEY    = JI_SYMMETRIC_KEY + 14;
    public int JI_SSF33_KEY     = JI_SYMMETRIC_KEY + 17;

    public int JI_RSA_PUBLIC_KEY    = JI_KEY_BASE + 0x20;
    public int JI_RSA_PRIVATE_KEY   = JI_KEY_BASE + 0x21;

    public int JI_MAC_MD5_KEY    = JI_KEY_BASE + 0x24;
    public int JI_MAC_SHA1_KEY   = JI_KEY_BASE + 0x25;

    /**
     * Loads the jnicsspci library from the JVM library path the first time the class is
     * initialized. If loading fails, the Error propagates out of class initialization, the class
     * cannot be initialized, and none of the natives below can ever be reached.
     */
    static
    {
       System.loadLibrary("jnicsspci");
    }

    /**
     * Every native returns an int status. The wrappers accept only 0 as success. For natives that
     * produce data, the wrappers expect the caller-allocated array to be filled with a four-byte
     * little-endian length followed by the payload. No separate capacity argument is passed, so
     * the array length is the only size the native side gets.
     */
    private static native int JNI_DeviceInit();

    private static native int JNI_DeviceFinal();

    private static native int JNI_SymEncrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcData,
            byte[] pDstData);

    private static native int JNI_SymDecrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pEnc,
            byte[] pData);

    private static native int JNI_RSAPubKeyEncrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pEnc);

    private static native int JNI_RSAPriKeyDecrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pEnc,
            byte[] pData);

    private static native int JNI_RSAPriKeyEncrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pEnc);

    private static native int JNI_RSAPubKeyDecrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pEnc,
            byte[] pData);

    private static native int JNI_RSASign(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pSign);

    private static native int JNI_RSAVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pSign);

    private static native int JNI_MAC(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pMAC);

    private static native int JNI_MACVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pMAC);

    private static native int JNI_HMAC(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pHMAC);

    private static native int JNI_HMACVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pData,
            byte[] pHMAC);

    private static native int JNI_Digest(
            int nAlgoID,
            byte[] pData,
            byte[] pHash);

    private static native int JNI_Envelop(
            byte[] pKey,
            byte[] pSrcData,
            byte[] pDstData);

    private static native int JNI_UnEnvelop(
            byte[] pKey,
            byte[] pSrcData,
            byte[] pDstData);

    /**
     * Takes the RSA key before the padding flag and the symmetric key after it. The signature goes
     * into pSign and the ciphertext into pEnc, and the wrapper decodes a separate length header
     * for each.
     */
    private static native int JNI_RSASignSymEncrypt(
            int     nAlgoID,
            byte[]  pRSAKey,
            int     nPadding,
            byte[]  pSymKey,
            byte[]  pData,
            byte[]  pSign,
            byte[]  pEnc);

    /**
     * Uses the reverse key order of JNI_RSASignSymEncrypt: symmetric key first, then padding, then
     * RSA key. A wrapper forwarding to it must keep this order, or the two keys are swapped
     * silently, since both are byte arrays.
     */
    private static native int JNI_SymDecryptRSAVerify(
            int     nAlgoID,
            byte[]  pSymKey,
            int     nPadding,
            byte[]  pRSAKey,
            byte[]  pEnc,
            byte[]  pSign,
            byte[]  pData);

    /**
     * File natives take source and destination paths as raw byte arrays. No charset conversion
     * happens in this class, so the bytes the caller chose to encode reach the native side
     * unchanged.
     */
    private static native int JNI_FileSymEncrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pDstFile);

    private static native int JNI_FileSymDecrypt(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pDstFile);

    private static native int JNI_FileRSASign(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pSign);

    private static native int JNI_FileRSAVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pSign);

    private static native int JNI_FileMAC(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pMAC);

    private static native int JNI_FileMACVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pMAC);

    private static native int JNI_FileHMAC(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pHMAC);

    private static native int JNI_FileHMACVerify(
            int nAlgoID,
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pHMAC);

    private static native int JNI_FileDigest(
            int nAlgoID,
            byte[] pSrcFile,
            byte[] pHash);

    private static native int JNI_FileEnvelop(
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pDstFile);

    private static native int JNI_FileUnEnvelop(
            byte[] pKey,
            byte[] pSrcFile,
            byte[] pDstFile);

    /**
     * The signature buffer comes last, after the destination path. JNI_FileSymDecryptRSAVerify
     * instead takes the signature before its destination path, so the two are not mirror images in
     * argument order.
     */
    private static native int JNI_FileRSASignSymEncrypt(
            int     nAlgoID,
            byte[]  pRSAKey,
            int     nPadding,
            byte[]  pSymKey,
            byte[]  pSrcFile,
            byte[]  pDstFile,
            byte[]  pSig);

    private static native int JNI_FileSymDecryptRSAVerify(
            int nAlgoID,
            byte[] pSymKey,
            int nPadding,
            byte[] pRSAKey,
            byte[] pSrcFile,
            byte[] pSig,
            byte[] pDstFile);

    /**
     * pTR receives the length header plus the random bytes, which is why the wrapper allocates
     * exactly nLen + 4.
     */
    private static native int JNI_GenTrueRandom(
            int nLen,
            byte[] pTR);

    /**
     * The private and public key outputs each carry their own four-byte length header.
     */
    private static native int JNI_GenRSAKey(
            int nBits,
            byte[] pPriKey,
            byte[] pPubKey);

    private static native int JNI_GenSymKey(
            int nBits,
            byte[] pSessionKey);

    /**
     * Writes three output parts, each with its own length header. JNI_KeyCompose takes two parts
     * back in.
     */
    private static native int JNI_KeySplit(
            byte[] pRawKey,
            byte[] pKey1,
            byte[] pKey2,
            byte[] pKey3 );

    private static native int JNI_KeyCompose(
            byte[] pKey1,
            byte[] pKey2,
            byte[] pKey);

    private static native int JNI_GetPublicKey(
            byte[] pPublicKey);

    private static native int JNI_Encode_EnvelopedData(
            byte[] pPublicKey,
            byte[] pSrcData,
            byte[] pDstData);

    private static native int JNI_Decode_EnvelopedData(
            byte[] pPriKey,
            byte[] pSrcData,
            byte[] pDstData);

    /**
     * Same shape as JNI_Decode_EnvelopedData, with an extra pPin array placed between the private
     * key and the input.
     */
    private static native int JNI_Decode_EnvelopedDataPfx(
            byte[] pPriKey,
            byte[] pPin,
            byte[] pSrcData,
            byte[] pDstData);

    /**
     * Any Exception from jbInit is caught and its stack trace printed, so construction still
     * returns an instance. No device call is made here; device setup is left to a separate
     * JI_DeviceInit call.
     */
    public CSSPCipher() throws CSSPCipherException
    {
        try
        {
            jbInit();
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Sets the panel layout; this is the only thing construction configures.
     */
    private void jbInit() throws Exception
    {
        this.setLayout(borderLayout1);
    }

    /**
     * Turns any nonzero status from the native init into a CSSPCipherException that holds rv. No
     * Java-side flag records that initialization ran, so calling JI_DeviceInit and JI_DeviceFinal
     * in pairs is left to the caller.
     */
    public void JI_DeviceInit() throws CSSPCipherException
    {
        int rv = JNI_DeviceInit();
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_DeviceInit() Error! rv = " + rv);
    }
    /**
     * Same status check as JI_DeviceInit; a nonzero rv throws and nothing else changes on the Java
     * side.
     */
    public void JI_DeviceFinal() throws CSSPCipherException
    {
        int rv = JNI_DeviceFinal();
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_DeviceFinal() Error! rv = " + rv);
    }

    /**
     * The output buffer is the input length plus 20: four bytes for the length header and up to 16
     * bytes of growth. For example, a 32-byte input gives a 52-byte buffer that can return at most
     * 48 bytes. A null pSrcData throws NullPointerException while the buffer is sized, before the
     * native is called.
     */
    public byte[] JI_SymEncrypt(int nAlgoID, byte[] pKey, byte[] pSrcData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pSrcData.length + 20];

        int rv = JNI_SymEncrypt(nAlgoID, pKey, pSrcData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_SymEncrypt() Error! rv = " + rv);

        // the native side writes the result length as a little-endian int in the first four bytes
        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        // (b + 256) % 256 maps each signed byte into 0..255, so byte -1 becomes 255. Header {0x30,
        // 0x00, 0x00, 0x00} decodes to 48, and {0x10, 0x01, 0x00, 0x00} decodes to 16 + 1 * 256 =
        // 272.
        pTempData = new byte[nDstDataLen];
        // The payload starts at offset 4, just past the header. If the decoded length exceeds the
        // buffer length minus four, System.arraycopy throws IndexOutOfBoundsException, which is
        // not wrapped in CSSPCipherException.
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Uses the same input-plus-20 sizing and header decoding as JI_SymEncrypt. The returned array
     * has exactly the decoded length, which can differ from pSrcData.length.
     */
    public byte[] JI_SymDecrypt(int nAlgoID, byte[] pKey, byte[] pSrcData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pSrcData.length + 20];

        int rv = JNI_SymDecrypt(nAlgoID, pKey, pSrcData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_SymDecrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * RSA outputs get 270 extra bytes, four for the header and 266 for the result. For example, a
     * 100-byte input yields a 370-byte buffer that can return at most 366 bytes.
     */
    public byte[] JI_RSAPubKeyEncrypt(int nAlgoID, byte[] pKey, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pData.length + 270];

        int rv = JNI_RSAPubKeyEncrypt(nAlgoID, pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSAPubKeyEncrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Sized from the ciphertext length plus 270, so the buffer is always larger than the input.
     * The plaintext length comes only from the header.
     */
    public byte[] JI_RSAPriKeyDecrypt(int nAlgoID, byte[] pKey, byte[] pEnc) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pEnc.length + 270];

        int rv = JNI_RSAPriKeyDecrypt(nAlgoID, pKey, pEnc, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSAPriKeyDecrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Same buffer sizing and decoding as JI_RSAPubKeyEncrypt; only the native entry point differs.
     */
    public byte[] JI_RSAPriKeyEncrypt(int nAlgoID, byte[] pKey, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pData.length + 270];

        int rv = JNI_RSAPriKeyEncrypt(nAlgoID, pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSAPriKeyEncrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Same sizing as JI_RSAPriKeyDecrypt, sized from the ciphertext length plus 270, with a
     * different native entry point.
     */
    public byte[] JI_RSAPubKeyDecrypt(int nAlgoID, byte[] pKey, byte[] pEnc) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pEnc.length + 270];

        int rv = JNI_RSAPubKeyDecrypt(nAlgoID, pKey, pEnc, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSAPubKeyDecrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    public byte[] JI_RSASign(int nAlgoID, byte[] pKey, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        // The buffer is fixed regardless of pData length, so a signature longer than 266 bytes
        // cannot be returned.
        byte[] pDstData = new byte[270];

        int rv = JNI_RSASign(nAlgoID, pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSASign() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Gives true only when the native returns exactly 0. Any other status gives false, so a
     * rejected signature and a native failure look the same to the caller, and nothing in the body
     * throws.
     */
    public boolean JI_RSAVerify(int nAlgoID, byte[] pKey, byte[] pData, byte[] pSign) throws CSSPCipherException
    {
        boolean bRet = true;
        int rv;

        rv = JNI_RSAVerify(nAlgoID, pKey, pData, pSign);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }

    /**
     * The MAC buffer is fixed at 50 bytes, leaving 46 for the result whatever the length of pData.
     * For example, header {0x14, 0x00, 0x00, 0x00} yields a 20-byte MAC.
     */
    public byte[] JI_MAC(int nAlgoID, byte[] pKey, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[50];

        int rv = JNI_MAC(nAlgoID, pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_MAC() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Same status mapping as JI_RSAVerify: 0 gives true and every other value gives false, with no
     * exception for native errors.
     */
    public boolean JI_MACVerify(int nAlgoID, byte[] pKey, byte[] pData, byte[] pMAC) throws CSSPCipherException
    {
        boolean bRet = true;
        int rv;

        rv = JNI_MACVerify(nAlgoID, pKey, pData, pMAC);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }
    /**
     * Uses the same fixed 50-byte buffer as JI_MAC. The returned array is the value JI_HMACVerify
     * later takes back as pHMAC.
     */
    public byte[] JI_HMAC(int nAlgoID, byte[] pKey, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[50];

        int rv = JNI_HMAC(nAlgoID, pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_HMAC() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pHMAC is handed to the native unchanged; the comparison happens there, and only its status
     * reaches Java.
     */
    public boolean JI_HMACVerify(int nAlgoID, byte[] pKey, byte[] pData, byte[] pHMAC) throws CSSPCipherException
    {
        boolean bRet = true;
        int rv;

        rv = JNI_HMACVerify(nAlgoID, pKey, pData, pHMAC);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }

    /**
     * Takes no key and uses the same 50-byte buffer as the MAC methods, so a digest of up to 46
     * bytes can be returned.
     */
    public byte[] JI_Digest(int nAlgoID, byte[] pData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[50];

        int rv = JNI_Digest(nAlgoID, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_Digest() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * The envelope buffer gets 2048 bytes beyond the input to hold the header and whatever the
     * native adds around the data.
     */
    public byte[] JI_Envelop(byte[] pKey, byte[] pSrcData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pSrcData.length + 2048];

        int rv = JNI_Envelop(pKey, pSrcData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_Envelop() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Uses the same input-plus-2048 sizing on the enveloped input, so the buffer is always larger
     * than the data it unwraps.
     */
    public byte[] JI_UnEnvelop(byte[] pKey, byte[] pSrcData) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pSrcData.length + 2048];

        int rv = JNI_UnEnvelop(pKey, pSrcData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_UnEnvelop() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pOut is caller-allocated and needs at least two slots: slot 0 receives the signature and
     * slot 1 the ciphertext. Both are written only after the native call succeeds, so a null or
     * short pOut fails with a Java exception after the native work has already run. The method
     * returns true or throws; it never returns false.
     */
    public boolean JI_RSASignSymEncrypt(
            int     nAlgoID,
            byte[]  pRSAKey,
            int     nPadding,
            byte[]  pSymKey,
            byte[]  pData,
            byte[][] pOut
            ) throws CSSPCipherException
    {
        // Signature output is capped at 266 bytes.
        byte[] pTempSign = new byte[270];
        // The ciphertext buffer is the input plus 270, more room than the +20 used by
        // JI_SymEncrypt.
        byte[] pTempEnc = new byte[pData.length + 270];

        int rv = JNI_RSASignSymEncrypt(
            nAlgoID,
            pRSAKey,
            nPadding,
            pSymKey,
            pData,
            pTempSign,
            pTempEnc);

        if ( rv != 0 )
            throw new CSSPCipherException("JNI_RSASignSymEncrypt() Error! rv = " + rv);

        // Each output has its own length header and is decoded separately. For example, signature
        // header {0x00, 0x01, 0x00, 0x00} gives 256, so 256 bytes are copied into pOut[0].
        int nTmpSignLen = (pTempSign[0] + 256) % 256 +
                          ((pTempSign[1] + 256) % 256) * 256 +
                          ((pTempSign[2] + 256) % 256) * 256 * 256 +
                          ((pTempSign[3] + 256) % 256) * 256 * 256 * 256;
        pOut[0] = new byte[nTmpSignLen];
        System.arraycopy(pTempSign, 4, pOut[0], 0, nTmpSignLen);

        int nTmpEncLen = (pTempEnc[0] + 256) % 256 +
                         ((pTempEnc[1] + 256) % 256) * 256 +
                         ((pTempEnc[2] + 256) % 256) * 256 * 256 +
                         ((pTempEnc[3] + 256) % 256) * 256 * 256 * 256;
        pOut[1] = new byte[nTmpEncLen];
        System.arraycopy(pTempEnc, 4, pOut[1], 0, nTmpEncLen);

        return true;
    }

    /**
     * Any nonzero status, whatever its cause, raises CSSPCipherException. Unlike JI_RSAVerify
     * there is no false return, so plaintext reaches the caller only when the native reports
     * success.
     */
    public byte[] JI_SymDecryptRSAVerify(
            int     nAlgoID,
            byte[]  pSymKey,
            int     nPadding,
            byte[]  pRSAKey,
            byte[]  pEnc,
            byte[]  pSign ) throws CSSPCipherException
    {
        // The plaintext buffer is sized from the ciphertext length plus 270 and decoded from its
        // header like the other outputs.
        byte[] pTempData = new byte[pEnc.length + 270];

        int rv = JNI_SymDecryptRSAVerify(
            nAlgoID,
            pSymKey,
            nPadding,
            pRSAKey,
            pEnc,
            pSign,
            pTempData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_SymDecryptRSAVerify() Error! rv = " + rv);

        int nTemp = (pTempData[0] + 256) % 256 +
                    ((pTempData[1] + 256) % 256) * 256 +
                    ((pTempData[2] + 256) % 256) * 256 * 256 +
                    ((pTempData[3] + 256) % 256) * 256 * 256 * 256;

        byte[] pOut = new byte[nTemp];
        System.arraycopy(pTempData, 4, pOut, 0, nTemp);

        return pOut;
    }

    /**
     * Both paths pass straight through and no data comes back. The method returns true or throws
     * CSSPCipherException, never false.
     */
    public boolean JI_FileSymEncrypt(int nAlgoID, byte[] pKey, byte[] pSrcFile, byte[] pDstFile)
            throws CSSPCipherException
    {
        int rv = JNI_FileSymEncrypt(nAlgoID, pKey, pSrcFile, pDstFile);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileSymEncrypt() Error! rv = " + rv);

        return true;
    }

    /**
     * Same contract as JI_FileSymEncrypt, with source and destination in the same argument
     * positions.
     */
    public boolean JI_FileSymDecrypt(int nAlgoID, byte[] pKey, byte[] pSrcFile, byte[] pDstFile)
            throws CSSPCipherException
    {
        int rv = JNI_FileSymDecrypt(nAlgoID, pKey, pSrcFile, pDstFile);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileSymDecrypt() Error! rv = " + rv);

        return true;
    }

    /**
     * The signature comes back through a fixed 270-byte buffer, so at most 266 bytes can be
     * returned whatever the file size.
     */
    public byte[] JI_FileRSASign(int nAlgoID, byte[] pKey, byte[] pSrcFile)
            throws CSSPCipherException
    {
        byte[] pTempSig = new byte[270];

        int rv = JNI_FileRSASign(nAlgoID, pKey, pSrcFile, pTempSig);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileRSASign() Error! rv = " + rv);

        int nTemp = (pTempSig[0] + 256) % 256 +
                    ((pTempSig[1] + 256) % 256) * 256 +
                    ((pTempSig[2] + 256) % 256) * 256 * 256 +
                    ((pTempSig[3] + 256) % 256) * 256 * 256 * 256;

        byte[] pOut = new byte[nTemp];
        System.arraycopy(pTempSig, 4, pOut, 0, nTemp);

        return pOut;
    }

    /**
     * Returns false on any nonzero status, matching JI_RSAVerify for in-memory data.
     */
    public boolean JI_FileRSAVerify(int nAlgoID, byte[] pKey, byte[] pSrcFile, byte[] pSig)
            throws CSSPCipherException
    {
        boolean bRet = true;
        int rv = JNI_FileRSAVerify(nAlgoID, pKey, pSrcFile, pSig);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }

    /**
     * File MAC, HMAC and digest use the same 50-byte buffer as their in-memory counterparts, so
     * results are limited to 46 bytes.
     */
    public byte[] JI_FileMAC(int nAlgoID, byte[] pKey, byte[] pSrcFile)
            throws CSSPCipherException
    {
        byte[] pTempMac = new byte[50];

        int rv = JNI_FileMAC(nAlgoID, pKey, pSrcFile, pTempMac);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileMAC() Error! rv = " + rv);

        int nTemp = (pTempMac[0] + 256) % 256 +
                    ((pTempMac[1] + 256) % 256) * 256 +
                    ((pTempMac[2] + 256) % 256) * 256 * 256 +
                    ((pTempMac[3] + 256) % 256) * 256 * 256 * 256;

        byte[] pOut = new byte[nTemp];
        System.arraycopy(pTempMac, 4, pOut, 0, nTemp);

        return pOut;
    }

    /**
     * Maps status to a boolean the same way as JI_MACVerify, with pMac passed unchanged to the
     * native.
     */
    public boolean JI_FileMACVerify(int nAlgoID, byte[] pKey, byte[] pSrcFile, byte[] pMac)
            throws CSSPCipherException
    {
        boolean bRet = true;
        int rv = JNI_FileMACVerify(nAlgoID, pKey, pSrcFile, pMac);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }
    /**
     * Same buffer and decoding as JI_FileMAC; only the native entry point differs.
     */
    public byte[] JI_FileHMAC(int nAlgoID, byte[] pKey, byte[] pSrcFile)
            throws CSSPCipherException
    {
        byte[] pTempMac = new byte[50];

        int rv = JNI_FileHMAC(nAlgoID, pKey, pSrcFile, pTempMac);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileHMAC() Error! rv = " + rv);

        int nTemp = (pTempMac[0] + 256) % 256 +
                    ((pTempMac[1] + 256) % 256) * 256 +
                    ((pTempMac[2] + 256) % 256) * 256 * 256 +
                    ((pTempMac[3] + 256) % 256) * 256 * 256 * 256;

        byte[] pOut = new byte[nTemp];
        System.arraycopy(pTempMac, 4, pOut, 0, nTemp);

        return pOut;
    }

    /**
     * Gives true only on status 0 and does not throw on native errors.
     */
    public boolean JI_FileHMACVerify(int nAlgoID, byte[] pKey, byte[] pSrcFile, byte[] pMac)
            throws CSSPCipherException
    {
        boolean bRet = true;
        int rv = JNI_FileHMACVerify(nAlgoID, pKey, pSrcFile, pMac);
        if ( rv != 0 )
            bRet = false;

        return bRet;
    }

    /**
     * Returns the digest of the named file, with its length taken from the header and at most 46
     * bytes.
     */
    public byte[] JI_FileDigest(int nAlgoID, byte[] pSrcFile)
            throws CSSPCipherException
    {
        byte[] pTempHash = new byte[50];

        int rv = JNI_FileDigest(nAlgoID, pSrcFile, pTempHash);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileDigest() Error! rv = " + rv);

        int nTemp = (pTempHash[0] + 256) % 256 +
                    ((pTempHash[1] + 256) % 256) * 256 +
                    ((pTempHash[2] + 256) % 256) * 256 * 256 +
                    ((pTempHash[3] + 256) % 256) * 256 * 256 * 256;

        byte[] pOut = new byte[nTemp];
        System.arraycopy(pTempHash, 4, pOut, 0, nTemp);

        return pOut;
    }

    /**
     * The envelope is written to pDstFile, and only the status crosses back into Java.
     */
    public boolean JI_FileEnvelop(byte[] pKey, byte[] pSrcFile, byte[] pDstFile)
            throws CSSPCipherException
    {
        int rv = JNI_FileEnvelop(pKey, pSrcFile, pDstFile);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileEnvelop() Error! rv = " + rv);

        return true;
    }

    /**
     * Same contract as JI_FileEnvelop in the reverse direction: true on success,
     * CSSPCipherException otherwise.
     */
    public boolean JI_FileUnEnvelop(byte[] pKey, byte[] pSrcFile, byte[] pDstFile)
            throws CSSPCipherException
    {
        int rv = JNI_FileUnEnvelop(pKey, pSrcFile, pDstFile);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileUnEnvelop() Error! rv = " + rv);

        return true;
    }

    /**
     * Unlike JI_RSASignSymEncrypt, only the signature is returned, because the encrypted data goes
     * to pDstFile. The signature uses the fixed 270-byte buffer and is passed to the native after
     * the destination path.
     */
    public byte[] JI_FileRSASignSymEncrypt(
            int     nAlgoID,
            byte[]  pRSAKey,
            int     nPadding,
            byte[]  pSymKey,
            byte[]  pSrcFile,
            byte[]  pDstFile
            ) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[270];

        int rv = JNI_FileRSASignSymEncrypt(
                nAlgoID,
                pRSAKey,
                nPadding,
                pSymKey,
                pSrcFile,
                pDstFile,
                pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileRSASignSymEncrypt() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * The signature is an input array passed between the source and destination paths. Any nonzero
     * status throws, so a true return means the native reported success.
     */
    public boolean JI_FileSymDecryptRSAVerify(
            int     nAlgoID,
            byte[]  pSymKey,
            int     nPadding,
            byte[]  pRSAKey,
            byte[]  pSrcFile,
            byte[]  pSign,
            byte[]  pDstFile) throws CSSPCipherException
    {
        int rv = JNI_FileSymDecryptRSAVerify(
                nAlgoID,
                pSymKey,
                nPadding,
                pRSAKey,
                pSrcFile,
                pSign,
                pDstFile);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_FileSymDecryptRSAVerify() Error! rv = " + rv);

        return true;
    }

    /**
     * The buffer is exactly nLen + 4 bytes, so the header can report at most nLen. For example,
     * nLen = 16 gives a 20-byte buffer and a 16-byte result when the header reads {0x10, 0x00,
     * 0x00, 0x00}. An nLen of -5 or less makes the allocation throw NegativeArraySizeException
     * before any native call.
     */
    public byte[] JI_GenTrueRandom(int nLen) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[nLen+4];

        int rv = JNI_GenTrueRandom(nLen, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_GenTrueRandom() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pKeyPair needs at least two slots: slot 0 receives the private key and slot 1 the public
     * key, in the same order as the native arguments. Each key buffer is 2500 bytes, allowing up
     * to 2496 bytes per encoded key.
     */
    public boolean JI_GenRSAKey(int nKeyBits, byte[][] pKeyPair)
            throws CSSPCipherException
    {
        byte[] pTempPriKey = new byte[2500];
        byte[] pTempPubKey = new byte[2500];

        int rv = JNI_GenRSAKey(nKeyBits, pTempPriKey, pTempPubKey);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_GenRSAKey() Error! rv = " + rv);

        int nPriKeyLen = (pTempPriKey[0] + 256) % 256 +
                         ((pTempPriKey[1] + 256) % 256) * 256 +
                         ((pTempPriKey[2] + 256) % 256) * 256 * 256 +
                         ((pTempPriKey[3] + 256) % 256) * 256 * 256 * 256;
        pKeyPair[0] = new byte[nPriKeyLen];
        System.arraycopy(pTempPriKey, 4, pKeyPair[0], 0, nPriKeyLen);

        int nPubKeyLen = (pTempPubKey[0] + 256) % 256 +
                          ((pTempPubKey[1] + 256) % 256) * 256 +
                          ((pTempPubKey[2] + 256) % 256) * 256 * 256 +
                          ((pTempPubKey[3] + 256) % 256) * 256 * 256 * 256;
        pKeyPair[1] = new byte[nPubKeyLen];
        System.arraycopy(pTempPubKey, 4, pKeyPair[1], 0, nPubKeyLen);

        return true;
    }

    /**
     * nBits is the key length in bits. The key is capped at 46 bytes.
     */
    public byte[] JI_GenSymKey(int nBits) throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[50];

        // nBits is forwarded without any range check here, so an unsupported size shows up only as
        // a nonzero status and an exception.
        int rv = JNI_GenSymKey(nBits, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_GenSymKey() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pOut needs at least three slots. Each part buffer is the key length plus 20, so a part can
     * be up to 16 bytes longer than the input key. Parts are decoded and stored in order 0, 1, 2,
     * so an exception on a later part leaves the earlier slots already filled.
     */
    public boolean JI_KeySplit(byte[] pKey, byte[][] pOut)
            throws CSSPCipherException
    {
        byte[] pDstData1 = new byte[pKey.length + 20];
        byte[] pDstData2 = new byte[pKey.length + 20];
        byte[] pDstData3 = new byte[pKey.length + 20];

        int rv = JNI_KeySplit(pKey, pDstData1, pDstData2, pDstData3);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_KeySplit() Error! rv = " + rv);

        int nDstDataLen1 = (pDstData1[0] + 256) % 256 +
                          ((pDstData1[1] + 256) % 256) * 256 +
                          ((pDstData1[2] + 256) % 256) * 256 * 256 +
                          ((pDstData1[3] + 256) % 256) * 256 * 256 * 256;
        pOut[0] = new byte[nDstDataLen1];
        System.arraycopy(pDstData1, 4, pOut[0], 0, nDstDataLen1);

        int nDstDataLen2 = (pDstData2[0] + 256) % 256 +
                          ((pDstData2[1] + 256) % 256) * 256 +
                          ((pDstData2[2] + 256) % 256) * 256 * 256 +
                          ((pDstData2[3] + 256) % 256) * 256 * 256 * 256;
        pOut[1] = new byte[nDstDataLen2];
        System.arraycopy(pDstData2, 4, pOut[1], 0, nDstDataLen2);

        int nDstDataLen3 = (pDstData3[0] + 256) % 256 +
                          ((pDstData3[1] + 256) % 256) * 256 +
                          ((pDstData3[2] + 256) % 256) * 256 * 256 +
                          ((pDstData3[3] + 256) % 256) * 256 * 256 * 256;
        pOut[2] = new byte[nDstDataLen3];
        System.arraycopy(pDstData3, 4,pOut[2], 0, nDstDataLen3);

        return true;
    }

    /**
     * The output buffer is sized from pKey1 alone, and pKey2's length plays no part. For example,
     * a 24-byte pKey1 gives a 44-byte buffer and a result of at most 40 bytes.
     */
    public byte[] JI_KeyCompose(byte[] pKey1, byte[] pKey2)
            throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pKey1.length + 20];

        int rv = JNI_KeyCompose(pKey1, pKey2, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_KeyCompose() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Takes no input and reads the key into a 2500-byte buffer, allowing up to 2496 bytes for the
     * encoded public key.
     */
    public byte[] JI_GetPublicKey() throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[2500];

        int rv = JNI_GetPublicKey(pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_GetPublicKey() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * Same input-plus-2048 sizing and header decoding as JI_Envelop, with pKey forwarded as the
     * native's public key argument.
     */
    public byte[] JI_Encode_EnvelopedData(byte[] pKey, byte[] pData)
            throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pData.length + 2048];

        int rv = JNI_Encode_EnvelopedData(pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_Encode_EnvelopedData() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pKey is forwarded as the native's pPriKey argument; sizing and decoding match
     * JI_Encode_EnvelopedData.
     */
    public byte[] JI_Decode_EnvelopedData(byte[] pKey, byte[] pData)
            throws CSSPCipherException
    {
        byte[] pTempData = null;
        byte[] pDstData = new byte[pData.length + 2048];

        int rv = JNI_Decode_EnvelopedData(pKey, pData, pDstData);
        if ( rv != 0 )
            throw new CSSPCipherException("JNI_Decode_EnvelopedData() Error! rv = " + rv);

        int nDstDataLen = (pDstData[0] + 256) % 256 +
                          ((pDstData[1] + 256) % 256) * 256 +
                          ((pDstData[2] + 256) % 256) * 256 * 256 +
                          ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
        pTempData = new byte[nDstDataLen];
        System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

        return pTempData;
    }

    /**
     * pPin is forwarded as raw bytes right after the private key, with no encoding applied in this
     * class. Output sizing and header decoding match JI_Decode_EnvelopedData.
     */
    public byte[] JI_Decode_EnvelopedDataPfx(byte[] pPriKey, byte[] pPin, byte[] pInData) throws CSSPCipherException {
    byte[] pTempData = null;
    byte[] pDstData = new byte[pInData.length + 2048];

    int rv = JNI_Decode_EnvelopedDataPfx(pPriKey, pPin,pInData, pDstData);
    if ( rv != 0 )
        throw new CSSPCipherException("JNI_Decode_EnvelopedDataPfx() Error! rv = " + rv);

    int nDstDataLen = (pDstData[0] + 256) % 256 +
            ((pDstData[1] + 256) % 256) * 256 +
            ((pDstData[2] + 256) % 256) * 256 * 256 +
            ((pDstData[3] + 256) % 256) * 256 * 256 * 256;
    pTempData = new byte[nDstDataLen];
    System.arraycopy(pDstData, 4, pTempData, 0, nDstDataLen);

    return pTempData;
}
}
