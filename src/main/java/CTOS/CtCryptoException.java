/*
 * Carries a numeric result code from the crypto wrapper or the service and maps it to a fixed
 * message. Codes it does not recognise, including any non-zero service status, are logged and get
 * a generic message.
 */
package CTOS;

import android.util.Log;

public class CtCryptoException extends Exception {

    public static final int OK                              = 0;
    public static final int Crypto_INVALID_PARA             = 0x801;
    public static final int Crypto_HALT_FAULT               = 0x802;

    private int errorCode;
    private String message;

    private static final String TAG = "CtCryptoException";


    public CtCryptoException(final  int ret ) {
        errorCode = ret;
        switch (ret) {
            case Crypto_INVALID_PARA:         message = "Crypto INVALID PARA";break;
            case Crypto_HALT_FAULT:           message = "Crypto HALT FAULT";break;
            default:
                Log.e(TAG, String.format("ret = %d",ret));message = "Crypto Exception Default";break;
        }

    }
    public void showStatus()
    {
        Log.e(TAG,message);
    }
    public int getError()
    {
        return  errorCode;
    }
    /**
     * Needed because the superclass is built without a message; returns the text chosen from the
     * code.
     */
    @Override
    public String getMessage()
    {
        return message;
    }

}
