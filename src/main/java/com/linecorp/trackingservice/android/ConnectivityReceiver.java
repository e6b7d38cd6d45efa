/*
 * Turns each connectivity broadcast into a callback on a ConnectionObserver supplied at
 * construction. Each broadcast queries the currently active network; a connected network calls
 * onConnect and anything else calls onDisconnect. The callback fires on every broadcast received,
 * even when the state has not changed.
 */
package com.linecorp.trackingservice.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.linecorp.trackingservice.android.util.Log;

public class ConnectivityReceiver extends BroadcastReceiver {

    private static final String TAG = "TrackingService." + ConnectivityReceiver.class.getSimpleName();

    private final ConnectionObserver observer;


    /**
     * Rejects a null observer up front, so onReceive can call it without checks.
     */
    public ConnectivityReceiver(ConnectionObserver observer) throws Exception {

        if (observer == null) {
            throw new NullPointerException("observer");
        }

        this.observer = observer;
    }


    @Override
    public void onReceive(Context context, Intent intent) {

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // A null result means there is no active network, which is handled the same as a
        // disconnected one.
        NetworkInfo networkInfo = cm.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {
            Log.d(TAG, "onConnect : " + networkInfo.getTypeName());
            observer.onConnect();
        } else {
            observer.onDisconnect();
        }

    }

    /**
     * connectivity observable 을 구현하기 위한 인터페이스.<br/>
     */
    static public interface ConnectionObserver {

        /**
         * 네트워크에 연결되었을 때 호출.
         */
        void onConnect();

        /**
         * 네트워크의 연결이 끊겼을 때 호출.
         */
        void onDisconnect();

    }

}
