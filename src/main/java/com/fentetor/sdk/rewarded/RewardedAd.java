/*
 * Wraps one platform ad task for a rewarded ad, built from the factory the ad manager returns for
 * the entry's platform. load starts the task, and results arrive through onAdLoaded or
 * onLoadFailed. These set the loading and ready flags, record an event and notify the waiting load
 * listener once. show hands a context to the task, and the show callbacks update readiness and
 * forward to the event listener and AdCallbacks. destroy releases the task, after which load and
 * show fail and getAdInfo returns null.
 */
package com.fentetor.sdk.rewarded;

import com.shared.runtime.util.TextLookup;
import com.fentetor.sdk.core.AdCallback;
import com.fentetor.sdk.core.AdCallbacks;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdListener;
import com.fentetor.sdk.core.AdManager;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.core.AdProviderFactory;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.AdTask;
import com.fentetor.sdk.core.EMAdError;
import com.fentetor.sdk.core.EMAdFormat;
import com.shared.runtime.util.text.StringLookup;
import com.fentetor.sdk.load.AdLoadListener;
import com.fentetor.sdk.logging.AdLogger;
import com.fentetor.sdk.record.EventRecorder;

/**
 * Implements both the load-side observer and the show-side callback, and passes itself to the task
 * so both kinds of event come back here.
 */
public class RewardedAd implements AdObserver, AdCallback {

    // ===== 核心任务链 =====
    private AdTask adTask;

    // ===== 外部回调 =====
    private AdLoadListener loadListener;
    private AdListener eventListener;

    // ===== 状态字段 =====
    private boolean loading;
    /**
     * ready becomes true only on an accepted load result. It is cleared by a load failure, a
     * reward, a show failure, expiry seen in isReady, or destroy.
     */
    private boolean ready;

    // ===== 数据缓存 =====
    private AdResult loadedAd;
    private AdResult showResult;

    // ===== 时间记录 =====
    private long loadStartTime;


    /**
     * 激励视频广告实例。
     *
     * <p>找不到对应平台的工厂或无法创建广告任务时抛出异常。</p>
     */
    public RewardedAd(AdInfo adInfo, AdListener eventListener, long timeout) throws Throwable {


        // 创建 adTask
        AdProviderFactory providerFactory = AdManager.getInstance().getFactory(adInfo.getPlatform());
        // Construction throws when either the factory or the task is missing, so an instance
        // always holds a task until destroy.
        if (providerFactory == null) {
            throw new Throwable(StringLookup.decode("") + adInfo.getPlatform());
        }

        AdTask adTask = providerFactory.createTask(adInfo, this, timeout);

        if (adTask == null) {
            throw new Throwable(TextLookup.decode("") + adInfo.getUnitId());
        }

        this.adTask = adTask;

        // 保存外部回调
        this.eventListener = eventListener;
    }

    // ===== 状态检查 =====

    /**
     * 是否已加载完成
     */
    @Override
    public boolean isReady() {
        if (!ready) return false;

        // 监测广告是否过期
        if (adTask != null) {
            // Expiry is checked lazily: an invalid task clears ready, which also lets a new load
            // be accepted.
            if (!adTask.isValid()) {
                // 已过期
                ready = false;
                return false;
            }
        } else {
            return false;
        }
        return true;
    }


    /**
    * 加载激励视频广告。
    *
    * <p>开始执行广告加载流程，最终以 {@link AdLoadListener#onLoaded(AdObserver)}（成功）或
    * {@link AdLoadListener#onFailed(AdObserver)}（失败）回调。</p>
    */
    @Override
    public synchronized void load(AdLoadListener listener) {
        if (adTask == null) {
            if (listener != null) {
                listener.onFailed(this);
            }
            return;
        }

        // 正在加载或已加载完成，直接回调失败
        if (loading || ready) {
            if (listener != null) {
                listener.onFailed(this);
            }
            return;
        }

        // loading and the listener must be set before adTask.load, so a result that arrives
        // synchronously is accepted and not dropped.
        loading = true;
        this.loadListener = listener;

        loadStartTime = System.currentTimeMillis();
        AdLogger.getInstance().log(TextLookup.decode(""),
                StringLookup.decode("") + getAdInfo());

        // 记录
        try {
            // The record is wrapped so a recorder failure cannot stop the load from starting.
            EventRecorder.getInstance().record(3, 1, "", "",
                    getFormat(), 0, 0, getAdInfo().getSlotId(), getAdInfo().getUnitId(), getAdInfo().getPlatform(), 0, getAdInfo().getPriority(), getAdInfo().getPrice(), 0, 0,
                    TextLookup.decode(""), 0, 0);
        } catch (Throwable e) {
            AdLogger.getInstance().error(e);
        }
        adTask.load();
    }

    /**
    * 展示激励视频广告。
    *
    * <p><b>前置条件</b>：需要先调用 {@link #load(AdLoadListener)} 并在加载成功后调用展示广告</p>
    * <ul>
    *   <li>奖励获得回调见 {@link #onRewardShown(AdResult, AdContext)}</li>
    *   <li>展示失败回调 {@link #onShowFailed(EMAdError, AdContext)}</li>
    * </ul>
     * @param adContext 请求的广告上下文
    */
    public synchronized void show(AdContext adContext) {
        if (adTask != null) {
            AdLogger.getInstance().log(StringLookup.decode(""),
                    TextLookup.decode("") + getAdInfo());
            adTask.show(adContext);
        } else {
            // 记录事件
            try {
                // Without a task, the failure is recorded with code 50012 and then sent through
                // the normal show-failure path, so the caller still gets a callback.
                EventRecorder.getInstance().record(4, 2,
                        adContext.placement.scene, "",
                        getFormat(), adContext.format.getType(), 0, 0, "",
                        0, 0, 0, 0, 0, 0,
                        StringLookup.decode(""),
                        50012, 0
                );
            } catch (Throwable e) {
                AdLogger.getInstance().error(e);
            }
            onShowFailed(new EMAdError(
                    50012, TextLookup.decode("")
            ), adContext);
        }
    }

    /**
    * 加载失败回调
    *
    * <p>上游请求方法 {@link #load(AdLoadListener)}</p>
    */
    @Override
    public void onLoadFailed(EMAdError e) {
        // A failure with no load pending, such as one arriving after destroy, only drops the
        // listener; it does not notify it or change state.
        if (!loading) {
            loadListener = null;
            return;
        }
        loading = false;
        ready = false;
        AdLogger.getInstance().log(TextLookup.decode(""),
                StringLookup.decode("") + getAdInfo());

        // 记录
        try {
            EventRecorder.getInstance().record(3, 1,
                    e.errorMessage, "",
                    getFormat(), 0, 0, getAdInfo().getSlotId(), getAdInfo().getUnitId(), getAdInfo().getPlatform(), 0, getAdInfo().getPriority(), getAdInfo().getPrice(), 0, 0,
                    TextLookup.decode(""),
                    e.errorCode, 0);
        } catch (Throwable ex) {
            AdLogger.getInstance().error(ex);
        }

        if (loadListener != null) {
            loadListener.onFailed(this);
            // Clearing after notifying means the listener is called at most once per load.
            loadListener = null;
        }
    }


    /**
     * 加载成功回调
     * <p>上游请求方法 {@link #load(AdLoadListener)}</p>
     * @param adResult 广告返回结果
     */
    @Override
    public void onAdLoaded(AdResult adResult) {
        // The result is stored even when the callback is ignored, so getLoadedAd can return it
        // while ready stays false.
        this.loadedAd = adResult;

        if (!loading) {
            loadListener = null;
            return;
        }
        loading = false;
        ready = true;
        AdLogger.getInstance().log(StringLookup.decode(""),
                TextLookup.decode("") + getAdInfo());

        // 记录
        try {
            // The last numeric field is the load time rounded up to whole seconds: a start 1200 ms
            // earlier gives ceil(1.2) = 2.
            EventRecorder.getInstance().record(3, 1,
                    "", "",
                    getFormat(), 0, 0, getAdInfo().getSlotId(), getAdInfo().getUnitId(), getAdInfo().getPlatform(), 0, getAdInfo().getPriority(), getAdInfo().getPrice(), 0, 0,
                    StringLookup.decode(""),
                    (int)Math.ceil((System.currentTimeMillis() - loadStartTime) / 1000.0f), 0);
        } catch (Throwable e) {
            AdLogger.getInstance().error(e);
        }

        if (loadListener != null) {
            // A type 0 result's value is written as the entry's eCPM before the listener is told,
            // but only when a listener is waiting.
            if (this.loadedAd != null && this.loadedAd.type == 0) {
                this.getAdInfo().setEcpm(this.loadedAd.value);
            }

            loadListener.onLoaded(this);
            loadListener = null;
        }
        // The manager hears of a rewarded load even when no listener was waiting.
        AdManager.getInstance().onAdLoaded(EMAdFormat.REWARDED);
    }

    // ===== AdCallback 实现 =====

    /**
     * 奖励获得回调
     */
    @Override
    public void onRewardShown(AdResult adResult, AdContext adContext) {
        this.showResult = adResult;
        // A reward consumes the ad: isReady reports false until another load succeeds.
        ready = false;
        AdManager.getInstance().onAdShown();

        if (eventListener != null) {
            // Only a type 1 result updates eCPM here, in contrast to the type 0 check on load.
            if (this.showResult != null && this.showResult.type == 1) {
                this.getAdInfo().setEcpm(this.showResult.value);
            }
            eventListener.onShown(this);
        }

        AdCallbacks.dispatch(3, adContext, null);
    }

    /**
     * Each show event is forwarded to AdCallbacks with its own code and the context it came with.
     */
    @Override
    public void onAdClicked(AdContext adContext) {
        AdCallbacks.dispatch(6, adContext, null);
    }

    @Override
    public void onAdDismissed(AdContext adContext) {
        AdCallbacks.dispatch(5, adContext, null);
    }

    @Override
    public void onAdCompleted(AdContext adContext) {
        AdCallbacks.dispatch(7, adContext, null);
    }

    @Override
    public void onShowFailed(EMAdError errorInfo, AdContext adContext) {
        // A failed show also clears ready, so the same ad is not reported as loaded again.
        ready = false;
        if (eventListener != null) {
            eventListener.onShowFailed(this);
        }
        AdCallbacks.dispatch(4, adContext, errorInfo);
    }

    // ===== 资源管理 =====

    /**
     * 销毁广告资源。
     *
     * <p>销毁内容：
     * <ul>
     *   <li>广告事件监听器</li>
     *   <li>广告资源缓存</li>
     *   <li>内部回调引用</li>
     * </ul>
     */
    @Override
    public synchronized void destroy() {
        if (this.adTask != null) {
            this.adTask.destroy();
            this.adTask = null;
        }
        // A pending load is failed before its listener is cleared, so a waiting caller still
        // receives an answer.
        if (this.loadListener != null && loading) {
            this.loadListener.onFailed(this);
        }

        this.loadedAd = null;
        this.showResult = null;
        this.loadListener = null;
        this.loading = false;
        this.ready = false;
        this.loadStartTime = 0;

        this.eventListener = null;
    }

    // ===== 数据访问 =====

    /**
     * 获取已加载完成的广告数据。
     */
    @Override
    public AdResult getLoadedAd() { return loadedAd; }
    /**
     * 获取广告展示结果（展示完成后可用）。
     */
    @Override
    public AdResult getShowResult() { return showResult; }
    /**
     * 获取广告信息对象。
     */
    @Override
    public AdInfo getAdInfo() {
        // Entry data lives on the task, so this returns null after destroy; result callbacks
        // arriving then return early because loading is false.
        if (this.adTask != null) {
            return this.adTask.getAdInfo();
        }
        return null;
    }

    @Override
    public int getFormat() {
        return EMAdFormat.REWARDED.getType();
    }
}
