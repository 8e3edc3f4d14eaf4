/*
 * Callbacks the download service implements and forwards to its registered listener, covering each
 * item's start, queueing, progress and outcome, plus overall progress and the end of a batch.
 */
package com.calvaria.android.mediahouselib.downloader;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

public interface IDownloadServiceEvents {

    void onDownloadStart(ContentViewModel cvm);
    void onDownloadProgress(ContentViewModel cvm, long... params); //params => DProgress, DSize, DTotalSize
    void onDownloadFailure(ContentViewModel cvm, int reasonCode);
    void onDownloadDone();
    void onDownloadAdd(ContentViewModel cvm);
    void onDownloadComplete(ContentViewModel cvm);
    void onDownloadCancelled(ContentViewModel cvm);

    void onTotalDownloadProgress(long... params); //params => TotalProgress, Completed Size, TotalSize
}
