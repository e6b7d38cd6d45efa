// Stand-in for Google Play services base (com.google.android.gms.common.api.GoogleApiClient). There is no Play
// services app to bind to: connect() succeeds, reporting onConnected on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public interface OnConnectionFailedListener {
        void onConnectionFailed(ConnectionResult result);
    }

    public static final class Builder {
        private final Context fContext;
        private final List<Api> fApis = new ArrayList<Api>();
        private final List<ConnectionCallbacks> fCallbacks = new ArrayList<ConnectionCallbacks>();
        private final List<OnConnectionFailedListener> fFailedListeners = new ArrayList<OnConnectionFailedListener>();

        public Builder(Context context) {
            fContext = context;
        }

        public Builder addApi(Api api) {
            fApis.add(api);
            return this;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            fCallbacks.add(callbacks);
            return this;
        }

        /**
         * Kept only in the builder: build() passes no failure listener on to the client, so none
         * is ever called, whereas the library reports failed connections to them.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            fFailedListeners.add(listener);
            return this;
        }

        public GoogleApiClient build() {
            if (fApis.isEmpty()) {
                throw new IllegalStateException("must call addApi() to add at least one API");
            }
            return new GoogleApiClient(this);
        }
    }

    private final Handler fHandler = new Handler(Looper.getMainLooper());
    private final Context fContext;
    private final List<ConnectionCallbacks> fCallbacks;
    private boolean fConnecting;
    private boolean fConnected;

    GoogleApiClient(Builder builder) {
        fContext = builder.fContext;
        fCallbacks = new ArrayList<ConnectionCallbacks>(builder.fCallbacks);
    }

    public Context getContext() {
        return fContext;
    }

    /**
     * Connects on the main looper, then calls each ConnectionCallbacks.onConnected. A second call while connecting
     * or connected does nothing.
     */
    public void connect() {
        if (fConnecting || fConnected) {
            return;
        }
        fConnecting = true;
        // Always succeeds once the main looper runs this; the library connects to the Play
        // services app and can fail.
        fHandler.post(new Runnable() {
            @Override
            public void run() {
                fConnecting = false;
                fConnected = true;
                for (ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(fCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public boolean isConnected() {
        return fConnected;
    }
}
