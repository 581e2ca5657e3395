/*
 * Manages loading and showing of interstitial ads. After initialize stores the config and ad
 * lists, loading goes through AdScheduler along three paths tagged 0, 1 and 2. Tag 0 preloads by
 * price from sortedAds, tag 1 loads allAds ordered by eCPM, and tag 2 loads rotationAds in a
 * wrapping cycle. onLoadResult handles results under category 0, 1 and 2, the same numbers passed
 * last to those scheduler calls. There, successful entries join activeRequests and the state field
 * decides which path loads next. requestAd shows a ready entry unless the show interval has not
 * passed, and onShown and onShowFailed remove the used entry and start loading again.
 */
package com.fentetor.sdk.interstitial;

import com.fentetor.sdk.core.EMAdError;
import com.fentetor.sdk.core.EMAdFormat;
import com.fentetor.sdk.core.TaskQueue;
import com.fentetor.sdk.core.AdManager;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.PriceTracker;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdCallbacks;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.logging.AdLogger;
import com.fentetor.sdk.record.EventRecorder;
import com.fentetor.sdk.scheduler.AdScheduler;
import com.shared.runtime.util.TextLookup;
import com.shared.runtime.util.UiHandler;
import com.shared.runtime.util.text.StringLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class InterstitialAdController extends AdLoader implements Runnable {
    /**
     * One entry per AdInfo, created lazily by getOrCreateEntry and looked up by the AdInfo's
     * equals and hashCode.
     */
    private HashMap<AdInfo, AdObserver> adCache;
    /**
     * Holds entries that loaded successfully, removed again when shown or when showing fails;
     * getTopPrice and requestAd read it from the highest index down.
     */
    private TaskQueue activeRequests;
    /**
     * Sorted by ascending price in initialize; findIndexForPrice, selectAdsBelowPrice and
     * collectCandidates all rely on that order.
     */
    private ArrayList<AdInfo> sortedAds;
    /**
     * Shuffled once in initialize, so the stable eCPM sort in dispatchSortedAds leaves ads with
     * equal eCPM in random order.
     */
    private ArrayList<AdInfo> allAds;
    private ArrayList<AdInfo> rotationAds;
    /**
     * -1 before initialize; 0 blocks preloadAds and dispatchSortedAds; 1 makes dispatchSortedAds
     * load one at a time; 2 makes preloadAds use the sequential path; 4 is set when price
     * preloading starts.
     */
    private int state;
    private boolean initialized;
    /**
     * Position in rotationAds of the last rotation ad that loaded; dispatchRotation starts the
     * next cycle just after it.
     */
    private int currentIndex;
    private PriceTracker priceTracker;
    /**
     * Stays 0 until the first show, so the interval check in requestAd passes before any ad has
     * been shown.
     */
    private long lastShowTime;
    /**
     * Last ad loaded successfully under category 0; it anchors the index searches in sortedAds.
     */
    private AdInfo lastAd;
    /**
     * Starts at 0 and is set by positive category 1 prices and by mode-1 shows;
     * selectAdsBelowPrice never starts below this price's index.
     */
    private double floorPrice;
    /**
     * Highest price shown outside rotation, reported to AdManager each time it rises.
     */
    private double maxBid;
    private AdConfig config;

    public InterstitialAdController() {
        // -1 marks "not initialized", so dispatchRotation, dispatchSortedAds and preloadAds do
        // nothing until initialize runs.
        state = -1;
    }

    @Override
    public double getTopPrice() {
        // Only the entry at the highest index counts, priced as the larger of its loaded price and
        // configured price; an empty queue or missing result gives 0.
        if (activeRequests != null && activeRequests.size() > 0) {
            AdObserver topEntry = activeRequests.get(activeRequests.size() - 1);
            AdResult result = topEntry.getLoadedAd();
            if (result != null) {
                return Math.max(result.price, topEntry.getAdInfo().getPrice());
            }
        }
        return 0;
    }

    @Override
    public synchronized void requestAd(AdContext ctx) {
        if (activeRequests != null && activeRequests.size() > 0) {
            // Within the interval the request fails with 50015; e.g. with a 30 s interval, a show
            // 20 000 ms ago blocks and one 31 000 ms ago does not.
            long elapsed = System.currentTimeMillis() - lastShowTime;
            if (elapsed <= config.getIntervalSeconds() * 1000L) {
                AdCallbacks.dispatch(4, ctx, new EMAdError(50015, StringLookup.decode("")));
                try {
                    EventRecorder.getInstance().record(4, 2, ctx.placement.scene, "", getFormatType(), ctx.format.getType(), 0, 0, "", 0, 0, 0, 0, 0, 0, TextLookup.decode(""), 50015, 0);
                } catch (Throwable t) {
                    AdLogger.getInstance().error(t);
                }
                return;
            }
            // Walks from the end, so the most recently added ready entry is shown.
            for (int i = activeRequests.size() - 1; i >= 0; i--) {
                InterstitialAdEntry entry = (InterstitialAdEntry) activeRequests.get(i);
                if (entry.isReady()) {
                    entry.show(ctx);
                    return;
                }
            }
        }
        // Reached when the queue is empty or nothing in it is ready.
        try {
            EventRecorder.getInstance().record(4, 2, ctx.placement.scene, "", getFormatType(), ctx.format.getType(), 0, 0, "", 0, 0, 0, 0, 0, 0, StringLookup.decode(""), 50014, 0);
        } catch (Throwable t) {
            AdLogger.getInstance().error(t);
        }
        AdCallbacks.dispatch(4, ctx, new EMAdError(50014, TextLookup.decode("")));
    }

    @Override
    public synchronized void onLoadResult(boolean success, AdObserver observer, int code, int status, int category) {
        // Results arriving before initialize are dropped, since the queue, tracker and config are
        // not set yet.
        if (config == null) {
            return;
        }

        // Statuses 4 and 5 only add a log line and an event; they do not change the handling
        // below.
        if (status == 4) {
            AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode("") + code + StringLookup.decode(""));
            try {
                EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, 0, "", 0, 0, 0, 0, 0, 0, TextLookup.decode(""), code, 0);
            } catch (Throwable t) {
                AdLogger.getInstance().error(t);
            }
        } else if (status == 5) {
            AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode("") + code + StringLookup.decode(""));
            try {
                EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, 0, "", 0, 0, 0, 0, 0, 0, TextLookup.decode(""), code, 0);
            } catch (Throwable t) {
                AdLogger.getInstance().error(t);
            }
        }

        try {
            if (success) {
                AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode("") + code + StringLookup.decode("") + observer.getAdInfo());
                EventRecorder.getInstance().record(4, 2, "", "", observer.getFormat(), 0, 0, observer.getAdInfo().getPlatform(), observer.getAdInfo().getUnitId(), observer.getAdInfo().getPriority(), 0, observer.getAdInfo().getLoadMode(), observer.getAdInfo().getPrice(), 0, 0, TextLookup.decode(""), code, 0);
            } else {
                AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode("") + code + StringLookup.decode(""));
                EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, 0, "", 0, 0, 0, 0, 0, 0, TextLookup.decode(""), code, 0);
            }
        } catch (Throwable t) {
            AdLogger.getInstance().error(t);
        }

        // Any category other than 0, 1 or 2 goes straight to dispatchRotation.
        switch (category) {
            case 0:
                // Code 1 moves to state 4, which keeps preloadAds on its batch path.
                if (code == 1) {
                    state = 4;
                    AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode(""));
                    try {
                        EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, 0, "", 0, 0, 0, 0, 0, 0, StringLookup.decode(""), 0, 0);
                    } catch (Throwable t) {
                        AdLogger.getInstance().error(t);
                    }
                }
                if (success) {
                    addEntry(observer);
                    lastAd = observer.getAdInfo();
                    priceTracker.update(observer.getLoadedAd().price);
                    // If the ad came from AdManager's own source, or the queue is not marked
                    // preferred, no eCPM dispatch follows; otherwise dispatchSortedAds runs as
                    // well, and dispatchRotation follows in both cases.
                    if (observer.getLoadedAd().source == AdManager.getSource() || !activeRequests.isPreferred()) {
                        break;
                    } else {
                        dispatchSortedAds();
                    }
                } else {
                    // A failure before any preload success falls back to state 1, so
                    // dispatchSortedAds loads allAds one at a time.
                    if (lastAd == null) {
                        state = 1;
                    }
                    dispatchSortedAds();
                }
                break;
            case 1:
                if (success) {
                    addEntry(observer);
                    double topPrice = observer.getLoadedAd().price;
                    priceTracker.update(topPrice);
                    // Only a positive price replaces floorPrice, so a zero-price result keeps the
                    // earlier floor.
                    if (topPrice > 0) {
                        floorPrice = topPrice;
                    }
                    // Code 0 moves to state 2, switching preloadAds to loadSequentialWithFallback;
                    // preloading starts here only for a positive price.
                    if (code == 0) {
                        state = 2;
                        AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode(""));
                        try {
                            EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, observer.getAdInfo().getPlatform(), observer.getAdInfo().getUnitId(), observer.getAdInfo().getPriority(), 0, observer.getAdInfo().getLoadMode(), observer.getAdInfo().getPrice(), 0, 0, TextLookup.decode(""), 0, 0);
                        } catch (Throwable t) {
                            AdLogger.getInstance().error(t);
                        }
                        if (topPrice > 0) {
                            preloadAds(priceTracker.getFloorPrice());
                        }
                    }
                } else {
                    // State 0 stops preloadAds and dispatchSortedAds until another result changes
                    // it; rotation loading is not affected.
                    state = 0;
                    AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode(""));
                    try {
                        EventRecorder.getInstance().record(4, 2, "", "", getFormatType(), 0, 0, 0, "", 0, 0, 0, 0, 0, 0, StringLookup.decode(""), 0, 0);
                    } catch (Throwable t) {
                        AdLogger.getInstance().error(t);
                    }
                }
                break;
            case 2:
                if (success) {
                    // Storing the loaded ad's position makes the next rotation begin after it; if
                    // indexOf gives -1, dispatchRotation loads the whole list from index 0.
                    currentIndex = rotationAds.indexOf(observer.getAdInfo());
                    addEntry(observer);
                }
                // Returning skips the dispatchRotation call below, so a rotation result does not
                // start another rotation here.
                return;
        }
        dispatchRotation();
    }

    @Override
    public synchronized void onShown(AdObserver observer) {
        // Set before the null check so the requestAd interval counts from every show.
        lastShowTime = System.currentTimeMillis();
        if (activeRequests == null) {
            return;
        }
        removeEntry(observer);
        if (observer.getAdInfo() == null) {
            return;
        }
        // The larger of the shown result price and the configured price feeds the price fields
        // below.
        double price = Double.max(observer.getShowResult().price, observer.getAdInfo().getPrice());

        // Rotation shows (load mode 2) leave maxBid, priceTracker and floorPrice untouched.
        if (observer.getAdInfo().getLoadMode() != 2) {
            if (price > maxBid) {
                maxBid = price;
                AdManager.getInstance().updateMaxPrice(maxBid, this.getFormatType());
            }
            this.priceTracker.update(price);

            if (observer.getAdInfo().getLoadMode() == 1) {
                this.floorPrice = price;
            }
        }

        // Only ready mode-0 entries are considered.
        AdObserver readyEntry = findReadyAd(0);

        // Check if we have an existing ready ad
        if (readyEntry == null) {
            // No ready ad exists
            if (sortedAds != null && sortedAds.size() > 0) {
                // If sorted ads exist, start preloading with current price
                this.preloadAds(this.priceTracker.getFloorPrice());
            } else {
                // No sorted ads, dispatch all ads
                this.dispatchSortedAds();
            }
        } else {
            // Ready ad exists
            if (readyEntry.getLoadedAd().source != AdManager.getSource() &&
                    observer.getShowResult().source == AdManager.getSource() &&
                    observer.getAdInfo().getLoadMode() == 1) {

                // Compare against the ready ad's price
                if (price >= Double.max(readyEntry.getLoadedAd().price, readyEntry.getAdInfo().getPrice())) {
                    // E.g. a mode-1 show at 3.0 from AdManager's source against a ready entry from
                    // another source worth max(2.5, 2.0) = 2.5 sets the flag, which onLoadResult
                    // category 0 reads.
                    this.activeRequests.setPreferred(true);
                    this.dispatchSortedAds();
                } else {
                    this.activeRequests.setPreferred(false);
                }
            }
        }

        // Check if we need to dispatch rotation ads
        this.dispatchRotation();
    }

    private synchronized void preloadAds(double topPrice) {
        // Does nothing before initialize or after state 0.
        if (this.state == 0 || this.state == -1) {
            return;
        }

        // Skipped when the scheduler refuses or a mode-0 entry is already ready.
        if (!AdScheduler.canLoad(false, this) || this.hasActiveOfType(0)) {
            return;
        }

        // Outside state 2, one batch holds the lower-priced ads up to the current index followed
        // by higher candidates. In state 2, the higher candidates go first and the lower ones are
        // passed as the second list.
        if (this.state != 2) {
            ArrayList<AdInfo> priceLessAds = this.selectAdsBelowPrice(topPrice);
            priceLessAds.addAll(this.collectCandidates(false, topPrice));

            AdScheduler.getInstance().loadBatch(this, priceLessAds, true, 0);
        } else {
            ArrayList<AdInfo> priceLessAds = collectCandidates(true, topPrice);
            ArrayList<AdInfo> additionalAds = selectAdsBelowPrice(topPrice);

            AdScheduler.getInstance().loadSequentialWithFallback(this, priceLessAds, additionalAds, 0);
        }
    }

    @Override
    public synchronized void initialize(AdConfig config, ArrayList<AdInfo> sortedAds, ArrayList<AdInfo> allAds, ArrayList<AdInfo> rotationAds, double floorPrice) {
        // Later calls are ignored, so config and lists cannot be replaced.
        if (initialized) {
            return;
        }
        
        initialized = true;

        this.config = config;
        this.sortedAds = sortedAds;
        this.allAds = allAds;
        this.rotationAds = rotationAds;
        
        adCache = new HashMap<>();
        activeRequests = new TaskQueue();
        priceTracker = new PriceTracker();
        
        if (this.allAds != null && this.allAds.size() > 0 && this.sortedAds != null) {
            
            // Sorts the caller's list in place, since the field holds that same reference.
            Collections.sort(this.sortedAds, new PriceAscComparator(this));
            
            Collections.shuffle(this.allAds);
            
            // A positive floorPrice argument only seeds this first preload; it is not stored in
            // the floorPrice field.
            if (floorPrice > 0 && this.sortedAds.size() > 0) {
                
                state = 4;
                
                preloadAds(floorPrice);
            } else {
                
                state = 1;
                
                dispatchSortedAds();
            }
        } else {
            
            // Without allAds or sortedAds, only rotation can still load.
            state = 0;
        }
        
        if (this.rotationAds != null && this.rotationAds.size() > 0) {
            
            // Starting at the last index makes the first dispatchRotation load the whole list in
            // its given order.
            currentIndex = this.rotationAds.size() - 1;
            
            dispatchRotation();
        }
    }

    @Override
    public int getFormatType() {
        return EMAdFormat.INTERSTITIAL.getType();
    }

    private synchronized void dispatchRotation() {
        if (state == -1) {
            return;
        }
        if (!AdScheduler.canLoad(true, this)) {
            return;
        }
        // A ready rotation entry blocks another rotation load.
        if (hasActiveOfType(2)) {
            return;
        }
        if (!config.isRotationEnabled()) {
            return;
        }
        if (rotationAds == null || rotationAds.size() <= 0) {
            return;
        }
        // The order starts just after currentIndex and wraps around; e.g. size 4 and currentIndex
        // 1 give indices 2, 3, 0, 1.
        ArrayList tasks = new ArrayList(rotationAds.size());
        
        if (currentIndex == rotationAds.size() - 1 || rotationAds.size() == 1) {
            tasks.addAll(rotationAds);
        } else {
            
            tasks.addAll(rotationAds.subList(currentIndex + 1, rotationAds.size()));
            tasks.addAll(rotationAds.subList(0, currentIndex + 1));
        }
        
        AdScheduler.getInstance().loadRotation(this, tasks, 2);
    }

    private synchronized void dispatchSortedAds() {
        if (state == 0 || state == -1) {
            return;
        }
        if (!AdScheduler.canLoad(false, this)) {
            return;
        }
        // A ready mode-1 entry blocks another eCPM dispatch.
        if (hasActiveOfType(1)) {
            return;
        }

        ArrayList<AdInfo> tasks = new ArrayList(allAds.size());
        tasks.addAll(allAds);
        // Sorts a copy, so allAds keeps its shuffled order for the next dispatch.
        Collections.sort(tasks, new EcpmDescComparator(this));
        
        // State 1 loads one at a time; every other state loads in a batch.
        if (state == 1) {
            AdScheduler.getInstance().loadSequential(this, tasks, 1);
        } else {
            AdScheduler.getInstance().loadBatch(this, tasks, false, 1);
        }
    }

    @Override
    public synchronized void onShowFailed(AdObserver observer) {
        if (activeRequests == null) {
            return;
        }
        removeEntry(observer);
        // When a mode-0 entry is still ready or sortedAds is empty, the eCPM path runs instead.
        if (findReadyAd(0) == null && sortedAds != null && sortedAds.size() > 0) {
            preloadAds(priceTracker.getFloorPrice());
        } else {
            dispatchSortedAds();
        }
        dispatchRotation();
    }

    private ArrayList<AdInfo> selectAdsBelowPrice(double price) {
        ArrayList<AdInfo> tasks = new ArrayList();
        // Worked case with prices [1, 2, 3, 5, 8], no lastAd, price 4 and floorPrice 0: the index
        // is 2, and with a lower count of 1 the start is max(1, -1) = 1, giving prices 2 and 3.
        int lastIndex = lastAd != null ? sortedAds.indexOf(lastAd) : -1;
        int currentIndex = lastIndex >= 0 ? lastIndex : findIndexForPrice(price);
        if (currentIndex >= 0) {
            int steps = config.getLowerCount(sortedAds.get(currentIndex).getPrice());
            // A negative count returns an empty list.
            if (steps >= 0) {
                int start = Math.max(Math.max(0, currentIndex - steps), findIndexForPrice(floorPrice));
                // The range includes the ad at the current index itself.
                if (++currentIndex > start) {
                    while (start < currentIndex) {
                        tasks.add(sortedAds.get(start));
                        start++;
                    }
                }
            }
        }
        return tasks;
    }

    @Override
    public void run() {
        
        // Posted by isAdReady and restarts the same loading as onShowFailed.
        if (this.sortedAds != null && this.sortedAds.size() > 0) {
            
            this.preloadAds(this.priceTracker.getFloorPrice());
        } else {
            
            this.dispatchSortedAds();
        }
        
        this.dispatchRotation();
    }

    private ArrayList<AdInfo> collectCandidates(boolean oneByOne, double price) {
        ArrayList<AdInfo> tasks = new ArrayList();
        AdInfo topAd = null;
        
        // Worked case with prices [1, 2, 3, 5, 8], lastAd at index 1 and price 4: minIndex, the
        // larger index, is 2. The ad priced 3 is added, then a count of 2 adds prices 5 and 8.
        int lastIndex = this.lastAd != null ? sortedAds.indexOf(this.lastAd) : -1;
        
        int priceIndex = this.findIndexForPrice(price);
        
        int minIndex = Math.max(lastIndex, priceIndex);
        if (minIndex >= 0) {
            topAd = this.sortedAds.get(minIndex);
        }
        
        // topAd is added only when lastAd was found and the price index lies above it.
        if ((lastIndex > -1) && (priceIndex > lastIndex)) {
            tasks.add(topAd);
        }
        
        int startIndex = minIndex + 1;
        if (startIndex < this.sortedAds.size()) {
            // The count comes from config by topAd's price, or by 0.0 when neither index is valid.
            int count = oneByOne ? config.getSequentialCount(topAd != null ? topAd.getPrice() : 0.0) : config.getBatchCount(topAd != null ? topAd.getPrice() : 0.0);
            
            int endIndex = Math.min(this.sortedAds.size(), startIndex + count);
            if (endIndex > startIndex) {
                while (startIndex < endIndex) {
                    tasks.add(this.sortedAds.get(startIndex));
                    ++startIndex;
                }
            }
        }
        
        return tasks;
    }

    @Override
    public boolean isAdReady() {
        if (activeRequests != null) {
            Iterator<AdObserver> iterator = activeRequests.iterator();
            while (iterator.hasNext()) {
                AdObserver entry = iterator.next();
                if (entry.isReady()) {
                    return true;
                }
            }
            // When nothing is ready, this runnable is posted to the main handler with no delay so
            // loading restarts after this call returns.
            UiHandler.getMainHandler().postDelayed(this, 0L);
        }
        return false;
    }

    @Override
    public AdObserver getOrCreateEntry(AdInfo adInfo) {
        if (adCache == null || adInfo == null) {
            return null;
        }
            
        if (config == null) {
            return null;
        }
            
        AdObserver observer = adCache.get(adInfo);
        if (observer == null) {
            // The configured timeout is in seconds; the entry receives milliseconds.
            long timeout = config.getLoadTimeoutSeconds() * 1000L;
            try {
                observer = new InterstitialAdEntry(adInfo, this, timeout);
            } catch (Throwable t) {
                AdLogger.getInstance().error(t);
                // Nothing is cached on failure, so the next call tries to create the entry again.
                return null;
            }
            adCache.put(adInfo, observer);
        }
        return observer;
    }

    private AdObserver findReadyAd(int mode) {
        // Returns the first match in the queue's iteration order, or null.
        Iterator<AdObserver> iterator = activeRequests.iterator();
        while (iterator.hasNext()) {
            AdObserver entry = iterator.next();
            if (entry.getAdInfo().getLoadMode() == mode && entry.isReady()) {
                return entry;
            }
        }
        return null;
    }

    private int findIndexForPrice(double price) {
        // Returns the index of the last ad priced at or below the given price; for [1, 2, 3, 5,
        // 8], 4 gives 2, 0.5 gives -1 and 10 gives 4.
        for (int index = 0; index < sortedAds.size(); index++) {
            double adPrice = sortedAds.get(index).getPrice();
            if (price < adPrice) {
                return index - 1;
            }
        }
        return sortedAds.size() - 1;
    }

    /**
     * Does nothing; removed ads stay in adCache.
     */
    @Override
    public synchronized void onAdRemoved(AdInfo adInfo) {
        
    }

    private void removeEntry(AdObserver entry) {
        activeRequests.remove(entry);
    }

    private void addEntry(AdObserver entry) {
        activeRequests.add(entry);
    }

    @Override
    public AdConfig getConfig() {
        return config;
    }

    /**
     * Only ready entries of that load mode count.
     */
    private boolean hasActiveOfType(int type) {
        for (AdObserver entry : activeRequests) {
            if (entry.getAdInfo().getLoadMode() == type && entry.isReady()) {
                return true;
            }
        }
        return false;
    }
}
