/*
 * A single shared instance joins all eighteen values with commas, in parameter order, and hands
 * the line to AdLogger under this class's tag. String fields are not escaped, so a comma inside
 * scene, extra, unitId or message shows up as one more separator.
 */
package com.fentetor.sdk.record;

import com.fentetor.sdk.logging.AdLogger;

/**
 * Writes each event the loaders and ads record as one line.
 */
public class EventRecorder {
    private static final String TAG = "EventRecorder";
    private static final EventRecorder instance = new EventRecorder();

    public static EventRecorder getInstance() {
        return instance;
    }

    public void record(int event, int action, String scene, String extra, int format, int requestFormat,
                       int arg7, int slotId, String unitId, int platform, int arg11, int priority,
                       double price, double value, int arg15, String message, int code, int arg18) {
        AdLogger.getInstance().log(TAG, event + "," + action + "," + scene + "," + extra + "," + format + ","
                + requestFormat + "," + arg7 + "," + slotId + "," + unitId + "," + platform + "," + arg11 + ","
                + priority + "," + price + "," + value + "," + arg15 + "," + message + "," + code + "," + arg18);
    }
}
