/*
 * Stand-in for the terminal's crypto service "android.binder.crypto". On the terminal the system
 * serves it from its own process; here it runs under Robolectric and does the work with the JDK
 * (javax.crypto, SecureRandom), reading the commands that CTOS.CtCrypto builds.
 */
package android.binder.crypto;

import CTOS.CtCrypto;
import CTOS.CtCryptoException;
import android.binder.aidl.ICRYPTOAPI;
import android.os.IInterface;

import org.robolectric.shadows.ShadowServiceManager;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class CryptoService extends ICRYPTOAPI.Stub {

    public static final String SERVICE_NAME = "android.binder.crypto";

    private final SecureRandom random = new SecureRandom();

    /** Registers the service under its name, as the terminal's system does when it starts. */
    public static void start() {
        ShadowServiceManager.addBinderService(SERVICE_NAME, ICRYPTOAPI.class,
                ICRYPTOAPI.Stub.asInterface(new CryptoService()));
    }

    /** The service lives in another process: callers reach it only through transact. */
    @Override
    public IInterface queryLocalInterface(String descriptor) {
        // Android's Binder returns the interface attached under a matching descriptor, but this
        // override returns null for every descriptor.
        return null;
    }

    @Override
    public int rng(int len, byte[] randoms) {
        random.nextBytes(randoms);
        return CtCryptoException.OK;
    }

    @Override
    public int des_ecb(byte[] cmd, byte[] data) {
        return cipher("DESede", 8, false, cmd, data);
    }

    @Override
    public int des_cbc(byte[] cmd, byte[] data) {
        return cipher("DESede", 8, true, cmd, data);
    }

    @Override
    public int aes_ecb(byte[] cmd, byte[] data) {
        return cipher("AES", 16, false, cmd, data);
    }

    @Override
    public int aes_cbc(byte[] cmd, byte[] data) {
        return cipher("AES", 16, true, cmd, data);
    }

    // cmd: mode, key length, data length (high, low), [IV length,] key, [IV,] data
    private static int cipher(String algorithm, int block, boolean cbc, byte[] cmd, byte[] out) {
        int mode = cmd[0];
        int keyLength = cmd[1] & 0xff;
        int dataLength = ((cmd[2] & 0xff) << 8) | (cmd[3] & 0xff);
        int ivLength = cbc ? cmd[4] & 0xff : 0;
        int at = cbc ? 5 : 4;
        byte[] key = Arrays.copyOfRange(cmd, at, at + keyLength);
        byte[] iv = Arrays.copyOfRange(cmd, at + keyLength, at + keyLength + ivLength);
        byte[] data = Arrays.copyOfRange(cmd, at + keyLength + ivLength, cmd.length);
        boolean keyOk = block == 8 ? keyLength == 8 || keyLength == 16 || keyLength == 24
                : keyLength == 16 || keyLength == 24 || keyLength == 32;
        if ((mode != CtCrypto.ENCRYPT_MODE && mode != CtCrypto.DECRYPT_MODE) || !keyOk
                || (cbc && ivLength != block) || data.length != dataLength
                || dataLength % block != 0 || out.length != dataLength) {
            return CtCryptoException.Crypto_INVALID_PARA;
        }
        if (block == 8) {
            // single DES is 3DES with K1 = K2 = K3, two-key 3DES is K1 K2 K1
            byte[] triple = new byte[24];
            for (int i = 0; i < triple.length; i++) {
                triple[i] = key[i < keyLength ? i : i % 8];
            }
            key = triple;
        }
        try {
            Cipher cipher = Cipher.getInstance(algorithm + (cbc ? "/CBC/NoPadding" : "/ECB/NoPadding"));
            int opmode = mode == CtCrypto.ENCRYPT_MODE ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE;
            SecretKeySpec keySpec = new SecretKeySpec(key, algorithm);
            if (cbc) {
                cipher.init(opmode, keySpec, new IvParameterSpec(iv));
            } else {
                cipher.init(opmode, keySpec);
            }
            cipher.doFinal(data, 0, dataLength, out, 0);
        } catch (GeneralSecurityException e) {
            return CtCryptoException.Crypto_INVALID_PARA;
        }
        return CtCryptoException.OK;
    }
}
