package CTOS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.binder.aidl.ICRYPTOAPI;
import android.binder.crypto.CryptoService;
import android.os.DeadObjectException;
import android.os.Parcel;
import android.os.RemoteException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowServiceManager;

import java.math.BigInteger;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class CtCryptoTest {

    // FIPS 81: "Now is the time for all "
    private static final byte[] DES_PLAIN = hex("4e6f77206973207468652074696d6520666f7220616c6c20");
    private static final byte[] DES_KEY = hex("0123456789abcdef");
    // FIPS 197 C.1 and SP 800-38A F.2.1
    private static final byte[] AES_PLAIN = hex("00112233445566778899aabbccddeeff00112233445566778899aabbccddeeff");
    /**
     * A 16-byte key, so AES runs as AES-128.
     */
    private static final byte[] AES_KEY = hex("009e604a6e419cd6a010ed980eea3d8a");

    @Before
    public void startService() {
        // The tests that use ShadowServiceManager to hide or replace the service change this
        // registration.
        CryptoService.start();
    }

    @Test
    public void rng() throws CtCryptoException {
        CtCrypto crypto = new CtCrypto();
        byte[] first = crypto.rng(16);
        assertEquals(16, first.length);
        // Two 16-byte draws match by chance with odds of about 2^-128, so a failure here means the
        // output repeats.
        assertFalse(Arrays.equals(first, crypto.rng(16)));
    }

    @Test
    public void desEcbWithSingleAndTwoKeyDes() throws CtCryptoException {
        CtCrypto crypto = new CtCrypto();
        byte[] single = crypto.des_ecb(CtCrypto.ENCRYPT_MODE, DES_KEY, DES_PLAIN);
        assertArrayEquals(hex("3fa40e8a984d48156a271787ab8883f9893d51ec4b563b53"), single);
        assertArrayEquals(DES_PLAIN, crypto.des_ecb(CtCrypto.DECRYPT_MODE, DES_KEY, single));

        // 16 bytes make two-key 3DES, K1 K2 K1, so the ciphertext differs from the single-key
        // result above.
        byte[] key2 = hex("0123456789abcdeffedcba9876543210");
        byte[] triple = crypto.des_ecb(CtCrypto.ENCRYPT_MODE, key2, DES_PLAIN);
        assertArrayEquals(hex("d80a0d8b2bae5e4e6a0094171abcfc2775d2235a706e232c"), triple);
        assertArrayEquals(DES_PLAIN, crypto.des_ecb(CtCrypto.DECRYPT_MODE, key2, triple));
    }

    @Test
    public void desCbc() throws CtCryptoException {
        CtCrypto crypto = new CtCrypto();
        byte[] iv = hex("1234567890abcdef");
        byte[] cipher = crypto.des_cbc(CtCrypto.ENCRYPT_MODE, DES_KEY, DES_PLAIN, iv);
        assertArrayEquals(hex("e5c7cdde872bf27c43e934008c389c0f683788499a7c05f6"), cipher);
        assertArrayEquals(DES_PLAIN, crypto.des_cbc(CtCrypto.DECRYPT_MODE, DES_KEY, cipher, iv));
    }

    @Test
    public void aesEcb() throws CtCryptoException {
        CtCrypto crypto = new CtCrypto();
        byte[] cipher = crypto.aes_ecb(CtCrypto.ENCRYPT_MODE, AES_KEY, AES_PLAIN);
        // AES_PLAIN is one 16-byte block written twice, and ECB encrypts equal blocks to equal
        // output, so the expected value is one block repeated.
        assertArrayEquals(hex("69c4e0d86a7b0430d8cdb78070b4c55a69c4e0d86a7b0430d8cdb78070b4c55a"), cipher);
        assertArrayEquals(AES_PLAIN, crypto.aes_ecb(CtCrypto.DECRYPT_MODE, AES_KEY, cipher));
    }

    @Test
    public void aesCbc() throws CtCryptoException {
        CtCrypto crypto = new CtCrypto();
        byte[] key = hex("2b7e151628aed2a6abf7158809cf4f3c");
        byte[] iv = hex("009e604a6e419cd6a010ed980eea3d8a");
        byte[] plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51");
        byte[] cipher = crypto.aes_cbc(CtCrypto.ENCRYPT_MODE, key, plain, iv);
        assertArrayEquals(hex("7649abac8119b246cee98e9b12e9197d5086cb9b507219ee95db113a917678b2"), cipher);
        assertArrayEquals(plain, crypto.aes_cbc(CtCrypto.DECRYPT_MODE, key, cipher, iv));
    }

    @Test
    public void nullOrEmptyParametersAreInvalid() {
        CtCrypto crypto = new CtCrypto();
        byte[] none = new byte[0];
        // Each line uses a different method, so every method's check of a null or empty key, data
        // or IV is exercised.
        assertError(CtCryptoException.Crypto_INVALID_PARA, () -> crypto.des_ecb(CtCrypto.ENCRYPT_MODE, null, DES_PLAIN));
        assertError(CtCryptoException.Crypto_INVALID_PARA, () -> crypto.aes_ecb(CtCrypto.ENCRYPT_MODE, AES_KEY, none));
        assertError(CtCryptoException.Crypto_INVALID_PARA, () -> crypto.des_cbc(CtCrypto.ENCRYPT_MODE, DES_KEY, DES_PLAIN, null));
        assertError(CtCryptoException.Crypto_INVALID_PARA, () -> crypto.aes_cbc(CtCrypto.ENCRYPT_MODE, AES_KEY, AES_PLAIN, none));
    }

    @Test
    public void errorCodeFromServiceIsThrown() {
        CtCrypto crypto = new CtCrypto();
        // A 5-byte key is none of the DES lengths 8, 16 or 24, so the service itself refuses it;
        // the test checks that its code comes back as the exception's error and message.
        CtCryptoException e = assertError(CtCryptoException.Crypto_INVALID_PARA,
                () -> crypto.des_ecb(CtCrypto.ENCRYPT_MODE, hex("0102030405"), DES_PLAIN));
        assertEquals("Crypto INVALID PARA", e.getMessage());
    }

    @Test
    public void noServiceIsHaltFaultAfterTheWait() {
        // The service is hidden before the call but after @Before; building CtCrypto still
        // succeeds, and only the call fails.
        ShadowServiceManager.setServiceAvailability(CryptoService.SERVICE_NAME, false);
        CtCrypto crypto = new CtCrypto();
        long start = System.nanoTime();
        assertError(CtCryptoException.Crypto_HALT_FAULT, () -> crypto.rng(8));
        // The failed lookup is expected to keep retrying for at least 19 seconds before it gives
        // up.
        assertTrue(System.nanoTime() - start >= 19_000_000_000L);

        // With the interrupt flag set, the wait must end early and leave the flag set;
        // Thread.interrupted() checks the flag and also clears it, so later tests start clean.
        Thread.currentThread().interrupt();
        start = System.nanoTime();
        assertError(CtCryptoException.Crypto_HALT_FAULT, () -> crypto.rng(8));
        assertTrue(Thread.interrupted());
        assertTrue(System.nanoTime() - start < 19_000_000_000L);
    }

    @Test
    public void serviceStartedLaterIsFoundOnFirstCall() throws CtCryptoException {
        ShadowServiceManager.setServiceAvailability(CryptoService.SERVICE_NAME, false);
        CtCrypto crypto = new CtCrypto();
        // The service appears only after construction, which proves that the lookup happens at
        // call time.
        ShadowServiceManager.setServiceAvailability(CryptoService.SERVICE_NAME, true);
        assertEquals(8, crypto.rng(8).length);
    }

    @Test
    public void deadServiceIsReconnectedAndCallRepeated() throws CtCryptoException {
        // An array holds the count because the anonymous class can change only an element of an
        // effectively final local.
        int[] calls = {0};
        CryptoService dying = new CryptoService() {
            @Override
            public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                calls[0]++;
                // A working service is registered before the throw, so the reconnect that follows
                // finds it.
                CryptoService.start(); // the system brings the service up again
                throw new DeadObjectException();
            }
        };
        ShadowServiceManager.addBinderService(CryptoService.SERVICE_NAME, ICRYPTOAPI.class,
                ICRYPTOAPI.Stub.asInterface(dying));
        CtCrypto crypto = new CtCrypto();
        byte[] cipher = crypto.aes_ecb(CtCrypto.ENCRYPT_MODE, AES_KEY, AES_PLAIN);
        // Exactly one call reached the dying binder, and the decryption below succeeds, so the
        // repeated call went to the new service.
        assertEquals(1, calls[0]);
        assertArrayEquals(AES_PLAIN, crypto.aes_ecb(CtCrypto.DECRYPT_MODE, AES_KEY, cipher));
    }

    /**
     * Runnable cannot throw the checked CtCryptoException, hence this interface.
     */
    private interface Call {
        void run() throws CtCryptoException;
    }

    /**
     * Returns the exception so callers can check more of it; other exceptions propagate, and
     * returning normally fails the test.
     */
    private static CtCryptoException assertError(int code, Call call) {
        try {
            call.run();
        } catch (CtCryptoException e) {
            assertEquals(code, e.getError());
            return e;
        }
        throw new AssertionError("no CtCryptoException");
    }

    private static byte[] hex(String s) {
        // BigInteger drops leading zero bytes, so the 01 prefix keeps them and is then cut off:
        // "00ff" gives {01,00,ff} and then {00,ff}.
        byte[] bytes = new BigInteger("01" + s, 16).toByteArray();
        return Arrays.copyOfRange(bytes, 1, bytes.length);
    }
}
