/*
 * Decides which rewarded ads to load and which loaded one to show, using a price-sorted waterfall,
 * a fallback pool and an optional rotation list, all handed to AdScheduler for loading. initialize
 * must run first: it moves state off -1, sorts the waterfall and starts the first requestLoad.
 * Load results arrive in onLoadResult, which fills loadedAds and the primary and secondary prices;
 * those prices and the PriceTracker floor then choose the next waterfall slice through
 * collectLoadableAds, collectHigherAds and pickUpperAds. Shows and show failures remove the ad and
 * start another load and rotation pass, while onAdRemoved records waterfall entries in recentAds
 * so pickUpperAds can avoid them. The callbacks, requestAd, requestLoad and scheduleRotation are
 * synchronized on the instance; initialize and getOrCreateEntry are not.
 */
package com.fentetor.sdk.rewarded;

import com.shared.runtime.util.UiHandler;
import com.shared.runtime.util.TextLookup;
import com.shared.runtime.util.text.StringLookup;
import com.fentetor.sdk.core.AdCallbacks;
import com.fentetor.sdk.core.AdConfig;
import com.fentetor.sdk.core.AdContext;
import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdManager;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.core.AdResult;
import com.fentetor.sdk.core.EMAdError;
import com.fentetor.sdk.core.EMAdFormat;
import com.fentetor.sdk.core.PriceTracker;
import com.fentetor.sdk.core.TaskQueue;
import com.fentetor.sdk.logging.AdLogger;
import com.fentetor.sdk.record.EventRecorder;
import com.fentetor.sdk.scheduler.AdScheduler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Implements Runnable so isAdReady can post the instance to the main handler; run then repeats the
 * same reload plus rotation step that the show callbacks use.
 */
public class RewardedWaterfall extends AdLoader implements Runnable {
    /**
     * Set once in initialize; getOrCreateEntry returns null while it is still null.
     */
    private AdConfig config;
    /**
     * Last positive load price of a load-mode-0 ad, or a positive show price of priceType 1 while
     * primaryPriceMissing is set; stays 0 until one of these arrives.
     */
    private double primaryPrice;
    /**
     * Loaded observers: added in onLoadResult, removed on show or show failure; requestAd and
     * getTopPrice treat its last entry as the first choice.
     */
    private TaskQueue loadedAds;
    /**
     * Highest show price seen for ads whose load mode is not 2; each rise is pushed to AdManager.
     */
    private double maxPrice;
    /**
     * AdInfo of the latest load-mode-0 ad accepted into loadedAds; its waterfall position anchors
     * collectLoadableAds and pickUpperAds.
     */
    private AdInfo lastPrimaryAd;
    private ArrayList<AdInfo> rotationAds;
    /**
     * True after a non-mode-0 load reported a price of 0 or less, which lets onShown take
     * secondaryPrice from the show result instead.
     */
    private boolean secondaryPriceMissing;
    /**
     * One observer per AdInfo, created lazily by getOrCreateEntry and kept for reuse.
     */
    private HashMap<AdInfo, AdObserver> adCache;
    /**
     * True while the last secondary price is above the last primary price.
     */
    private boolean secondaryAhead;
    private boolean primaryPriceMissing;
    /**
     * Guards initialize so it runs only once.
     */
    private boolean initialized;
    /**
     * Fed every accepted load price and every show price; its floor price is what the callbacks
     * pass to requestLoad.
     */
    private PriceTracker priceTracker;
    /**
     * Sorted in initialize with PriceAscComparator; the first-above scan in indexForPrice gives a
     * price position only when that order is ascending by price.
     */
    private ArrayList<AdInfo> waterfall;
    /**
     * Index in rotationAds of the last rotation ad that loaded; scheduleRotation starts its next
     * pass right after it.
     */
    private int rotationIndex;
    /**
     * Holds at most two waterfall entries, the latest removals, oldest at index 0.
     */
    private ArrayList<AdInfo> recentAds;
    /**
     * Second observer per AdInfo, handed out while the cached one sits in loadedAds.
     */
    private HashMap<AdInfo, AdObserver> spareAds;
    /**
     * Wall-clock millis of the latest onShown; 0 at start, so the first requestAd always clears
     * the interval check.
     */
    private long lastShowTime;
    /**
     * Shuffled once in initialize; getSortedPool sorts copies of it for the fallback list.
     */
    private ArrayList<AdInfo> pool;
    private double secondaryPrice;
    /**
     * -1 until initialize, then 1, or 0 when there is no pool or waterfall. onLoadResult moves 1
     * to 2 or 4 and 2 to 4 on success, and any state to 0 on a non-rotation failure; nothing moves
     * it off 0 afterwards. requestLoad needs it to be neither 0 nor -1, scheduleRotation only not
     * -1.
     */
    private int state = -1;

    /**
     * Chooses ads above the current position to try next: the anchor is the higher of the floor's
     * position and the loaded position, and config's upper mode for the anchor's price yields one
     * pick (mode 1), up to two picks (mode 2) or none (any other mode).
     */
    private ArrayList<AdInfo> pickUpperAds(double floorPrice) {
        ArrayList<AdInfo> ads = new ArrayList<>();
        int primaryIndex = -1;
        if (this.lastPrimaryAd != null) {
            primaryIndex = this.waterfall.indexOf(this.lastPrimaryAd);
        }

        // Loaded position is the higher of the last primary ad's index and the secondary price's
        // position, -1 when neither lies on the waterfall.
        int loadedIndex = Math.max(primaryIndex, this.indexForPrice(this.secondaryPrice));
        int floorIndex = this.indexForPrice(floorPrice);
        int topIndex = Math.max(loadedIndex, floorIndex);
        AdInfo top = null;
        if (topIndex >= 0) {
            top = this.waterfall.get(topIndex);
        }

        // The mode is looked up with price 0 when topIndex is -1, that is, when floor and loaded
        // prices are all below the whole waterfall.
        int mode = this.config.getUpperMode(top == null ? 0.0D : top.getPrice());
        AdInfo first;
        AdInfo second;
        AdInfo third;
        AdInfo picked;
        if (mode == 1) {
            // Floor above the loaded position: the anchor is the floor's entry. With a gap of 1
            // the candidates are one above, the anchor, two above; with a larger gap, one above,
            // the anchor, one below. topIndex-1 is at least 1 there, since loadedIndex is at least
            // 0 and the gap at least 2. Example: prices 1 to 5, secondaryPrice 2.5 (index 1),
            // floor 4.2 (index 3) give candidates priced 5, 4, 3.
            if (loadedIndex > -1 && floorIndex > loadedIndex) {
                if (floorIndex - loadedIndex == 1) {
                    first = null;
                    if (topIndex + 1 < this.waterfall.size()) {
                        first = this.waterfall.get(topIndex + 1);
                    }

                    second = null;
                    if (topIndex + 2 < this.waterfall.size()) {
                        second = this.waterfall.get(topIndex + 2);
                    }

                    picked = this.pickNextAd(0, first, top, second, null);
                    if (picked != null) {
                        ads.add(picked);
                    }
                } else {
                    first = topIndex + 1 < this.waterfall.size() ? this.waterfall.get(topIndex + 1) : null;
                    picked = this.pickNextAd(0, first, top, this.waterfall.get(topIndex - 1), null);
                    if (picked != null) {
                        ads.add(picked);
                    }
                }
            } else {
                // No loaded position, or floor not above it: only the three entries above the
                // anchor are candidates; with topIndex -1 these are the three cheapest.
                first = null;
                if (topIndex + 1 < this.waterfall.size()) {
                    first = this.waterfall.get(topIndex + 1);
                }

                second = null;
                if (topIndex + 2 < this.waterfall.size()) {
                    second = this.waterfall.get(topIndex + 2);
                }

                third = null;
                if (topIndex + 3 < this.waterfall.size()) {
                    third = this.waterfall.get(topIndex + 3);
                }

                picked = this.pickNextAd(0, first, second, third, null);
                if (picked != null) {
                    ads.add(picked);
                }
            }
        } else if (mode == 2) {
            if (loadedIndex > -1 && floorIndex > loadedIndex) {
                if (floorIndex - loadedIndex == 1) {
                    first = null;
                    if (topIndex + 1 < this.waterfall.size()) {
                        first = this.waterfall.get(topIndex + 1);
                    }

                    second = null;
                    if (topIndex + 2 < this.waterfall.size()) {
                        second = this.waterfall.get(topIndex + 2);
                    }

                    // Mode 2 first takes a candidate absent from recentAds, then a second one that
                    // may be the older recent entry, excluding the first pick.
                    picked = this.pickNextAd(-1, first, top, second, null);
                    if (picked != null) {
                        ads.add(picked);
                    }

                    AdInfo next = this.pickNextAd(0, first, top, second, picked);
                    if (next != null) {
                        ads.add(next);
                    }
                } else {
                    first = topIndex + 1 < this.waterfall.size() ? this.waterfall.get(topIndex + 1) : null;
                    picked = this.pickNextAd(-1, first, top, this.waterfall.get(topIndex - 1), null);
                    if (picked != null) {
                        ads.add(picked);
                    }

                    AdInfo next = this.pickNextAd(0, first, top, this.waterfall.get(topIndex - 1), picked);
                    if (next != null) {
                        ads.add(next);
                    }
                }
            } else {
                first = null;
                if (topIndex + 1 < this.waterfall.size()) {
                    first = this.waterfall.get(topIndex + 1);
                }

                second = null;
                if (topIndex + 2 < this.waterfall.size()) {
                    second = this.waterfall.get(topIndex + 2);
                }

                third = null;
                if (topIndex + 3 < this.waterfall.size()) {
                    third = this.waterfall.get(topIndex + 3);
                }

                picked = this.pickNextAd(-1, first, second, third, null);
                if (picked != null) {
                    ads.add(picked);
                }

                AdInfo next = this.pickNextAd(0, first, second, third, picked);
                if (next != null) {
                    ads.add(next);
                }
            }

            // Reversal puts the looser second pick ahead of the strict one in the load list; with
            // a single pick it changes nothing.
            Collections.reverse(ads);
        }

        return ads;
    }

    @Override
    public synchronized void onShowFailed(AdObserver ad) {
        // loadedAds is null only before initialize; afterwards the failed ad leaves the loaded set
        // and a reload at the tracker's floor plus a rotation pass refill it.
        if (this.loadedAds != null) {
            this.removeLoader(ad);
            this.requestLoad(this.priceTracker.getFloorPrice());
            this.scheduleRotation();
        }

    }

    @Override
    public int getFormatType() {
        return EMAdFormat.REWARDED.getType();
    }

    @Override
    public AdObserver getOrCreateEntry(AdInfo info) {
        // Returns null before initialize (no cache or config) or for a null info.
        if (this.adCache != null && info != null && this.config != null) {
            AdObserver ad = this.adCache.get(info);
            if (ad == null) {
                RewardedAd created;
                try {
                    // The load timeout is configured in seconds and passed in milliseconds, e.g.
                    // 30 becomes 30000.
                    created = new RewardedAd(info, this, this.config.getLoadTimeoutSeconds() * 1000L);
                } catch (Throwable e) {
                    AdLogger.getInstance().error(e);
                    // Construction errors are logged and turn into a null return with nothing
                    // cached, so the next call tries again.
                    return null;
                }

                this.adCache.put(info, created);
                return created;
            } else {
                // an ad already loaded for this slot gets a second instance
                if (this.loadedAds.contains(ad)) {
                    if (this.spareAds == null) {
                        this.spareAds = new HashMap<>();
                    }

                    // One spare per AdInfo is kept and reused on later calls.
                    ad = this.spareAds.get(info);
                    if (ad == null) {
                        try {
                            ad = new RewardedAd(info, this, this.config.getLoadTimeoutSeconds() * 1000L);
                        } catch (Throwable e) {
                            AdLogger.getInstance().error(e);
                            return null;
                        }
                    }

                    this.spareAds.put(info, ad);
                }

                return ad;
            }
        } else {
            return null;
        }
    }

    @Override
    public synchronized void onShown(AdObserver ad) {
        // The time is taken before the initialize check, so requestAd's interval counts from this
        // show in every case.
        this.lastShowTime = System.currentTimeMillis();
        if (this.loadedAds != null) {
            this.removeLoader(ad);
            // A shown ad without AdInfo is only removed: no price update and no reload follow.
            if (ad.getAdInfo() == null) {
                return;
            }

            // Price is the larger of the reported show price and the configured price, e.g. show
            // 1.2 and configured 1.5 give 1.5.
            double price = Double.max(ad.getShowResult().price, ad.getAdInfo().getPrice());
            this.priceTracker.update(price);
            // Load-mode-2 ads update only the tracker; other modes may fill a missing primary or
            // secondary price and may raise maxPrice.
            if (ad.getAdInfo().getLoadMode() != 2) {
                if (ad.getAdInfo().getLoadMode() == 1) {
                    // Fills only a price the load left unknown, and only from a positive show
                    // price of priceType 1; the missing flag stays set.
                    if (this.secondaryPriceMissing && ad.getShowResult().priceType == 1 && price > 0.0D) {
                        this.secondaryPrice = price;
                    }
                } else if (this.primaryPriceMissing && ad.getShowResult().priceType == 1 && price > 0.0D) {
                    this.primaryPrice = price;
                }

                if (price > this.maxPrice) {
                    this.maxPrice = price;
                    AdManager.getInstance().updateMaxPrice(this.maxPrice, this.getFormatType());
                }
            }

            // Recomputed here so requestLoad sees the new prices when choosing between the pool
            // and the waterfall.
            this.secondaryAhead = this.primaryPrice > 0.0D && this.secondaryPrice > this.primaryPrice;
            this.requestLoad(this.priceTracker.getFloorPrice());
            this.scheduleRotation();
        }

    }

    @Override
    public synchronized void onAdRemoved(AdInfo info) {
        // Only waterfall members are recorded, so pickNextAd's bounds of -1 and 0 mean not recent
        // and not the newer entry. The same AdInfo removed twice fills both slots, and
        // recentIndexOf then reports 0 for it.
        if (this.recentAds != null && info != null && this.waterfall != null && this.waterfall.contains(info)) {
            if (this.recentAds.size() > 1) {
                this.recentAds.remove(0);
            }

            this.recentAds.add(info);
        }

    }

    @Override
    public boolean isAdReady() {
        // Returns true on the first ready entry; with none ready it posts this instance to the
        // main handler with no delay so run starts another load, and before initialize it just
        // returns false.
        if (this.loadedAds != null) {
            for (AdObserver ad : this.loadedAds) {
                if (ad.isReady()) {
                    return true;
                }
            }

            UiHandler.getMainHandler().postDelayed(this, 0L);
        }

        return false;
    }

    @Override
    public void run() {
        this.requestLoad(this.priceTracker.getFloorPrice());
        this.scheduleRotation();
    }

    @Override
    public void initialize(AdConfig config, ArrayList<AdInfo> waterfall, ArrayList<AdInfo> pool, ArrayList<AdInfo> rotationAds, double floorPrice) {
        // Runs once; later calls are ignored even with different arguments.
        if (!this.initialized) {
            this.initialized = true;
            this.config = config;
            this.waterfall = waterfall;
            this.pool = pool;
            this.rotationAds = rotationAds;
            this.adCache = new HashMap<>();
            this.loadedAds = new TaskQueue();
            this.priceTracker = new PriceTracker();
            this.recentAds = new ArrayList<>();
            if (this.pool != null && this.pool.size() > 0 && this.waterfall != null) {
                // Sorts the caller's waterfall list and shuffles the caller's pool in place; as
                // Collections.sort is stable, the shuffle decides the order of pool entries that
                // BidSortComparator ranks equal in getSortedPool.
                Collections.sort(this.waterfall, new PriceAscComparator(this));
                Collections.shuffle(this.pool);
                // With state 1 the first requestLoad goes through; a floor of 0 or less becomes 0,
                // which with nothing ready sends the request to the sorted pool only.
                this.state = 1;
                if (floorPrice > 0.0D) {
                    this.requestLoad(floorPrice);
                } else {
                    this.requestLoad(0.0D);
                }
            } else {
                // State 0 keeps requestLoad from ever loading, but rotation below can still run.
                this.state = 0;
            }

            if (this.rotationAds != null && this.rotationAds.size() > 0) {
                // Starting at the last index makes the first rotation pass use rotationAds in its
                // given order.
                this.rotationIndex = this.rotationAds.size() - 1;
                this.scheduleRotation();
            }
        }

    }

    private void removeLoader(AdObserver ad) {
        this.loadedAds.remove(ad);
    }

    @Override
    public double getTopPrice() {
        // The last entry of loadedAds gives the top price: the larger of its loaded and configured
        // prices, or 0 when the queue is empty or that entry has no loaded result.
        if (this.loadedAds != null && this.loadedAds.size() > 0) {
            AdObserver ad = this.loadedAds.get(this.loadedAds.size() - 1);
            AdResult result = ad.getLoadedAd();
            if (result != null) {
                return Math.max(result.price, ad.getAdInfo().getPrice());
            }
        }

        return 0.0D;
    }

    /**
     * Returns the first candidate other than {@code exclude} whose index among the recent ads
     * is at most {@code maxRecentIndex}, or null.
     */
    private AdInfo pickNextAd(int maxRecentIndex, AdInfo first, AdInfo second, AdInfo third, AdInfo exclude) {
        // With recentAds holding at most two entries, recentIndexOf yields -1, 0 or 1, so a bound
        // of -1 accepts only ads absent from recentAds and 0 also accepts the older of the two.
        if (first != null && first != exclude && this.recentIndexOf(first) <= maxRecentIndex) {
            return first;
        } else {
            return second != null && second != exclude && this.recentIndexOf(second) <= maxRecentIndex ? second : (third != null && third != exclude && this.recentIndexOf(third) <= maxRecentIndex ? third : null);
        }
    }

    @Override
    public AdConfig getConfig() {
        return this.config;
    }

    private synchronized void scheduleRotation() {
        // The state test comes first, so countActiveByType never reads loadedAds before
        // initialize. A ready load-mode-2 ad already in loadedAds suppresses the pass.
        if (this.state != -1 && AdScheduler.canLoad(true, this) && this.countActiveByType(2) <= 0 && this.config.isRotationEnabled()) {
            if (this.rotationAds != null && this.rotationAds.size() > 0) {
                // start right after the last rotation ad that loaded
                ArrayList<AdInfo> ordered = new ArrayList<>(this.rotationAds.size());
                // Rotates the list to begin after rotationIndex: with A, B, C, D and index 1 the
                // order is C, D, A, B. An index of -1 copies the whole list plus an empty slice,
                // so it also keeps the given order.
                if (this.rotationIndex != this.rotationAds.size() - 1 && this.rotationAds.size() != 1) {
                    ordered.addAll(this.rotationAds.subList(this.rotationIndex + 1, this.rotationAds.size()));
                    ordered.addAll(this.rotationAds.subList(0, this.rotationIndex + 1));
                } else {
                    ordered.addAll(this.rotationAds);
                }

                AdScheduler.getInstance().loadRotation(this, ordered, 2);
            }

        }
    }

    @Override
    public synchronized void onLoadResult(boolean success, AdObserver ad, int code, int status, int category) {
        if (this.config != null) {
            // Statuses 4 and 5 are only logged and recorded; they do not change the flow below.
            if (status == 4) {
                AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode("") + code + TextLookup.decode(""));

                try {
                    EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, StringLookup.decode(""), code, 0);
                } catch (Throwable e) {
                    AdLogger.getInstance().error(e);
                }
            } else if (status == 5) {
                AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode("") + code + TextLookup.decode(""));

                try {
                    EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, StringLookup.decode(""), code, 0);
                } catch (Throwable e) {
                    AdLogger.getInstance().error(e);
                }
            }

            // Recording errors are caught so bookkeeping cannot stop the state and price updates
            // that follow.
            try {
                if (success) {
                    AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode("") + code + TextLookup.decode("") + ad.getAdInfo());
                    EventRecorder.getInstance().record(4, 2, "", "", ad.getFormat(), 0, 0, ad.getAdInfo().getPlatform(), ad.getAdInfo().getUnitId(), ad.getAdInfo().getPriority(), 0, ad.getAdInfo().getLoadMode(), ad.getAdInfo().getPrice(), 0.0D, 0, StringLookup.decode(""), code, 0);
                } else {
                    AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode("") + code + TextLookup.decode(""));
                    EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, StringLookup.decode(""), code, 0);
                }
            } catch (Throwable e) {
                AdLogger.getInstance().error(e);
            }

            // Category 2 results, the value scheduleRotation passes to loadRotation, only move
            // rotationIndex and join loadedAds, with no state change or reload.
            if (category != 2) {
                if (success) {
                    if (this.state == 2) {
                        this.state = 4;
                        AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode(""));

                        try {
                            EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, TextLookup.decode(""), 0, 0);
                        } catch (Throwable e) {
                            AdLogger.getInstance().error(e);
                        }
                    } else if (this.state == 1) {
                        // From state 1 a load-mode-0 success moves straight to 4; any other mode
                        // moves to 2, which makes requestLoad send three lists.
                        if (ad.getAdInfo().getLoadMode() == 0) {
                            this.state = 4;
                        } else {
                            this.state = 2;
                        }

                        AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode(""));

                        try {
                            EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, ad.getAdInfo().getPlatform(), ad.getAdInfo().getUnitId(), ad.getAdInfo().getPriority(), 0, ad.getAdInfo().getLoadMode(), ad.getAdInfo().getPrice(), 0.0D, 0, StringLookup.decode(""), 0, 0);
                        } catch (Throwable e) {
                            AdLogger.getInstance().error(e);
                        }
                    }

                    // Prices are taken only when the queue accepts the ad, and only the loaded
                    // price is used, not the configured one as in onShown.
                    if (this.addLoader(ad)) {
                        double price = ad.getLoadedAd().price;
                        this.priceTracker.update(price);
                        if (ad.getAdInfo().getLoadMode() == 0) {
                            this.lastPrimaryAd = ad.getAdInfo();
                            // A price of 0 or less keeps the previous primaryPrice and marks it
                            // missing so onShown can fill it.
                            if (price > 0.0D) {
                                this.primaryPrice = price;
                                this.primaryPriceMissing = false;
                            } else {
                                this.primaryPriceMissing = true;
                            }
                        } else if (price > 0.0D) {
                            this.secondaryPrice = price;
                            this.secondaryPriceMissing = false;
                        } else {
                            this.secondaryPriceMissing = true;
                        }

                        this.secondaryAhead = this.primaryPrice > 0.0D && this.secondaryPrice > this.primaryPrice;
                        // The new tracker floor drives the next load, chaining loads until two
                        // ready ads exist or another guard in requestLoad stops it.
                        this.requestLoad(this.priceTracker.getFloorPrice());
                    }
                } else {
                    // Any non-rotation failure sets state 0; nothing in this class moves it away
                    // again, so requestLoad stops loading while rotation may continue.
                    this.state = 0;
                    AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode(""));

                    try {
                        EventRecorder.getInstance().record(4, 2, "", "", this.getFormatType(), 0, 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, TextLookup.decode(""), 0, 0);
                    } catch (Throwable e) {
                        AdLogger.getInstance().error(e);
                    }
                }
            } else if (success) {
                // indexOf gives -1 for an ad not in rotationAds, which scheduleRotation treats the
                // same as the last index.
                this.rotationIndex = this.rotationAds.indexOf(ad.getAdInfo());
                this.addLoader(ad);
            }

        }
    }

    private boolean addLoader(AdObserver ad) {
        return this.loadedAds.add(ad);
    }

    /**
     * Returns the index before the first waterfall entry priced above {@code price},
     * or the last index if there is none.
     */
    private int indexForPrice(double price) {
        // With prices 1, 2, 3, 4, 5: price 3 returns 2 since an equal price is not above, 0.5
        // returns -1, and 9 returns 4.
        for (int index = 0; index < this.waterfall.size(); ++index) {
            if (price < this.waterfall.get(index).getPrice()) {
                return index - 1;
            }
        }

        return this.waterfall.size() - 1;
    }

    @Override
    public synchronized void requestAd(AdContext context) {
        if (this.loadedAds != null && this.loadedAds.size() > 0) {
            // Within getIntervalSeconds of the last show the request fails with 50015, e.g.
            // interval 30 and a show 20 seconds ago gives 20000 <= 30000. The check applies only
            // when something is loaded; an empty queue falls through to 50014.
            if (System.currentTimeMillis() - this.lastShowTime <= this.config.getIntervalSeconds() * 1000L) {
                AdCallbacks.dispatch(4, context, new EMAdError(50015, StringLookup.decode("")));

                try {
                    EventRecorder.getInstance().record(4, 2, context.placement.scene, "", this.getFormatType(), context.format.getType(), 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, TextLookup.decode(""), 50015, 0);
                } catch (Throwable e) {
                    AdLogger.getInstance().error(e);
                }
                return;
            }

            // Walks from the end so the most recently added ready ad is shown first.
            for (int index = this.loadedAds.size() - 1; index >= 0; --index) {
                RewardedAd ad = (RewardedAd) this.loadedAds.get(index);
                if (ad.isReady()) {
                    ad.show(context);
                    return;
                }
            }
        }

        // Reached with nothing loaded or no ready entry: the failure is recorded and dispatched
        // with 50014.
        try {
            EventRecorder.getInstance().record(4, 2, context.placement.scene, "", this.getFormatType(), context.format.getType(), 0, 0, "", 0, 0, 0, 0.0D, 0.0D, 0, StringLookup.decode(""), 50014, 0);
        } catch (Throwable e) {
            AdLogger.getInstance().error(e);
        }

        AdCallbacks.dispatch(4, context, new EMAdError(50014, TextLookup.decode("")));
    }

    /**
     * Counts only ready entries of one load mode, so loaded entries that are not ready do not stop
     * requestLoad from loading more.
     */
    private int countActiveByType(int category) {
        int count = 0;
        for (AdObserver ad : this.loadedAds) {
            if (ad.getAdInfo().getLoadMode() == category && ad.isReady()) {
                ++count;
            }
        }

        return count;
    }

    private synchronized int recentIndexOf(AdInfo info) {
        return this.recentAds.indexOf(info);
    }

    private ArrayList<AdInfo> getSortedPool() {
        // Sorts a copy so pool keeps its shuffled order between calls.
        ArrayList<AdInfo> sorted = new ArrayList<>(this.pool.size());
        sorted.addAll(this.pool);
        Collections.sort(sorted, new BidSortComparator(this));
        return sorted;
    }

    /**
     * Takes the entries right above the floor's position, as many as config's sequential count for
     * the floor entry's price, or for 0 when the floor is below the whole waterfall. With prices 1
     * to 5, floor 2.5 and a count of 2 it returns the entries priced 3 and 4; a count of 0 or less
     * returns none.
     */
    private ArrayList<AdInfo> collectHigherAds(double floorPrice) {
        ArrayList<AdInfo> ads = new ArrayList<>();
        int index = this.indexForPrice(floorPrice);
        AdInfo current = null;
        if (index >= 0) {
            current = this.waterfall.get(index);
        }

        index++;
        if (index < this.waterfall.size()) {
            int count = this.config.getSequentialCount(current == null ? 0.0D : current.getPrice());
            int end = Math.min(this.waterfall.size(), count + index);
            for (; index < end; index++) {
                ads.add(this.waterfall.get(index));
            }
        }

        return ads;
    }

    /**
     * Returns entries from a start index up to the top loaded position in ascending order; the top
     * is the higher of the last primary ad's index and the secondary price's position, or the
     * floor's position when both are -1.
     */
    private ArrayList<AdInfo> collectLoadableAds(double floorPrice) {
        ArrayList<AdInfo> ads = new ArrayList<>();
        int primaryIndex = -1;
        if (this.lastPrimaryAd != null) {
            primaryIndex = this.waterfall.indexOf(this.lastPrimaryAd);
        }

        int secondaryIndex = this.indexForPrice(this.secondaryPrice);
        int topIndex = Math.max(primaryIndex, secondaryIndex);
        if (topIndex < 0) {
            topIndex = this.indexForPrice(floorPrice);
        }

        if (topIndex >= 0) {
            int lowerCount = this.config.getLowerCount(this.waterfall.get(topIndex).getPrice());
            // A negative lower count returns an empty list.
            if (lowerCount >= 0) {
                int start;
                // The start reaches lowerCount entries below the top but never below the lower of
                // two loaded positions; with only a secondary position the range is that one
                // entry. Example: primary 4, secondary 2, lowerCount 3 gives max(1, 2) = 2, so
                // entries 2 to 4.
                if (primaryIndex == -1) {
                    if (secondaryIndex == -1) {
                        start = Math.max(0, topIndex - lowerCount);
                    } else {
                        start = topIndex;
                    }
                } else if (secondaryIndex == -1) {
                    start = Math.max(0, topIndex - lowerCount);
                } else if (primaryIndex >= secondaryIndex) {
                    start = Math.max(0, Math.max(topIndex - lowerCount, secondaryIndex));
                } else {
                    start = Math.max(0, Math.max(topIndex - lowerCount, primaryIndex));
                }

                for (int index = start; index < topIndex + 1; ++index) {
                    ads.add(this.waterfall.get(index));
                }
            }
        }

        return ads;
    }

    private synchronized void requestLoad(double floorPrice) {
        // Does nothing before initialize, in state 0, or when the scheduler declines.
        if (this.state != 0 && this.state != -1 && AdScheduler.canLoad(false, this)) {
            int primaryCount = this.countActiveByType(0);
            int activeCount = this.countActiveByType(1) + primaryCount;
            // Two ready ads of load modes 0 and 1 together are enough, so no further load starts.
            if (activeCount >= 2) {
                return;
            }

            // Because && binds tighter than ||, the pool alone is used when the waterfall is
            // empty, when the floor is 0 or less and nothing is ready, or when the secondary price
            // leads while exactly one primary ad is ready.
            if (this.waterfall.size() == 0 || floorPrice <= 0.0D && activeCount == 0 || this.secondaryAhead && primaryCount == 1) {
                AdScheduler.getInstance().loadSequentialWithFallback(this, null, this.getSortedPool(), 0);
                return;
            }

            // A floor of 0 or less with one ready ad loads nothing.
            if (floorPrice > 0.0D) {
                // In state 2 the higher entries, the loadable range and the pool go as three
                // separate lists; otherwise the loadable range and the upper picks form one list
                // ahead of the pool.
                if (this.state == 2) {
                    AdScheduler.getInstance().loadSequentialWithFallback(this, this.collectHigherAds(floorPrice), this.collectLoadableAds(floorPrice), this.getSortedPool(), 0);
                } else {
                    ArrayList<AdInfo> ads = this.collectLoadableAds(floorPrice);
                    ads.addAll(this.pickUpperAds(floorPrice));
                    AdScheduler.getInstance().loadSequentialWithFallback(this, ads, this.getSortedPool(), 0);
                }
            }
        }

    }
}
