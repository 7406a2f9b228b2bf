/*
 * Example: what an app on the terminal does with the library. Robolectric stands in for the
 * terminal's Android and the stand-in from stubs/ for its crypto service; run it with
 * mvn -q test -Dtest=CryptoExample (it asserts nothing and is not a test).
 */
import CTOS.CtCrypto;
import CTOS.CtCryptoException;
import android.binder.crypto.CryptoService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class CryptoExample {

    @Test
    public void run() throws CtCryptoException {
        // Robolectric's log shadow sends android.util.Log output to the console, so messages
        // logged during the run print alongside the results.
        ShadowLog.stream = System.out;
        CryptoService.start();

        CtCrypto crypto = new CtCrypto();
        System.out.println("rng: " + hex(crypto.rng(8)));

        byte[] data = "two blocks of data, 32 bytes....".getBytes();
        // One 16-byte key serves as two-key 3DES for the DES calls and as AES-128 for the AES
        // calls.
        byte[] key16 = crypto.rng(16);
        // A CBC IV must be one block long: 8 bytes for DES and 16 for AES.
        byte[] iv8 = crypto.rng(8);
        byte[] iv16 = crypto.rng(16);
        byte[] out;

        out = crypto.des_ecb(CtCrypto.ENCRYPT_MODE, key16, data);
        print("des_ecb", out, crypto.des_ecb(CtCrypto.DECRYPT_MODE, key16, out));
        out = crypto.des_cbc(CtCrypto.ENCRYPT_MODE, key16, data, iv8);
        print("des_cbc", out, crypto.des_cbc(CtCrypto.DECRYPT_MODE, key16, out, iv8));
        out = crypto.aes_ecb(CtCrypto.ENCRYPT_MODE, key16, data);
        print("aes_ecb", out, crypto.aes_ecb(CtCrypto.DECRYPT_MODE, key16, out));
        out = crypto.aes_cbc(CtCrypto.ENCRYPT_MODE, key16, data, iv16);
        print("aes_cbc", out, crypto.aes_cbc(CtCrypto.DECRYPT_MODE, key16, out, iv16));

        try {
            // An empty key is refused with Crypto_INVALID_PARA and arrives here as a
            // CtCryptoException.
            crypto.aes_ecb(CtCrypto.ENCRYPT_MODE, new byte[0], data);
        } catch (CtCryptoException e) {
            System.out.println("empty key: error " + Integer.toHexString(e.getError()));
            e.showStatus();
        }
    }

    private static void print(String name, byte[] cipher, byte[] plain) {
        System.out.println(name + ": " + hex(cipher) + " -> " + new String(plain));
    }

    private static String hex(byte[] bytes) {
        StringBuilder s = new StringBuilder();
        for (byte b : bytes) {
            // %02x prints a byte's unsigned value, so -1 becomes ff and 5 becomes 05.
            s.append(String.format("%02x", b));
        }
        return s.toString();
    }
}
