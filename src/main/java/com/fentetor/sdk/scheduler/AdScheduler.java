/*
 * Loaders hand load jobs to this scheduler. Each job is posted to the main looper, walks a
 * flattened list of AdInfo one unit at a time through the loader's getOrCreateEntry and the
 * entry's load, and answers through onLoadResult. Two static sets, one for rotation jobs and one
 * for all others, mark which loaders have a job running: start marks before posting, end unmarks,
 * and canLoad reads the marks. A success is answered with status 0. Running out of units without
 * any success is answered as a failure with status 4 for an empty list and 5 otherwise.
 */
package com.fentetor.sdk.scheduler;

import com.fentetor.sdk.core.AdInfo;
import com.fentetor.sdk.core.AdLoader;
import com.fentetor.sdk.core.AdObserver;
import com.fentetor.sdk.load.AdLoadListener;
import com.shared.runtime.util.UiHandler;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * Runs the load jobs the loaders ask for, on the main thread, and answers each loader through
 * {@link AdLoader#onLoadResult(boolean, AdObserver, int, int, int)}.
 */
public class AdScheduler {
    private static final AdScheduler instance = new AdScheduler();
    /**
     * Static and shared by every loader. It is a set, so it tells whether a loader has a job of
     * that kind, not how many.
     */
    private static final HashSet<AdLoader> loading = new HashSet<>();
    private static final HashSet<AdLoader> rotating = new HashSet<>();

    public static AdScheduler getInstance() {
        return instance;
    }

    /**
     * False while the loader has a job of that kind running; rotation jobs and other jobs are two kinds.
     */
    public static synchronized boolean canLoad(boolean rotation, AdLoader loader) {
        return !(rotation ? rotating : loading).contains(loader);
    }

    public void loadSequential(AdLoader loader, ArrayList<AdInfo> ads, int category) {
        start(new Job(loader, false, true, category, ads));
    }

    public void loadSequentialWithFallback(AdLoader loader, ArrayList<AdInfo> ads, ArrayList<AdInfo> fallback, int category) {
        start(new Job(loader, false, true, category, ads, fallback));
    }

    public void loadSequentialWithFallback(AdLoader loader, ArrayList<AdInfo> first, ArrayList<AdInfo> second,
                                           ArrayList<AdInfo> third, int category) {
        start(new Job(loader, false, true, category, first, second, third));
    }

    public void loadRotation(AdLoader loader, ArrayList<AdInfo> ads, int category) {
        start(new Job(loader, true, true, category, ads));
    }

    /**
     * With {@code stopOnSuccess} false the job goes on after a success and answers for each ad that loads.
     */
    public void loadBatch(AdLoader loader, ArrayList<AdInfo> ads, boolean stopOnSuccess, int category) {
        start(new Job(loader, false, stopOnSuccess, category, ads));
    }

    /**
     * Marking before posting means canLoad already reports busy between this call and the job's
     * first run.
     */
    private static synchronized void start(Job job) {
        job.running().add(job.loader);
        UiHandler.getMainHandler().post(job);
    }

    private static synchronized void end(Job job) {
        job.running().remove(job.loader);
    }

    /**
     * Takes its ads one at a time; the code of an answer is the index of the list that held the last ad tried.
     */
    private static class Job implements Runnable, AdLoadListener {
        final AdLoader loader;
        final boolean rotation;
        final boolean stopOnSuccess;
        final int category;
        final ArrayList<AdInfo> ads = new ArrayList<>();
        final ArrayList<Integer> codes = new ArrayList<>();
        /**
         * Index of the next ad. run increments it before loading, so next - 1 is the ad whose load
         * is pending.
         */
        int next;
        /**
         * The list index of the ad last taken; it stays 0 when the job has no ads.
         */
        int code;
        /**
         * Set on the first success, so a batch job that later runs out of ads sends no failure
         * answer.
         */
        boolean answered;

        @SafeVarargs
        Job(AdLoader loader, boolean rotation, boolean stopOnSuccess, int category, ArrayList<AdInfo>... lists) {
            this.loader = loader;
            this.rotation = rotation;
            this.stopOnSuccess = stopOnSuccess;
            this.category = category;
            // A null list adds no ads but still uses up its index. For example, lists [a, b],
            // null, [c] give ads a, b, c with codes 0, 0, 2.
            for (int i = 0; i < lists.length; i++) {
                if (lists[i] != null) {
                    for (AdInfo info : lists[i]) {
                        ads.add(info);
                        codes.add(i);
                    }
                }
            }
        }

        HashSet<AdLoader> running() {
            return rotation ? rotating : loading;
        }

        @Override
        public void run() {
            while (next < ads.size()) {
                AdInfo info = ads.get(next);
                code = codes.get(next);
                next++;
                // A null entry means the loader will not load this unit. It is reported through
                // onAdRemoved and the loop moves on without waiting.
                AdObserver entry = loader.getOrCreateEntry(info);
                if (entry != null) {
                    // From here the job waits; onLoaded or onFailed resumes it.
                    entry.load(this);
                    return;
                }
                loader.onAdRemoved(info);
            }
            // Every ad has been tried. The mark is cleared before any failure answer, so the
            // loader may start a new job from inside onLoadResult.
            end(this);
            if (!answered) {
                loader.onLoadResult(false, null, code, ads.isEmpty() ? 4 : 5, category);
            }
        }

        @Override
        public void onLoaded(AdObserver ad) {
            // Sequential and rotation jobs stop at the first success. A batch job built with
            // stopOnSuccess false carries on unless this was its last ad.
            boolean last = stopOnSuccess || next >= ads.size();
            if (last) {
                // Unmarking before the answer matters: a job the loader starts inside onLoadResult
                // re-adds the mark, and ending afterwards would wipe that new job's mark.
                end(this);
            }
            answered = true;
            loader.onLoadResult(true, ad, code, 0, category);
            if (!last) {
                // The batch goes on with its next ad, and each later success is answered as well.
                run();
            }
        }

        @Override
        public void onFailed(AdObserver ad) {
            // next - 1 is the ad that just failed. It is removed, then the walk resumes.
            loader.onAdRemoved(ads.get(next - 1));
            run();
        }
    }
}
