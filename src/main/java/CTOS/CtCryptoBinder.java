/*
 * Finds a system service binder by name through ServiceManager, reached by reflection, optionally
 * retrying once a second. The last binder found is kept for getBinder.
 */
package CTOS;

import android.os.IBinder;
import android.util.Log;

import java.lang.reflect.Method;

/**
 * 獲取binder服務
 *
 */
public class CtCryptoBinder {

    private final String TAG = "CtBinder";
    private final String Version = "0.0.1";

    private IBinder binder = null;

    public CtCryptoBinder()
    {
        Log.i(TAG, "VR_"+Version);
    }

    public IBinder getBinder()
    {
        return binder;
    }

    /**
     * Tries once per second up to timeout_delay_s times, then always makes one last attempt; for
     * example, 3 gives at most 4 lookups over about 3 s. An interrupt restores the interrupt flag
     * and skips straight to the final attempt.
     */
    public int getAPIService(final String nameService, final  int timeout_delay_s) {
        for(int i=0;i<timeout_delay_s;i++){
            if(0 == getAPIService(nameService)){
                return 0;
            }
            try {
                Thread.sleep(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return getAPIService(nameService);
    }

    //get binder by ServiceManager class
    private int  getAPIService(String serverName)
    {

        try {
            // ServiceManager is not part of the public SDK, hence reflection; any failure here is
            // only logged, and the null check below decides the result.
            Class<?> serviceManagerClass = Class.forName("android.os.ServiceManager");
            Method getServiceMethod = serviceManagerClass
                    .getMethod("getService", String.class);
            binder = (IBinder) getServiceMethod.invoke(null, serverName);
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
        if (binder != null) {
            Log.d(TAG, "Find binder " + serverName);
            return 0;
        } else {
            Log.d(TAG, "Service is null " + serverName);
            return -1;
        }
    }
}
