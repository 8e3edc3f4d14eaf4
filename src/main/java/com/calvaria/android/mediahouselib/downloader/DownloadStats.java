/*
 * Snapshot of a download batch built from the service's counters and maps, whose two formatters
 * produce the item count and size text shown to the user.
 */
package com.calvaria.android.mediahouselib.downloader;

import com.calvaria.android.mediahouselib.utils.ContentViewModelMap;
import com.calvaria.android.mediahouselib.utils.FormatUtil;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

public class DownloadStats
{
    public int Active = 0;
    private int Completed = 0;
    private int Pending = 0;
    private long CompletedSize = 0;
    private long TotalSize = 0;
    public int Progress = 0;
    public ContentViewModel ActiveItem;

    public DownloadStats(){}

    public DownloadStats(int completed,  int progress, ContentViewModelMap active,
                         ContentViewModelMap pending, long completedSize, long totalSize)
    {
        this.Completed  = completed;
        this.Progress = progress;
        this.CompletedSize = completedSize;
        this.TotalSize = totalSize;

        if(active == null){
            this.Active = 0;
            this.ActiveItem = null;
        }
        else
        {
            this.Active = active.size();
            // ActiveItem is whichever entry getFirst returns from the active map.
            this.ActiveItem = active.getFirst();
        }

        this.Pending = pending == null ? 0 : pending.size();
    }

    public String toDisplayCount()
    {
        // Finished and active items both count as reached; 2 completed, 1 active and 3 pending
        // give "3/6".
        int on = this.Completed + this.Active;
        int tot = on + this.Pending;
        return String.format("%d/%d", on, tot);
    }

    public String toSize(){
        // With no known total only the completed bytes are shown, otherwise "completed/total",
        // each formatted by FormatUtil.formatNumber.
        return this.TotalSize == 0 ? FormatUtil.formatNumber(this.CompletedSize, true) :
                String.format("%s/%s", FormatUtil.formatNumber(this.CompletedSize, true), FormatUtil.formatNumber(this.TotalSize, true));
    }
}
