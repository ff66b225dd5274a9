/*
 * Builds one RSA recipient with the JDK's keytool and checks two ways of opening an envelope made
 * by JI_Encode_EnvelopedData for the recipient's certificate: with the bare PKCS#8 private key, or
 * with the PKCS12 file and its PIN. It also checks that a wrong PIN or another key is refused. The
 * recipient is made once and kept in fields, while the device is reopened before every test.
 */
package jaldenor;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.io.TempDir;

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EnvelopedDataTest
{
    private final CSSPCipher cipher = new CSSPCipher();
    private final byte[] data = "for the recipient only".getBytes(StandardCharsets.US_ASCII);
    private final String pin = "recipient-pin";
    private byte[] pPfx;
    private byte[] pCert;
    private byte[] pPriKey;

    /**
     * Exists to declare the checked exception that creating the cipher field can throw; Java
     * requires every constructor to declare it.
     */
    EnvelopedDataTest() throws CSSPCipherException
    {
    }

    /** The recipient's key and certificate, made by keytool in a PKCS12 keystore with a PIN. */
    @BeforeAll
    void makeRecipient(@TempDir Path dir) throws Exception
    {
        Path store = dir.resolve("recipient.p12");
        // Runs keytool from the running JDK. The PIN is the store password, and keytool gives the
        // PKCS12 key that same password, which is why ks.getKey below works with the PIN.
        Process keytool = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "keytool").toString(),
                "-genkeypair", "-alias", "recipient", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=recipient",
                "-validity", "1", "-storetype", "PKCS12", "-keystore", store.toString(), "-storepass", pin)
                .inheritIO().start();
        // Without this check, a failed keytool run would only show up later as a missing or
        // unreadable keystore.
        assertEquals(0, keytool.waitFor());
        pPfx = Files.readAllBytes(store);
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new ByteArrayInputStream(pPfx), pin.toCharArray());
        pCert = ks.getCertificate("recipient").getEncoded();
        // For an RSA key, getEncoded gives PKCS#8 bytes, the form JI_Decode_EnvelopedData is given
        // here.
        pPriKey = ks.getKey("recipient", pin.toCharArray()).getEncoded();
    }

    @BeforeEach
    void open() throws CSSPCipherException
    {
        // Runs before every test on the same instance with no JI_DeviceFinal in between, so these
        // tests rely on a second open being accepted.
        cipher.JI_DeviceInit();
    }

    @Test
    void envelopeForTheCertificateOpensWithItsPrivateKey() throws Exception
    {
        byte[] pEnvelope = cipher.JI_Encode_EnvelopedData(pCert, data);
        assertArrayEquals(data, cipher.JI_Decode_EnvelopedData(pPriKey, pEnvelope));
    }

    @Test
    void envelopeOpensWithThePfxAndItsPin() throws Exception
    {
        byte[] pEnvelope = cipher.JI_Encode_EnvelopedData(pCert, data);
        assertArrayEquals(data, cipher.JI_Decode_EnvelopedDataPfx(pPfx, pin.getBytes(StandardCharsets.US_ASCII), pEnvelope));
    }

    @Test
    void aWrongPinOrAnotherKeyIsRefused() throws Exception
    {
        byte[] pEnvelope = cipher.JI_Encode_EnvelopedData(pCert, data);
        byte[][] pOther = new byte[2][];
        // Fills pOther with a fresh 2048-bit pair; its index 0, the private key, matches no
        // certificate used for the envelope.
        cipher.JI_GenRSAKey(2048, pOther);
        assertThrows(CSSPCipherException.class, () -> cipher.JI_Decode_EnvelopedDataPfx(pPfx, "wrong".getBytes(), pEnvelope));
        assertThrows(CSSPCipherException.class, () -> cipher.JI_Decode_EnvelopedData(pOther[0], pEnvelope));
    }
}
