/*
 * Checks that an opened CSSPCipher returns its public key as the X.509 encoding of a 2048-bit RSA
 * key, with the same bytes on each call, and that after JI_DeviceFinal both the key request and a
 * second close are refused.
 */
package jaldenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.security.KeyFactory;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.junit.jupiter.api.Test;

class DeviceTest
{
    @Test
    void deviceGivesItsPublicKeyWhileOpen() throws Exception
    {
        CSSPCipher cipher = new CSSPCipher();
        cipher.JI_DeviceInit();
        byte[] pKey = cipher.JI_GetPublicKey();
        RSAPublicKey pub = (RSAPublicKey) KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(pKey));
        assertEquals(2048, pub.getModulus().bitLength());
        assertArrayEquals(pKey, cipher.JI_GetPublicKey());

        cipher.JI_DeviceFinal();
        assertThrows(CSSPCipherException.class, cipher::JI_GetPublicKey);
        // A second close throws, so JI_DeviceFinal on a closed device is not a no-op.
        assertThrows(CSSPCipherException.class, cipher::JI_DeviceFinal);
    }
}
