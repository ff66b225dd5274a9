import java.nio.charset.StandardCharsets;
import java.util.HexFormat;

import jaldenor.CSSPCipher;

/**
 * Encrypts the text on the command line with a fresh AES key, decrypts it back and prints the
 * ciphertext, the text's SHA-1 digest and the decrypted text.
 */
public class Example
{
    public static void main(String[] args) throws Exception
    {
        byte[] pText = String.join(" ", args).getBytes(StandardCharsets.UTF_8);
        CSSPCipher cipher = new CSSPCipher();
        cipher.JI_DeviceInit();
        try
        {
            byte[] pKey = cipher.JI_GenSymKey(128);
            byte[] pEnc = cipher.JI_SymEncrypt(cipher.JI_ALGO_AES_CBC_PAD, pKey, pText);
            byte[] pDec = cipher.JI_SymDecrypt(cipher.JI_ALGO_AES_CBC_PAD, pKey, pEnc);
            System.out.println("ciphertext: " + HexFormat.of().formatHex(pEnc));
            System.out.println("SHA-1:      " + HexFormat.of().formatHex(cipher.JI_Digest(cipher.JI_ALGO_HASH_SHA1, pText)));
            System.out.println("decrypted:  " + new String(pDec, StandardCharsets.UTF_8));
        }
        finally
        {
            cipher.JI_DeviceFinal();
        }
    }
}
