/*
 * Runs content downloads one at a time: a valid item starts a DownloadFileTask when the single
 * active slot is free and otherwise waits in a pending map, and the service passes itself to each
 * task as the events target. Each completion, failure or cancellation removes the item from the
 * active map, is forwarded to the registered listener, and then goNext starts the next pending
 * item or, when nothing is left, raises onDownloadDone. The counts of finished items and bytes
 * feed calculateTotalProgress and the DownloadStats snapshot.
 */
package com.calvaria.android.mediahouselib.downloader;

import android.content.Context;
import android.os.Binder;
import android.os.Handler;

import com.calvaria.android.mediahouselib.utils.ContentViewModelMap;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class DownloadServiceImpl extends Binder implements IDownloadService, IDownloadServiceEvents {

    private final Logger _log = Logger.getLogger(DownloadServiceImpl.class.getSimpleName());
    private static final int QUEUE_CAPACITY = 100;
    private static final int MAX_PARALLEL_DOWNLOADS = 1;

    private final ContentViewModelMap _pendingDownloads = new ContentViewModelMap(QUEUE_CAPACITY, false);
    private final ContentViewModelMap _activeDownloads = new ContentViewModelMap(MAX_PARALLEL_DOWNLOADS, false);
    private DownloadFileTask _downloadFileTask;
    /**
     * Counts every finished item of the batch, whether completed, failed, cancelled or rejected as
     * invalid, since each path goes through goNext; only onDownloadDone resets it.
     */
    private int _completedDownloads = 0;
    private long _completedSize = 0;
    private int _totalProgress = 0;
    private long _totalSize = 0;
    private IDownloadServiceEvents _dnEventListener;
    private Context _ctx;

    public DownloadServiceImpl()
    {

    }

    /**
     * Must run before the first download because doDownload hands _ctx to each DownloadFileTask;
     * it resets the counters but leaves both maps as they are.
     */
    public void initialize(Handler htmlCntrlHandler, Context ctx)
    {
        _log.info("initialize...");
        this._ctx = ctx;

        _completedDownloads = 0;
        _completedSize = 0;
        _totalProgress= 0;
        _totalSize= 0;
        _downloadFileTask = null;
    }

    /**
     * Cancels the running task and empties both maps without firing listener events or resetting
     * the counters.
     */
    public void release()
    {
        _log.info("release...");
        if(_downloadFileTask != null){
            _downloadFileTask.cancel(true);
        }

        if(_activeDownloads != null){
            _activeDownloads.clear();
        }

        if(_pendingDownloads != null){
            _pendingDownloads.clear();
        }
    }


    /**
     * The item is made active before the task launches, so progress callbacks find it by Id and
     * startOrAdd sees the slot as taken.
     */
    private void doDownload(ContentViewModel cvm)
    {
        //add as active download
        onDownloadStart(cvm);
        //start download
        _downloadFileTask = new DownloadFileTask(this, this._ctx);
        _downloadFileTask.execute(cvm);
    }



    private void calculateTotalProgress()
    {
        try
        {
            // Each finished item counts as 100 and each active item by its DProgress, averaged
            // over the batch; 2 completed, one active at 50 and 1 pending give (200 + 50) / 4 =
            // 62, the integer division dropping the half before Math.round sees it.
            int Total = this._completedDownloads + this._activeDownloads.size() + this._pendingDownloads.size();

            if (Total > 0)
            {
                int cDP = (this._completedDownloads * 100);
                int aDP = 0;

                List<ContentViewModel> aCvms = getActiveDownloads();
                for(ContentViewModel aCvm : aCvms){
                    aDP += aCvm.DProgress;
                }
                // A negative sum from active items yields -1; if Total is 0 or an exception is
                // caught, _totalProgress keeps its previous value.
                this._totalProgress = aDP < 0 ? -1 : Math.round((cDP + aDP) / Total);
            }
        }
        catch (Exception ex)
        {
            _log.error(String.format("Exception in calculateTotalProgress: %s", ex.getMessage()), ex);
        }

        _log.info(String.format("calculateTotalProgress...%s", this._totalProgress));
    }

    public void onDownloadStart(ContentViewModel cvm)
    {
        _log.info(String.format("onDownloadStart...%s", cvm.Title));

        this._activeDownloads.addOne(cvm);

        if(_dnEventListener != null){
            _dnEventListener.onDownloadStart(cvm);
        }
    }

    public void onDownloadProgress(ContentViewModel cvm, long... params)
    {
        // Updates with fewer than three values are dropped without logging; params[0] becomes
        // DProgress and params[1] DSize.
        if(params.length >= 3){
            _log.info(String.format("onDownloadProgress...%s; %d; %d; %d", cvm.Title,
                    params[0], params[1], params[2]));

            ContentViewModel adCvm = this._activeDownloads.get(cvm.Id);
            if(adCvm != null){
                adCvm.DProgress = FormatUtil.safeLongToInt(params[0]);
                adCvm.DSize = params[1];

                // The overall progress is recomputed only when a listener is registered; the
                // reported bytes add the active item's current size to the bytes of finished
                // items.
                if(_dnEventListener != null){
                    _dnEventListener.onDownloadProgress(adCvm, params);

                    calculateTotalProgress();
                    _dnEventListener.onTotalDownloadProgress((long)_totalProgress,
                            this._completedSize + params[1], this._totalSize);
                }
            }
            else
            {
                _log.warn(String.format("Failed to find cvm Id {%s} in active downloads.", cvm.Id));
            }
        }
    }

    public void onTotalDownloadProgress(long... params){
    }

    public void onDownloadFailure(ContentViewModel cvm, int reasonCode){
        _log.info(String.format("onDownloadFailure...%s; reason: %d", cvm == null ? null : cvm.Title, reasonCode));

        // Also reached from startOrAdd for invalid items, which were never put in the active map.
        this._activeDownloads.removeOne(cvm);

        if(_dnEventListener != null){
            _dnEventListener.onDownloadFailure(cvm, reasonCode);
        }

        goNext(cvm);
    }

    public void onDownloadAdd(ContentViewModel cvm){
        _log.info(String.format("onDownloadAdd...%s", cvm.Title));

        if(_dnEventListener != null){
            _dnEventListener.onDownloadAdd(cvm);
        }
    }


    /**
     * The listener is told before the counters and maps are reset, so a getDownloadStats call
     * inside its handler still sees the finished batch.
     */
    public void onDownloadDone(){
        _log.info("onDownloadDone...");

        if(_dnEventListener != null){
            _dnEventListener.onDownloadDone();
        }

        this._completedDownloads = 0;
        this._totalProgress = 0;
        this._totalSize = 0;
        this._completedSize = 0;

        if(this._activeDownloads != null){
            this._activeDownloads.clear();
        }

        if(this._pendingDownloads != null){
            this._pendingDownloads.clear();
        }
    }

    public void onDownloadComplete(ContentViewModel cvm)
    {
        _log.info(String.format("onDownloadComplete...%s", cvm.Title));

        // Removal must come before goNext, which raises onDownloadDone only once the active map is
        // empty and otherwise needs the slot free to start the next item.
        this._activeDownloads.removeOne(cvm);

        if(_dnEventListener != null){
            _dnEventListener.onDownloadComplete(cvm);
        }

        goNext(cvm);
    }

    public void onDownloadCancelled(ContentViewModel cvm){
        _log.info(String.format("onDownloadCancelled..."));
        this._activeDownloads.removeOne(cvm);

        if(_dnEventListener != null){
            _dnEventListener.onDownloadCancelled(cvm);
        }

        goNext(cvm);
    }

    /**
     * count the finished download,
     * if queue has more, then continue
     * if no more items, then download done
     */
    private void goNext(ContentViewModel cvm)
    {
        this._completedDownloads++;
        this._completedSize += (cvm == null ? 0 : cvm.DSize);

        //if queue has more, then continue
        if(this._pendingDownloads.size() > 0)
        {
            //take from pendingDownloads queue and execute downloadfiletask
            ContentViewModel pCvm = this._pendingDownloads.getFirst();
            //remove pCvm from pending queue
            this._pendingDownloads.removeOne(pCvm);
            //start download
            startDownload(pCvm);
        }
        else if(this._activeDownloads.size() == 0)//otherwise, fire onDownloadDone event
        {
            // Queue empty and nothing downloading, so the batch is over and the counters are
            // reset. An invalid item that fails while a download runs leaves the end to that one.
            onDownloadDone();
        }

    }

    /*********************************************************
     * Public interface
     *********************************************************/

    public void registerEventListener(IDownloadServiceEvents listener){
        _log.info("registerEventListener...");
        _dnEventListener = listener;
    }

    public void startDownload(ContentViewModel cvm)
    {
        _log.info("start download...");
        startOrAdd(cvm, true);
    }

    private void startOrAdd(ContentViewModel cvm, boolean bAddEvent){

        // Null or invalid items are reported as a failure with code -8, which runs goNext and so
        // counts them as finished.
        if(cvm == null || cvm.isValid() == false)
        {
            _log.warn("invalid cvm skipping...");
            onDownloadFailure(cvm, -8);
            return;
        }

        //either download or add to queue
        if (this._activeDownloads.size() < MAX_PARALLEL_DOWNLOADS)
        {
            doDownload(cvm);
        }
        else
        {
            addToQueue(cvm);

            if(bAddEvent){
                onDownloadAdd(cvm);
            }
        }
    }

    public void startDownload(List<ContentViewModel> cvms)
    {
        _log.info("start batch download...");
        // Items go through startOrAdd with the add event suppressed, then one onDownloadAdd is
        // raised for the last element, whether it was queued, started or rejected; an empty list
        // or null last element raises none.
        ContentViewModel lastCvm = null;
        for(ContentViewModel cvm :cvms){
            startOrAdd(cvm, false);
            lastCvm = cvm;
        }
        if(lastCvm != null){
            onDownloadAdd(lastCvm);
        }
    }

    public DownloadStats getDownloadStats()
    {
        calculateTotalProgress();
        return new DownloadStats(_completedDownloads, _totalProgress, this._activeDownloads, this._pendingDownloads,
                this._completedSize, this._totalSize);
    }

    public void cancelActiveDownload(){
        // Acts only while a task exists and is not yet cancelled; the task is interrupted, given
        // 50 ms, dropped, and its active item goes to goNext so the next pending item starts or
        // the batch ends.
        if(_downloadFileTask != null && _downloadFileTask.isCancelled() == false){
            _log.info("Cancelling active download...");
            _downloadFileTask.cancel(true);
            try{Thread.sleep(50);}catch (InterruptedException e){_log.error(e);}
            _downloadFileTask = null;

            if(_activeDownloads.size() > 0){
                ContentViewModel cvm = _activeDownloads.getFirst();
                _activeDownloads.removeOne(cvm);

                goNext(cvm);
            }
            else {
                goNext(null);
            }
        }
    }

    public void cancelDownloads(){
        // The queue is cleared before onDownloadDone, which then empties the active map and resets
        // the counters; the task reference is kept.
        if(_downloadFileTask != null && _downloadFileTask.isCancelled() == false){
            _log.info("Cancelling active download too...");
            _downloadFileTask.cancel(true);
        }

        removeAllFromQueue();
        onDownloadDone();
    }

    public void addToQueue(ContentViewModel cvm){
        if(this._pendingDownloads != null){
            this._pendingDownloads.addOne(cvm);
        }
    }

    public void removeFromQueue(ContentViewModel cvm){
        if(this._pendingDownloads != null){
            this._pendingDownloads.removeOne(cvm);
        }
    }

    public void removeAllFromQueue(){
        if(this._pendingDownloads != null){
            this._pendingDownloads.clear();
        }
    }

    /**
     * Returns a new list on each call, so callers may change it without touching the queue, though
     * the items are the same instances the service holds.
     */
    public List<ContentViewModel> getDownloadQueue(){

        if(this._pendingDownloads == null){
            return new ArrayList<ContentViewModel>();
        }

        return new ArrayList<ContentViewModel>(this._pendingDownloads.values());

    }

    public List<ContentViewModel> getActiveDownloads(){
        if(this._activeDownloads == null){
            return new ArrayList<ContentViewModel>();
        }

        return new ArrayList<ContentViewModel>(this._activeDownloads.values());
    }
}
