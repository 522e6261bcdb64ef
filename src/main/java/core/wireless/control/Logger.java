package core.wireless.control;

import android.content.Context;

import io.reactivex.rxjava3.plugins.RxJavaPlugins;

import timber.log.Timber;

public class Logger {
    /**
     * A device answer that arrives after its request was cancelled (a timed-out connect, a closed
     * screen) has no subscriber left; it is logged instead of crashing the app.
     */
    public static void init(Context context) {
        // Without this handler, RxJava passes an undeliverable error to the thread's uncaught
        // exception handler, which ends the app.
        RxJavaPlugins.setErrorHandler(error -> Timber.w(error, "Undelivered device result"));
    }
}
