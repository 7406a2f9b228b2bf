/*
 * Wraps a remote crypto service reached over Binder, offering random bytes and DES/AES in ECB and
 * CBC modes as byte-array calls that throw CtCryptoException on failure. CtCryptoBinder looks the
 * service up by name, and ICRYPTOAPI.Stub turns the binder into a callable interface that is
 * cached in mService, with init_flag marking it ready. Every public call first runs initCheck,
 * which reuses the cached interface or waits for the service. The call then packs its arguments
 * into one command array and sends it with a preallocated output array that the service fills. A
 * non-zero return code becomes an exception, and if the remote process has died the call
 * re-resolves the service and starts over.
 */
package CTOS;

import android.binder.aidl.ICRYPTOAPI;
import android.os.DeadObjectException;
import android.os.RemoteException;
import android.util.Log;

import java.nio.ByteBuffer;

public class CtCrypto {

    private static final String _VERSION = "0.0.4";

    private static final String TAG = "Crypto Class";

    private static final String SERVICE_NAME = "android.binder.crypto";

    /**
     * Cached service interface; calls go through it only after init_flag has been set.
     */
    private ICRYPTOAPI mService;
    /**
     * Set to true only when a lookup yields a non-null interface; while it is true, initCheck does
     * no lookups at all.
     */
    private boolean init_flag = false;
    private CtCryptoBinder ctBinder = new CtCryptoBinder();
    /**
     * Passed unchanged as the first byte of every cipher command.
     */
    public static final byte ENCRYPT_MODE = 0;
    public static final byte DECRYPT_MODE = 1;

    /**
     * Returns 0 and sets init_flag when the named service is found and wraps to a non-null
     * interface, otherwise -1. With timeout_s of 0, CtCryptoBinder makes exactly one lookup and
     * never sleeps.
     */
    private int initService(final int timeout_s) {
        if(0==ctBinder.getAPIService(SERVICE_NAME,timeout_s)){
            mService = ICRYPTOAPI.Stub.asInterface(ctBinder.getBinder());
            if(null != mService){
                init_flag = true;
                return 0;
            }
        }else{
            init_flag = false;
            Log.d(TAG,"init timeout");
        }

        return -1;
    }

    /**
     * Returns 0 at once when already initialised. Otherwise it waits for the service, making up to
     * 21 lookups about one second apart: 20 in the loop plus a final one.
     */
    private int initCheck(String method){
        Log.d(TAG, "Call "+method);
        if(init_flag){
            return 0;
        }
        Log.d(TAG, "Check service");
        return  initService(20);
    }

    public CtCrypto( )
    {
        Log.d(TAG, "version : "+_VERSION);
        // A single immediate lookup, so construction never blocks; if it fails, the first public
        // call does the longer wait in initCheck.
        initService(0);
    }

    public byte[] rng(int xRandomLen) throws CtCryptoException {
        int ret = 0;
        // The service writes into this array, and its length is what the proxy sends, so it equals
        // xRandomLen. A negative length throws NegativeArraySizeException before any service call.
        byte[] bsRand = new byte[xRandomLen];
        try {
            if(0 != initCheck("rng")){
                // Thrown inside the try but not caught by the RemoteException handlers below, so
                // it reaches the caller directly.
                throw new CtCryptoException(CtCryptoException.Crypto_HALT_FAULT);
            }
            ret = mService.rng(xRandomLen, bsRand);
        } catch (DeadObjectException e) {
            initService(0);
            return  rng(xRandomLen);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            // Any other transport error is reported with the same code as an unreachable service.
            ret = CtCryptoException.Crypto_HALT_FAULT;
        }
        if (ret!=CtCryptoException.OK) {
            throw new CtCryptoException(ret);
        }
        return bsRand;
    }

    public byte[] des_ecb(byte cipherMode, byte[] key, byte[] data) throws CtCryptoException {
        if(null == key || null == data){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }
        if(0==key.length || 0==data.length){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }

        int ret = 0;
        // The header is 4 bytes: mode, key length, then the data length as high byte and low byte.
        // Example: mode 0, a 16-byte key and 8 bytes of data give a 28-byte command 00 10 00 08,
        // followed by the key and then the data.
        ByteBuffer byteBuffer = ByteBuffer.allocate(( 2 + 2)+(key.length+data.length));
        byteBuffer.put(cipherMode);
        // The key length travels in a single byte and the data length in two bytes, big-endian;
        // for example, 300 data bytes are sent as 01 2C.
        byteBuffer.put((byte) key.length);
        byteBuffer.put((byte) ((data.length >> 8) & 0xff)); //The most significant byte.
        byteBuffer.put((byte) (data.length & 0xff));        //The least significant byte.
        byteBuffer.put(key);
        byteBuffer.put(data);

        // allocate sized the buffer exactly, so the backing array is the complete command with no
        // slack.
        byte[] command = byteBuffer.array();
        // The output is the same length as the input data, and the service fills it in place.
        byte[] output = new byte[data.length];
        try {
            if(0 != initCheck("des_ecb")){
                throw new CtCryptoException(CtCryptoException.Crypto_HALT_FAULT);
            }
            ret = mService.des_ecb(command, output);
        } catch (DeadObjectException e) {
            initService(0);
            return  des_ecb(cipherMode, key, data);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            ret = CtCryptoException.Crypto_HALT_FAULT;
        }
        if (ret!=CtCryptoException.OK) {
            throw new CtCryptoException(ret);
        }
        return output;
    }

    public byte[] des_cbc(byte cipherMode, byte[] key, byte[] data,byte[] IV) throws CtCryptoException {
        if(null == key || null == data || null == IV){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }
        if(0==key.length || 0==data.length || 0==IV.length){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }

        int ret = 0;
        // The header grows to 5 bytes with the IV length, and the IV sits between the key and the
        // data. Example: decrypting with an 8-byte key, an 8-byte IV and 16 bytes of data gives a
        // 37-byte command starting 01 08 00 10 08.
        ByteBuffer byteBuffer = ByteBuffer.allocate(( 2 + 2 + 1)+(key.length+data.length + IV.length));
        byteBuffer.put(cipherMode);
        byteBuffer.put((byte) key.length);
        byteBuffer.put((byte) ((data.length >> 8) & 0xff)); //The most significant byte.
        byteBuffer.put((byte) (data.length & 0xff));        //The least significant byte.
        byteBuffer.put((byte) IV.length);
        byteBuffer.put(key);
        byteBuffer.put(IV);
        byteBuffer.put(data);

        byte[] command = byteBuffer.array();
        byte[] output = new byte[data.length];
        try {
            if(0 != initCheck("des_cbc")){
                throw new CtCryptoException(CtCryptoException.Crypto_HALT_FAULT);
            }
            ret = mService.des_cbc(command, output);
        } catch (DeadObjectException e) {
            initService(0);
            return  des_cbc(cipherMode, key, data, IV);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            ret = CtCryptoException.Crypto_HALT_FAULT;
        }
        if (ret!=CtCryptoException.OK) {
            throw new CtCryptoException(ret);
        }
        return output;
    }

    public byte[] aes_ecb(byte cipherMode, byte[] key, byte[] data) throws CtCryptoException {
        if(null == key || null == data){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }
        if(0==key.length || 0==data.length){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }

        int ret = 0;
        // Same layout as des_ecb; only the service method called differs.
        ByteBuffer byteBuffer = ByteBuffer.allocate(( 2 + 2)+(key.length+data.length));
        byteBuffer.put(cipherMode);
        byteBuffer.put((byte) key.length);
        byteBuffer.put((byte) ((data.length >> 8) & 0xff)); //The most significant byte.
        byteBuffer.put((byte) (data.length & 0xff));        //The least significant byte.
        byteBuffer.put(key);
        byteBuffer.put(data);

        byte[] command = byteBuffer.array();
        byte[] output = new byte[data.length];
        try {
            if(0 != initCheck("aes_ecb")){
                throw new CtCryptoException(CtCryptoException.Crypto_HALT_FAULT);
            }
            ret = mService.aes_ecb(command, output);
        } catch (DeadObjectException e) {
            initService(0);
            return  aes_ecb(cipherMode, key, data);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            ret = CtCryptoException.Crypto_HALT_FAULT;
        }
        if (ret!=CtCryptoException.OK) {
            throw new CtCryptoException(ret);
        }
        return output;
    }

    public byte[] aes_cbc(byte cipherMode, byte[] key, byte[] data,byte[] IV) throws CtCryptoException {
        if(null == key || null == data || null == IV){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }
        if(0==key.length || 0==data.length || 0==IV.length){
            throw new CtCryptoException(CtCryptoException.Crypto_INVALID_PARA);
        }

        int ret = 0;
        // Same layout as des_cbc: header, key, IV, then data.
        ByteBuffer byteBuffer = ByteBuffer.allocate(( 2 + 2 + 1)+(key.length+data.length+ IV.length));
        byteBuffer.put(cipherMode);
        byteBuffer.put((byte) key.length);
        byteBuffer.put((byte) ((data.length >> 8) & 0xff)); //The most significant byte.
        byteBuffer.put((byte) (data.length & 0xff));        //The least significant byte.
        byteBuffer.put((byte) IV.length);
        byteBuffer.put(key);
        byteBuffer.put(IV);
        byteBuffer.put(data);

        byte[] command = byteBuffer.array();
        byte[] output = new byte[data.length];
        try {
            if(0 != initCheck("aes_cbc")){
                throw new CtCryptoException(CtCryptoException.Crypto_HALT_FAULT);
            }
            // On a 0 result, output holds the processed bytes copied back from the reply.
            ret = mService.aes_cbc(command, output);
        } catch (DeadObjectException e) {
            initService(0);
            return  aes_cbc(cipherMode, key, data, IV);
        } catch (RemoteException e) {
            Log.e(TAG, e.toString());
            ret = CtCryptoException.Crypto_HALT_FAULT;
        }
        if (ret!=CtCryptoException.OK) {
            throw new CtCryptoException(ret);
        }
        return output;
    }


}
