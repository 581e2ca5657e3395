/*
 * Process-wide logger: debug lines go under the caller's tag, and errors with their stack trace go
 * under its own tag.
 */
package com.fentetor.sdk.logging;

import android.util.Log;

public class AdLogger {
    private static final String TAG = "AdLogger";
    private static final AdLogger instance = new AdLogger();

    public static AdLogger getInstance() {
        return instance;
    }

    public void log(String tag, String message) {
        Log.d(tag, message);
    }

    public void error(Throwable t) {
        // String.valueOf turns a null message into "null", so Log.e always gets text.
        Log.e(TAG, String.valueOf(t.getMessage()), t);
    }
}
