// Stand-in for the LINE SDK for Android (jp.line.android.sdk.login.LineLoginFuture), the maker's own SDK.
package jp.line.android.sdk.login;

import java.util.ArrayList;
import java.util.List;

/**
 * A login in progress. Its listeners are called once, when it ends; one added after that is called at once.
 */
public class LineLoginFuture {

    public enum ProgressOfLogin {
        STARTED, SUCCESS, FAILED, CANCELED
    }

    private final List<LineLoginFutureListener> fListeners = new ArrayList<LineLoginFutureListener>();
    private ProgressOfLogin fProgress = ProgressOfLogin.STARTED;
    private Throwable fCause;

    LineLoginFuture() {
    }

    public ProgressOfLogin getProgress() {
        return fProgress;
    }

    /**
     * Why the login failed, or null.
     */
    public Throwable getCause() {
        return fCause;
    }

    public void addFutureListener(LineLoginFutureListener listener) {
        if (fProgress == ProgressOfLogin.STARTED) {
            fListeners.add(listener);
        } else {
            listener.loginComplete(this);
        }
    }

    void complete(ProgressOfLogin progress, Throwable cause) {
        fProgress = progress;
        fCause = cause;
        for (LineLoginFutureListener listener : new ArrayList<LineLoginFutureListener>(fListeners)) {
            listener.loginComplete(this);
        }
        fListeners.clear();
    }
}
