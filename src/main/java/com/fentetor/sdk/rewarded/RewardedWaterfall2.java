/*
 * Keeps a pool of loaded rewarded ads filled from three ad lists and, on request, shows the ready
 * loader nearest the end of activeLoaders. initialize stores the lists and starts loading; results
 * arrive in onLoadResult, which adds successful loaders to activeLoaders, updates prices and the
 * state field, and schedules more loads, while onShown and onShowFailed drop the used loader and
 * refill. Three dispatchers hand lists to AdScheduler with the numbers 0 (sortedAds via
 * dispatchLoad), 1 (shuffledAds via dispatchByPrice) and 2 (rotationAds via dispatchRotated), and
 * each skips work while a ready loader of that load mode is held. Until initialize runs, config
 * and the collections are null and state is -1, which the callbacks and dispatchers check.
 */
package com.fentetor.sdk.rewarded;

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
import com.shared.runtime.util.TextLookup;
import com.shared.runtime.util.UiHandler;
import com.shared.runtime.util.text.StringLookup;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class RewardedWaterfall2 extends AdLoader implements Runnable {
    /**
     * Bidding candidates; shuffled once in initialize, then copied and sorted on each
     * dispatchByPrice call.
     */
    private ArrayList<AdInfo> shuffledAds;
    /**
     * Highest shown price so far among shows whose load mode is not 2; reported to AdManager each
     * time it rises.
     */
    private double maxPrice;
    /**
     * Position in rotationAds of the last rotation ad that loaded; dispatchRotated starts its list
     * just after it.
     */
    private int currentIndex;
    private boolean started;
    /**
     * Most recent ad that loaded in category 0; pickAds and collectDownstream center their windows
     * on its position in sortedAds.
     */
    private AdInfo currentAd;
    private ArrayList<AdInfo> sortedAds;
    /**
     * One loader per AdInfo, reused across loads by getOrCreateEntry; lookups depend on AdInfo
     * equality.
     */
    private HashMap<AdInfo, AdObserver> loaderCache;
    /**
     * Loaders that have loaded and are not yet shown or failed; filled in onLoadResult, emptied in
     * onShown and onShowFailed.
     */
    private TaskQueue activeLoaders;
    private ArrayList<AdInfo> rotationAds;
    private PriceTracker priceTracker;
    private AdConfig config;
    /**
     * Lowest price position collectDownstream reaches down to; set from positive category-1 load
     * prices and from mode-1 shows.
     */
    private double floorPrice;
    /**
     * -1 until initialize; 0 stops dispatchLoad and dispatchByPrice; 1 makes dispatchByPrice load
     * one at a time; 2 makes dispatchLoad load sequentially with a downstream fallback; 4 is set
     * for a floor-price start and after code 1 in category 0.
     */
    private int state = -1;
    /**
     * Starts at 0, so the first request is never refused by the show interval in requestAd.
     */
    private long lastShowTime;

    @Override
    public double getTopPrice() {
        // Reads only the last loader in the queue and returns the larger of its loaded price and
        // configured price, or 0 when it holds no result.
        if (activeLoaders != null && activeLoaders.size() > 0) {
            AdObserver lastLoader = activeLoaders.get(activeLoaders.size() - 1);
            AdResult result = lastLoader.getLoadedAd();
            return result==null ? 0: Math.max(result.price, lastLoader.getAdInfo().getPrice());
        } else {
            return 0.0;
        }
    }

    @Override
    public synchronized void requestAd(AdContext ctx) {
        if(activeLoaders!=null && activeLoaders.size()>0){
            // Example: with 30 seconds configured, a request 20000 ms after the last show is
            // refused with 50015 and nothing is shown.
            if(System.currentTimeMillis()-this.lastShowTime<=config.getIntervalSeconds()*1000L){
                AdCallbacks.dispatch(4, ctx, new EMAdError(50015, StringLookup.decode("")));

                try{
                    EventRecorder.getInstance().record(4,2,ctx.placement.scene,"",getFormatType(),ctx.format.getType(),0,0,"",0,0,0,0.0,0.0,0,TextLookup.decode(""),50015,0);
                    return;
                }catch (Throwable e){
                    AdLogger.getInstance().error(e);
                    return;
                }

            }else{
                // Scans from the end of the queue and shows the first ready loader; if none is
                // ready it falls through to the 50014 error below.
                for(int i=activeLoaders.size()-1;i>=0;i--){
                    RewardedAd rewardedAd = (RewardedAd)activeLoaders.get(i);
                    if(rewardedAd.isReady()){
                        rewardedAd.show(ctx);
                        return;
                    }
                }
            }

        }
        try{
            EventRecorder.getInstance().record(4,2,ctx.placement.scene,"",getFormatType(),ctx.format.getType(),0,0,"",0,0,0,0.0,0.0,0,StringLookup.decode(""),50014,0);
        }catch (Throwable e){
            AdLogger.getInstance().error(e);
        }
        AdCallbacks.dispatch(4, ctx, new EMAdError(50014, TextLookup.decode("")));
    }

    @Override
    public synchronized void onLoadResult(boolean success, AdObserver adObserver, int code, int status, int category) {
        // config is null until initialize, so results arriving earlier are ignored entirely.
        if(config==null){
            return;
        }
        // Statuses 4 and 5 are only logged and recorded; they do not alter the flow below.
        if(status==4){
            AdLogger.getInstance().log(TextLookup.decode(""),StringLookup.decode("")+code+TextLookup.decode(""));
            try{
                EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,0,"",0,0,0,0.0,0.0,0,StringLookup.decode(""),code,0);
            }catch (Throwable e){
                AdLogger.getInstance().error(e);
            }
        }else if(status==5){
            AdLogger.getInstance().log(TextLookup.decode(""),StringLookup.decode("")+code+TextLookup.decode(""));
            try{
                EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,0,"",0,0,0,0.0,0.0,0,StringLookup.decode(""),code,0);
            }catch (Throwable e){
                AdLogger.getInstance().error(e);
            }
        }
        try{
            if(success){
                AdLogger.getInstance().log(TextLookup.decode(""),StringLookup.decode("")+code+
                        TextLookup.decode("")+adObserver.getAdInfo());
                EventRecorder.getInstance().record(4,2,"","",adObserver.getFormat(),0,0,adObserver.getAdInfo().getPlatform(),adObserver.getAdInfo().getUnitId(),adObserver.getAdInfo().getPriority(),0,adObserver.getAdInfo().getLoadMode(),
                        adObserver.getAdInfo().getPrice(),0.0,0, StringLookup.decode(""),code,0);
            }else{
                AdLogger.getInstance().log(TextLookup.decode(""),StringLookup.decode("")+code+
                        TextLookup.decode(""));
                EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,0,"",0,0,0,0.0,0.0,0,StringLookup.decode(""),code,0);
            }
        }catch (Throwable e){
            AdLogger.getInstance().error(e);
        }
        // Cases 0, 1 and 2 use the same numbers the dispatchers pass to AdScheduler; only cases 0
        // and 1 change state.
        switch(category) {
            case 0: {
                // Code 1 moves to state 4, which keeps dispatchLoad on batch loading rather than
                // the state-2 sequential path.
                if (code == 1) {
                    this.state = 4;
                    AdLogger.getInstance().log(TextLookup.decode(""),
                            StringLookup.decode(""));
                    try{
                        EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,0,"",0,0,0,0.0,0.0,0,TextLookup.decode(""),0,0);
                    }catch (Throwable e){
                        AdLogger.getInstance().error(e);
                    }
                }

                if (success) {
                    this.addLoader(adObserver);
                    this.currentAd = adObserver.getAdInfo();
                    double price = adObserver.getLoadedAd().price;
                    this.priceTracker.update(price);
                    // Also starts a bidding load when the loaded ad's source differs from
                    // AdManager's and onShown has marked the queue preferred.
                    if (adObserver.getLoadedAd().source != AdManager.getSource()&& this.activeLoaders.isPreferred()) {
                        this.dispatchByPrice();
                    }
                } else {
                    // Only while nothing has loaded yet does a failure fall back to state 1, which
                    // makes the bidding load go one at a time.
                    if (this.currentAd == null) {
                        this.state = 1;
                    }
                    this.dispatchByPrice();
                }
                break;
            }
            case 1: {
                if(success) {
                    this.addLoader(adObserver);
                    double price = adObserver.getLoadedAd().price;
                    this.priceTracker.update(price);
                    // Only a positive price moves floorPrice, so a 0.0 result keeps the earlier
                    // floor.
                    if (price > 0.0) {
                        this.floorPrice = price;
                    }

                    // Code 0 switches to state 2 and, with a positive price, starts a
                    // price-ordered load from the tracker's floor.
                    if (code == 0) {
                        this.state = 2;
                        AdLogger.getInstance().log(StringLookup.decode(""), TextLookup.decode(""));
                        try{
                            EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,adObserver.getAdInfo().getPlatform(),adObserver.getAdInfo().getUnitId(),adObserver.getAdInfo().getPriority(),0,adObserver.getAdInfo().getLoadMode(),
                                    adObserver.getAdInfo().getPrice(),0.0,0, StringLookup.decode(""),0,0);
                        }catch (Throwable e){
                            AdLogger.getInstance().error(e);
                        }
                        if (price > 0.0) {
                            this.dispatchLoad(this.priceTracker.getFloorPrice());
                        }
                    }
                } else {
                    // State 0 blocks dispatchLoad and dispatchByPrice until a later result changes
                    // it; rotation loads still run.
                    this.state = 0;
                    AdLogger.getInstance().log(TextLookup.decode(""), StringLookup.decode(""));
                    try{
                        EventRecorder.getInstance().record(4,2,"","",getFormatType(),0,0,0,"",0,0,0,0.0,0.0,0,TextLookup.decode(""),0,0);
                    }catch (Throwable e){
                        AdLogger.getInstance().error(e);
                    }
                }
                break;
            }
            case 2: {
                if (success) {
                    // indexOf gives -1 for an ad not in rotationAds, which dispatchRotated treats
                    // as the list's given order.
                    this.currentIndex = this.rotationAds.indexOf(adObserver.getAdInfo());
                    this.addLoader(adObserver);
                }

                // Returns before dispatchRotated, so a rotation result does not at once queue
                // another rotation load.
                return;
            }
        }

        // Categories 0 and 1, and any other value, end by trying a rotation load.
        this.dispatchRotated();
    }

    @Override
    public synchronized void onShown(AdObserver adObserver) {
        // Stamped before the null check so the requestAd interval counts from every show.
        this.lastShowTime = System.currentTimeMillis();
        if(activeLoaders ==null)
            return;
        this.removeLoader(adObserver);
        if(adObserver.getAdInfo()==null)
            return;
        // Uses the larger of the shown result's price and the configured price, e.g. 1.2 and 1.5
        // give 1.5.
        double price = Double.max(adObserver.getShowResult().price, adObserver.getAdInfo().getPrice());
        // Shows with load mode 2 leave maxPrice, the tracker and floorPrice untouched.
        if (adObserver.getAdInfo().getLoadMode() != 2) {
            if (price > this.maxPrice) {
                this.maxPrice = price;
                AdManager.getInstance().updateMaxPrice(this.maxPrice, getFormatType());
            }
            this.priceTracker.update(price);
            if (adObserver.getAdInfo().getLoadMode() == 1) {
                this.floorPrice = price;
            }
        }
        // With a ready mode-0 loader held no price-ordered load is started; a mode-1 show instead
        // sets the queue's preferred flag, which onLoadResult case 0 reads.
        AdObserver readyLoader = findReadyLoader(0);
        if (readyLoader != null) {
            if (readyLoader.getLoadedAd().source != AdManager.getSource() && adObserver.getShowResult().source == AdManager.getSource()) {
                if (adObserver.getAdInfo().getLoadMode() == 1) {
                    double readyPrice = Double.max(readyLoader.getLoadedAd().price, readyLoader.getAdInfo().getPrice());
                    // Example: a show at 3.0 against a ready 2.5 marks the queue preferred and
                    // starts a bidding load; against 3.5 it clears the flag.
                    if (price >= readyPrice) {
                        this.activeLoaders.setPreferred(true);
                        this.dispatchByPrice();
                    } else {
                        this.activeLoaders.setPreferred(false);
                    }
                }

            }
        } else if (this.sortedAds != null && this.sortedAds.size() > 0) {
            // No ready mode-0 loader: refill by price from the tracker's floor, or by bidding when
            // sortedAds is empty.
            this.dispatchLoad(this.priceTracker.getFloorPrice());
        } else {
            this.dispatchByPrice();
        }
        this.dispatchRotated();
    }

    /**
     * Loads from sortedAds around a price; states 0 and -1, a scheduler refusal or a ready mode-0
     * loader skip the call.
     */
    private synchronized void dispatchLoad(double price) {
        if(state!=0&&state!=-1){
            if(!AdScheduler.canLoad(false,this)||hasActiveLoader(0))
                return;
            if(state==2){
                // State 2 tries the upward picks one by one and passes the downstream list as the
                // fallback.
                AdScheduler.getInstance().loadSequentialWithFallback(this,pickAds(true,price),collectDownstream(price),0);
            }else{
                // Other states put downstream entries first, then the upward picks, in one batch.
                ArrayList<AdInfo> ads = collectDownstream(price);
                ads.addAll(pickAds(false,price));
                AdScheduler.getInstance().loadBatch(this,ads,true,0);
            }
        }
    }

    @Override
    public synchronized void initialize(AdConfig config, ArrayList<AdInfo> sortedAds, ArrayList<AdInfo> shuffledAds, ArrayList<AdInfo> rotationAds, double floorPrice) {
        // Runs only once; later calls keep the first config and lists.
        if(started)
            return;
        started = true;
        this.config = config;
        this.sortedAds = sortedAds;
        this.shuffledAds = shuffledAds;
        this.rotationAds = rotationAds;
        // Other methods treat non-null activeLoaders or loaderCache as proof that initialize has
        // run.
        this.loaderCache = new HashMap();
        this.activeLoaders = new TaskQueue();
        this.priceTracker = new PriceTracker();
        // Without bidding candidates or sortedAds, state 0 disables both price-based dispatchers;
        // rotation can still start below.
        if(this.shuffledAds ==null||this.shuffledAds.size()<=0||this.sortedAds==null){
                this.state=0;
        }else{
            // Sorting must precede dispatchLoad, since findIndexForPrice and pickAds walk
            // sortedAds by position; state is set before each dispatch because both dispatchers
            // read it.
            Collections.sort(this.sortedAds, new PriceComparator(this));
            Collections.shuffle(this.shuffledAds);
            if(floorPrice>0.0&&this.sortedAds.size()>0){
                this.state = 4;
                this.dispatchLoad(floorPrice);
            }else{
                this.state = 1;
                this.dispatchByPrice();
            }

        }
        if (this.rotationAds != null && this.rotationAds.size() > 0) {
            // Setting the index to the last entry makes the first rotation load the list in its
            // given order.
            this.currentIndex = this.rotationAds.size() - 1;
            this.dispatchRotated();
        }

    }

    @Override
    public int getFormatType() {
        return EMAdFormat.REWARDED.getType();
    }

    private synchronized void dispatchRotated() {
        // Of the states only -1 blocks rotation; state 0 does not.
        if(this.state==-1||!AdScheduler.canLoad(true,this)||this.hasActiveLoader(2)) {
            return;
        }
        if(this.config.isRotationEnabled()&&this.rotationAds!=null&&this.rotationAds.size()>0){
            ArrayList ordered = new ArrayList(this.rotationAds.size());
            // start the rotation right after the last loaded entry
            if (this.currentIndex == this.rotationAds.size() - 1 || this.rotationAds.size() == 1) {
                ordered.addAll(this.rotationAds);
            }else{
                // Example: four entries with currentIndex 1 give the order 2, 3, 0, 1.
                ordered.addAll(this.rotationAds.subList(this.currentIndex+1,this.rotationAds.size()));
                ordered.addAll(this.rotationAds.subList(0,this.currentIndex+1));
            }
            AdScheduler.getInstance().loadRotation(this,ordered,2);
        }
    }

    private synchronized void dispatchByPrice() {
        // States 0 and -1, a scheduler refusal or a ready mode-1 loader stop bidding loads.
        if(this.state==0||this.state==-1||!AdScheduler.canLoad(false,this)||this.hasActiveLoader(1))
            return;
        // Sorting a copy keeps the field's shuffled order; Collections.sort is stable, so ads that
        // compare equal stay in that random order.
        ArrayList ads = new ArrayList(this.shuffledAds.size());
        ads.addAll(shuffledAds);
        Collections.sort(ads,new BidOrderComparator(this));
        // State 1 loads one at a time; any other allowed state loads the whole list as a batch.
        if(this.state==1){
            AdScheduler.getInstance().loadSequential(this,ads,1);
        }else{
            AdScheduler.getInstance().loadBatch(this,ads,false,1);
        }
    }

    @Override
    public synchronized void onShowFailed(AdObserver adObserver) {
        if(this.activeLoaders ==null)
            return;
        this.removeLoader(adObserver);
        // Refill with a price-ordered load only when no mode-0 loader is ready and sortedAds has
        // entries, otherwise with a bidding load.
        boolean shouldLoad = this.findReadyLoader(0) == null&&this.sortedAds!=null&&this.sortedAds.size()>0;
        if(shouldLoad){
            this.dispatchLoad(this.priceTracker.getFloorPrice());
        }else{
            this.dispatchByPrice();
        }
        this.dispatchRotated();
    }

    private void removeLoader(AdObserver loader) {
        this.activeLoaders.remove(loader);
    }

    private void addLoader(AdObserver loader) {
        this.activeLoaders.add(loader);
    }

    /**
     * Builds the run of sortedAds ending at the anchor, which is currentAd's position or, when
     * currentAd is absent or not listed, the price's position; it reaches back getLowerCount
     * entries but not below floorPrice's position. Example: anchor 5, count 2, floor position 1
     * give entries 3, 4, 5; floor position 4 gives 4, 5; a negative count gives none.
     */
    private ArrayList<AdInfo> collectDownstream(double price) {
        ArrayList list = new ArrayList();
        int index=-1;
        if(this.currentAd!=null){
            index=this.sortedAds.indexOf(this.currentAd);
        }
        if(index<0){
            index = findIndexForPrice(price);
        }
        if(index>=0){
            int count = this.config.getLowerCount(this.sortedAds.get(index).getPrice());
            if(count<0){
                return list;
            }
            int start = Math.max(0, Math.max(index-count,findIndexForPrice(this.floorPrice)));
            index++;
            // An anchor below the floor position yields an empty list.
            if(index>start)
                for(int i=start;i<index;i++)
                    list.add(this.sortedAds.get(i));
        }
        return list;
    }

    @Override
    public void run() {
        if(this.sortedAds!=null&&this.sortedAds.size()>0){
            this.dispatchLoad(this.priceTracker.getFloorPrice());
        }else{
            this.dispatchByPrice();
        }
        this.dispatchRotated();

    }

    /**
     * The top is the entry at the larger of currentAd's position and the price's position; it is
     * included only when it lies above a found currentAd, followed by the next entries counted by
     * getSequentialCount or getBatchCount of its price. Example: currentAd at 2, price at 4, count
     * 3 and ten entries give 4, 5, 6, 7; with no currentAd and price position 4 the result is 5,
     * 6, 7.
     */
    private ArrayList<AdInfo> pickAds(boolean oneByOne, double price) {
        int index = -1;
        ArrayList<AdInfo> ads = new ArrayList<>();
        if(this.currentAd!=null){
            index = this.sortedAds.indexOf(this.currentAd);
        }
        int priceIndex = this.findIndexForPrice(price);
        int i = Math.max(index,priceIndex);
        // With both positions -1 there is no top, the count is looked up for 0.0 and the list
        // starts at entry 0.
        AdInfo topAd=i>=0?this.sortedAds.get(i):null;
        if(index>-1&&priceIndex>index){
            ads.add(topAd);
        }
        i++;
        if(i<this.sortedAds.size()) {
            int count=0;
            if(oneByOne){
                count = this.config.getSequentialCount(topAd != null ? topAd.getPrice() : 0.0);
            }else{
                count = this.config.getBatchCount(topAd != null ? topAd.getPrice() : 0.0);
            }
            // Clamped to the list end, so a large count takes only what remains.
            int end = Math.min(this.sortedAds.size(),i+count);
            if(end>i){
                for(;i<end;i++){
                    ads.add(this.sortedAds.get(i));
                }
            }
        }
        return ads;
    }

    @Override
    public synchronized void onAdRemoved(AdInfo adInfo) {

    }

    @Override
    public boolean isAdReady() {
        // Before initialize it reports false without scheduling anything.
        if(activeLoaders!=null){
            Iterator<AdObserver> iterator = this.activeLoaders.iterator();
            while(iterator.hasNext()){
                if(iterator.next().isReady()){
                    return true;
                }
            }
            // When nothing is ready, posts run on the main handler so loading restarts, and still
            // returns false.
            UiHandler.getMainHandler().postDelayed(this,0);
        }
        return false;
    }

    @Override
    public AdObserver getOrCreateEntry(AdInfo adInfo) {
        // Returns null before initialize or for null input.
        if(this.loaderCache == null){
            return null;
        }
        if(adInfo==null||config==null){
            return null;
        }
        AdObserver loader = this.loaderCache.get(adInfo);
        if(loader==null){
            try{
                // Timeout in milliseconds: 10 configured seconds give 10000.
                loader = new RewardedAd(adInfo,this, config.getLoadTimeoutSeconds()*1000L);
            }catch (Throwable e){
                // A failed construction is logged and not cached, so the next call tries again.
                AdLogger.getInstance().error(e);
                return null;
            }
            this.loaderCache.put(adInfo, loader);
            return loader;
        }
        return loader;
    }

    /**
     * Returns the first loader in queue order that has the given load mode and is ready, or null.
     */
    private AdObserver findReadyLoader(int type) {
        Iterator<AdObserver> iterator = this.activeLoaders.iterator();
        AdObserver found = null;
        while(true) {
            if (!iterator.hasNext()) {
                break;
            }

            AdObserver loader = iterator.next();
            if (loader.getAdInfo().getLoadMode() != type || !loader.isReady()) {
                continue;
            }

            found = loader;
            break;
        }

        return found;
    }

    /**
     * Returns the index just before the first entry priced above price, which in an ascending list
     * is the last entry at or below it. Example: prices 1, 2, 3 give 1 for 2.5, -1 for 0.5 and 2
     * for 5.
     */
    private int findIndexForPrice(double price) {
        for(int i=0;i<this.sortedAds.size();i++){
            if(price<this.sortedAds.get(i).getPrice()){
                return i-1;
            }
        }
        return this.sortedAds.size()-1;
    }

    @Override
    public AdConfig getConfig() {
        return config;
    }

    /**
     * Same test as findReadyLoader as a yes or no: true when a queued loader of that load mode is
     * ready, which the dispatchers use to skip loading.
     */
    private boolean hasActiveLoader(int type) {
        Iterator<AdObserver> iterator = this.activeLoaders.iterator();
        while(true) {
            if (!iterator.hasNext()) {
                return false;
            } else {
                AdObserver item = iterator.next();
                if (item.getAdInfo().getLoadMode() != type || !item.isReady()) {
                    continue;
                }break;
            }
        }
        return true;
    }
}
