package com.calvaria.android.mediahouselib.downloader;

import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.util.List;

/**
 * Controls the download queue. Results arrive through the listener given to registerEventListener.
 */
public interface IDownloadService
{
    void registerEventListener(IDownloadServiceEvents listener);
    void startDownload(List<ContentViewModel> cvms);
    void startDownload(ContentViewModel cvm);
    void cancelDownloads(); //cancel active and all from queue without downloading

    //Queue management
    void addToQueue(ContentViewModel cvm);
    void removeFromQueue(ContentViewModel cvm);
    void removeAllFromQueue();
    List<ContentViewModel> getDownloadQueue();
    List<ContentViewModel> getActiveDownloads();
    void cancelActiveDownload(); //cancel active (only) + continue another download if any

    /**
     * Snapshot of counts and progress at the time of the call.
     */
    DownloadStats getDownloadStats();
}
