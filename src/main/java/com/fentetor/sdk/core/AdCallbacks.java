/*
 * Posts each show event to the main looper and there calls the matching method of the request's
 * callback: 3 shown, 4 show failed, 5 dismissed, 6 clicked and 7 completed.
 */
package com.fentetor.sdk.core;

import com.shared.runtime.util.UiHandler;

/**
 * Tells the app, on the main thread, what became of its show request.
 */
public class AdCallbacks {
    public static void dispatch(final int event, final AdContext context, final EMAdError error) {
        UiHandler.getMainHandler().post(new Runnable() {
            @Override
            public void run() {
                // Any other event number posts a task that does nothing. The error is read only
                // for 4, and onRewardShown is always given a null result.
                switch (event) {
                    case 3:
                        context.callback.onRewardShown(null, context);
                        break;
                    case 4:
                        context.callback.onShowFailed(error, context);
                        break;
                    case 5:
                        context.callback.onAdDismissed(context);
                        break;
                    case 6:
                        context.callback.onAdClicked(context);
                        break;
                    case 7:
                        context.callback.onAdCompleted(context);
                        break;
                }
            }
        });
    }
}
