/*
 * Runs movie-info retrievals one at a time and queues the rest. The class is both the
 * bound-service API and the event sink passed to each MovieDbTask. A request starts a task at once
 * when no retrieval is active and otherwise goes into _pendingRetrievals. Each end event
 * (onInfoRetrievalComplete, onInfoRetrievalFailure, onInfoRetrievalCancelled) clears the active
 * slot, forwards to the registered listener and calls goNext, which counts the item and then
 * starts the first queued one or resets everything through onInfoRetrievalsDone. initialize must
 * run first, since it sets the Context and client that each task receives.
 */
package com.calvaria.android.mediahouselib.moviedb;

import android.content.Context;
import android.os.Binder;

import com.calvaria.android.mediahouselib.SharedApiActivity;
import com.calvaria.android.mediahouselib.utils.ContentViewModelMap;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;
import com.calvaria.android.tmdb.TheMovieDb;

import java.util.List;

import org.apache.log4j.Logger;

public class MovieDbServiceImpl extends Binder implements IMovieDbService, IMovieDbServiceEvents {

    private static final int QUEUE_CAPACITY = 100;

    /**
     * Incremented by goNext for every ended item, including rejected invalid ones, and reset to 0
     * by initialize and onInfoRetrievalsDone.
     */
    private int _completedRetrievals;
    private final ContentViewModelMap _pendingRetrievals = new ContentViewModelMap(QUEUE_CAPACITY, true);
    /**
     * Non-null while a task runs; while it is set, startOrAdd queues new items instead of starting
     * them.
     */
    private ContentViewModel _activeRetrieval;
    private final Logger _log = Logger.getLogger(MovieDbServiceImpl.class.getSimpleName());
    private IMovieDbServiceEvents _mdbEventListener;
    private MovieDbTask _movieDbTask;
    private TheMovieDb _tmdb;
    private Context _ctx;

    public void initialize(Context ctx) {
        _log.info("initialize...");
        _ctx = ctx;
        _completedRetrievals = 0;
        _movieDbTask = null;
        _activeRetrieval = null;
        // May still be null at this point; isInit retries the lookup while it stays null.
        _tmdb = SharedApiActivity.getTMDbAsync();
    }

    public void release() {
        _log.info("release...");
        if (_movieDbTask != null) _movieDbTask.cancel(true);
        _activeRetrieval = null;
        if (_pendingRetrievals != null) _pendingRetrievals.clear();
    }

    @Override
    public void onInfoRetrievalStart(ContentViewModel cvm) {
        _log.info(String.format("onInfoRetrievalStart...%s", cvm.Title));
        _activeRetrieval = cvm;
        if (_mdbEventListener != null) {
            _mdbEventListener.onInfoRetrievalStart(cvm);
            // Reports progress only when a listener exists; values are ignored by
            // onTotalRetrievalProgress, so null is passed.
            onTotalRetrievalProgress(null);
        }
    }

    @Override
    public void onAddToRetrievalQueue(ContentViewModel cvm) {
        _log.info(String.format("onAddToRetrievalQueue...%s", cvm.Title));
        if (_mdbEventListener != null) {
            _mdbEventListener.onAddToRetrievalQueue(cvm);
        }
    }

    @Override
    public void onTotalRetrievalProgress(long... values) {
        //Completed + active + queued
        int on = _completedRetrievals + 1;
        // Counts completed plus active as "on", then adds the queue size; for example, 2 completed
        // with 3 queued gives 3 of 6.
        int outOf =   on + _pendingRetrievals.size();
        _log.info(String.format("onTotalRetrievalProgress...%s; %d/%d;", (_activeRetrieval!=null)?_activeRetrieval.movieName() : "", on, outOf));
        if (_mdbEventListener != null){
            _mdbEventListener.onTotalRetrievalProgress((long)on, (long)outOf);
        }
    }

    @Override
    public void onInfoRetrievalFailure(ContentViewModel cvm, int reasonCode) {
        // cvm can be null here, because startOrAdd sends null items down this failure path.
        _log.info(String.format("onInfoRetrievalFailure...%s; reason: %d", cvm == null ? null : cvm.Title, reasonCode));
        // Only the active item's own failure frees the slot; an invalid item never held it.
        if (_activeRetrieval == cvm) _activeRetrieval = null;
        if (_mdbEventListener != null) _mdbEventListener.onInfoRetrievalFailure(cvm, reasonCode);
        goNext(cvm);
    }

    @Override
    public void onInfoRetrievalComplete(ContentViewModel cvm) {
        _log.info(String.format("onInfoRetrievalComplete...%s", cvm.Title));
        _activeRetrieval = null;
        if (_mdbEventListener != null) _mdbEventListener.onInfoRetrievalComplete(cvm);
        goNext(cvm);
    }

    @Override
    public void onInfoRetrievalCancelled(ContentViewModel cvm) {
        _log.info(String.format("onInfoRetrievalCancelled...%s", cvm.Title));
        _activeRetrieval = null;
        if (_mdbEventListener != null) _mdbEventListener.onInfoRetrievalCancelled(cvm);
        goNext(cvm);
    }

    @Override
    public void onInfoRetrievalsDone() {
        _log.info("onInfoRetrievalsDone...");
        // Resetting the count makes the next batch's progress start again at 1.
        _completedRetrievals = 0;
        _activeRetrieval = null;
        if (_pendingRetrievals != null) _pendingRetrievals.clear();

        if (_mdbEventListener != null)_mdbEventListener.onInfoRetrievalsDone();
    }

    /**
     * Counts the finished retrieval and starts the next queued one,
     * or signals that all retrievals are done.
     *
     * @param cvm
     */
    private void goNext(ContentViewModel cvm) {

        // Counted even for a rejected item that never ran, so progress treats it as one finished
        // entry.
        ++_completedRetrievals;
        ContentViewModel pCvm;

        if (_activeRetrieval != null) {
            // A retrieval still runs (an invalid item failed beside it); its own end moves on.
        } else if (_pendingRetrievals.size() > 0) {

            // Takes the head of the queue and removes it before starting, so the item is not
            // counted in the queue while it is active.
            pCvm = _pendingRetrievals.getFirst();
            _pendingRetrievals.removeOne(pCvm);
            doMovieInfoRetrieval(pCvm);

        } else {
            // Reached only with nothing active and nothing queued.
            this.onInfoRetrievalsDone();
        }

    }

    @Override
    public boolean isInit() {
        if (_tmdb == null) _tmdb = SharedApiActivity.getTMDbAsync();
        return (_tmdb != null);
    }

    @Override
    public RetrievalStats getRetrievalStats() {
        _log.info("getRetrievalStats...");
        // Uses the same formula as onTotalRetrievalProgress; when idle after a reset it reports 1
        // of 1 with a null active item.
        int on = _completedRetrievals + 1;
        int outOf =  on + _pendingRetrievals.size();
        return new RetrievalStats(on, outOf, _activeRetrieval);
    }

    @Override
    public void registerEventListener(IMovieDbServiceEvents listener) {
        _log.info("registerEventListener...");
        // Holds a single listener, so each call replaces the previous one; with null, events are
        // only logged.
        _mdbEventListener = listener;
    }

    @Override
    public void beginMovieInfoRetrieval(ContentViewModel cvm) {
        _log.info("beginMovieInfoRetrieval...");
        startOrAdd(cvm, true);
    }

    @Override
    public void beginMoviesInfoRetrieval(List<ContentViewModel> cvms) {
        _log.info("beginMovieInfoRetrieval..BATCH...");
        ContentViewModel lastCvm=null;
        for (ContentViewModel cvm : cvms) {
            // Passing false suppresses one queue event per item; after the loop a single event
            // follows for the last element, and none for an empty list.
            startOrAdd(cvm, false);
            lastCvm=cvm;
        }
        if (lastCvm != null) onAddToRetrievalQueue(lastCvm);
    }

    @Override
    public void cancelMovieInfoRetrievals() {

        if (_movieDbTask != null) {
            // Cancelled only once; a task that is already cancelled is left as it is.
            if (!_movieDbTask.isCancelled()){
                _log.info("Cancelling active retrieval too...");
                _movieDbTask.cancel(true);
            }
        }

        // The queue is emptied before onInfoRetrievalsDone, which then resets the counter and
        // active slot and tells the listener, without waiting for the task to stop.
        removeAllFromQueue();
        this.onInfoRetrievalsDone();
    }

    private void doMovieInfoRetrieval(ContentViewModel cvm) {

        // The active slot is set before the task starts, so any startOrAdd calls made meanwhile go
        // into the queue.
        this.onInfoRetrievalStart(cvm);
        // A new task is made for each item, since an AsyncTask instance can execute only once.
        _movieDbTask = new MovieDbTask(this, _ctx, _tmdb);
        _movieDbTask.execute(cvm);
    }

    private void addToQueue(ContentViewModel cvm) {
        if (_pendingRetrievals != null) {
            _pendingRetrievals.addOne(cvm);
        }
    }

    private void removeAllFromQueue() {
        if (_pendingRetrievals != null) {
            _pendingRetrievals.clear();
        }
    }

    private void startOrAdd(ContentViewModel cvm, boolean bAddEvent) {
        //If we got a NULL CVM, call failed
        if (cvm == null || !cvm.isMovieValid()) {
            _log.warn("invalid cvm skipping...");
            // An invalid item takes the failure path with code -10. That path counts it and calls
            // goNext, so with no retrieval running it starts a queued item or ends the batch.
            this.onInfoRetrievalFailure(cvm, -10);
        } else if (_activeRetrieval == null) {
            // Starts at once when no retrieval is active.
            doMovieInfoRetrieval(cvm);
        } else {
            // While a retrieval runs the item waits in the queue; the queue event fires only for
            // single requests.
            addToQueue(cvm);
            if (bAddEvent) this.onAddToRetrievalQueue(cvm);
        }
    }

}
