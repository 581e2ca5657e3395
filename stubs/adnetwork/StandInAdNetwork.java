package adnetwork;

import com.fentetor.sdk.core.AdCallback;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdProviderFactory;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.AdTask;
import com.fentetor.sdk.core.EMAdError;
import com.shared.runtime.util.UiHandler;

import java.util.HashMap;

/**
 * Stands in for an ad network's SDK, the adapter an app registers with {@code AdManager}.
 * A unit fills at the price its caller set with {@link #setPrice}; a unit with no price answers no fill.
 * Its tasks answer on the main thread through the {@link AdCallback} they were created with.
 */
public class StandInAdNetwork implements AdProviderFactory {
    public static final int NO_FILL = 3;

    private final int source;
    private final HashMap<String, Double> prices = new HashMap<>();

    /**
     * @param source the demand source its fills report
     */
    public StandInAdNetwork(int source) {
        this.source = source;
    }

    public void setPrice(String unitId, double price) {
        prices.put(unitId, price);
    }

    @Override
    public AdTask createTask(AdInfo info, AdCallback callback, long timeoutMillis) {
        return new Task(info, callback);
    }

    private class Task implements AdTask {
        private final AdInfo info;
        private AdCallback callback;
        private AdResult result;

        Task(AdInfo info, AdCallback callback) {
            this.info = info;
            this.callback = callback;
        }

        @Override
        public void load() {
            UiHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        return;
                    }
                    Double price = prices.get(info.getUnitId());
                    if (price == null) {
                        callback.onLoadFailed(new EMAdError(NO_FILL, "no fill"));
                        return;
                    }
                    result = new AdResult();
                    result.price = price;
                    result.value = price;
                    result.source = source;
                    callback.onAdLoaded(result);
                }
            });
        }

        @Override
        public void show(final AdContext context) {
            final AdResult shown = result;
            result = null;
            UiHandler.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        return;
                    }
                    callback.onRewardShown(shown, context);
                    callback.onAdDismissed(context);
                }
            });
        }

        @Override
        public boolean isValid() {
            return result != null;
        }

        @Override
        public void destroy() {
            callback = null;
            result = null;
        }

        @Override
        public AdInfo getAdInfo() {
            return info;
        }
    }
}
