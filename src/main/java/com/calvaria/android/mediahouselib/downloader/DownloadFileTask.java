/*
 * Downloads the ResourceUri of one ContentViewModel to a file in a folder chosen by media type, on
 * a background thread, reporting progress and outcome to an optional IDownloadServiceEvents
 * listener on the UI thread. doInBackground checks the model, picks the folder and file name,
 * refuses names that resolve outside the folder, then opens the URL and hands both streams to
 * copyStream. Calls to publishProgress in copyStream reach the listener through onProgressUpdate.
 * The result is SUCCESS or a negative failure code, which onPostExecute routes to
 * onDownloadComplete or onDownloadFailure.
 */
package com.calvaria.android.mediahouselib.downloader;

import android.content.Context;
import android.os.AsyncTask;

import com.calvaria.android.mediahouselib.utils.FileUtils;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/*
 * Download anything running in the background as a worker thread. Generate
 * a file with all successive downloaded data.
 */
public class DownloadFileTask extends AsyncTask<ContentViewModel, Long, Long> {
    /* Constants to map the error values returned for the Long params from
     * doInBackground method.
     */
    static final int SUCCESS = 0;
    /**
     * These codes reach the listener unchanged through onDownloadFailure; their numbers do not
     * follow the order of the checks (the folder check, -3, runs before the URL check, -2), so
     * match them by name.
     */
    static final int FAILED_EMPTY_CVM_URI = -1;
    static final int FAILED_FOLDER_CREATION = -3;
    static final int FAILED_MALFORMED_URL = -2;
    static final int FAILED_IOEXCEPTION = -4;
    static final int FAILED_FILE_GENERATION = -5;
    static final int FAILED_UNKNOWN_EXCEPTION = -6;
    
    public DownloadFileTask(IDownloadServiceEvents listener, Context ctx) {
        _listener = listener;
        _ctx = ctx;
    }
    
    @Override
    protected Long doInBackground(ContentViewModel... params) {
        // Only the first model is downloaded; it is kept in _cvm for the UI-thread callbacks,
        // which run after this point.
        _cvm = params[0];
        if (_cvm == null || _cvm.isValid() == false) {
            _log.error("Null cvm or empty value in resource uri, bailing out.");
            return Long.valueOf(FAILED_EMPTY_CVM_URI);
        }
        _log.info("Background download... " + _cvm.ResourceUri);
        try {
            File downloadFolder = getDownloadFolder(_cvm);
            if (downloadFolder == null) {
                _log.error(String.format("Failed to create download folder for cvm: %s", _cvm.ResourceUri));
                return Long.valueOf(FAILED_FOLDER_CREATION);
            }
            String fileName = _cvm.makeFileName();
            if (StringUtils.isEmpty(fileName)) {
                _log.error(String.format("Failed to get file name generated for cvm: %s", _cvm.ResourceUri));
                return Long.valueOf(FAILED_FILE_GENERATION);
            }
            File downloadfile = new File(downloadFolder, fileName);
            // An IOException from getCanonicalPath is raised outside the inner try, so it is
            // reported as FAILED_UNKNOWN_EXCEPTION.
            String folderPath = downloadFolder.getCanonicalPath();
            // The trailing separator stops a sibling folder whose name starts with the same text
            // from passing the prefix test, so a folder ending in video does not accept a file
            // under videos.
            if (!folderPath.endsWith(File.separator)) {
                folderPath += File.separator;
            }
            // A name such as ../x resolves to the folder's parent and is rejected with
            // FAILED_FILE_GENERATION.
            if (!downloadfile.getCanonicalPath().startsWith(folderPath)) {
                _log.error(String.format("Generated file name is outside the download folder for cvm: %s", _cvm.ResourceUri));
                return Long.valueOf(FAILED_FILE_GENERATION);
            }
            try {
                URL url = new URL(_cvm.ResourceUri);
                URLConnection conn = url.openConnection();
                // The connect and each blocking read give up after six seconds with an
                // IOException, which maps to FAILED_IOEXCEPTION.
                conn.setConnectTimeout(6 * 1000);
                conn.setReadTimeout(6 * 1000);

                // getContentLength is -1 when no usable length is sent; the model's Size then
                // stands in, and if that is not positive either, the negative value flows to
                // copyStream, which reports unknown progress.
                long fileSize = conn.getContentLength();
                if (fileSize < 0) {
                    if (_cvm.Size > 0) {
                        _log.warn(String.format("java.net.url file length failed value: %d, using cvm value: %d", fileSize, _cvm.Size));
                        fileSize = _cvm.Size;
                    }
                    else {
                        // not much you can do, except no progress reporting
                        _log.error(String.format("java.net.url file length failed value: %d, No progress reporting", fileSize));
                    }
                }

                // The nested finally blocks flush and close the output, then close the input, even
                // when copying throws; a failed or cancelled copy leaves the partial file in
                // place.
                InputStream input = new BufferedInputStream(conn.getInputStream());
                try {
                    OutputStream output = new FileOutputStream(downloadfile);
                    try {
                        copyStream(input, output, fileSize);
                    }
                    finally {
                        output.flush();
                        output.close();
                    }
                }
                finally {
                    input.close();
                }
            }
            catch (MalformedURLException mue) {
                _log.warn(String.format("Malformed url cvm uri: %s; filePath: %s", _cvm.ResourceUri, downloadfile.getAbsolutePath()), mue);
                return Long.valueOf(FAILED_MALFORMED_URL);
            }
            catch (IOException ioe) {
                _log.warn(String.format("IOException cvm uri: %s; filePath: %s", _cvm.ResourceUri, downloadfile.getAbsolutePath()), ioe);
                return Long.valueOf(FAILED_IOEXCEPTION);
            }
        }
        catch (Exception e) {
            _log.error(String.format("Exception msg: %s, cvm uri: %s", e.getMessage(), _cvm.ResourceUri), e);
            return Long.valueOf(FAILED_UNKNOWN_EXCEPTION);
        }
        return Long.valueOf(SUCCESS);
    }
    
    
    /*
     * Invoked with the result of doInBackground.
     */
    @Override
    protected void onPostExecute(Long result) {
        super.onPostExecute(result);
        int res = result.intValue();
        if (_listener != null) {
            if (res == SUCCESS) {
                _listener.onDownloadComplete(_cvm);
            }
            else {
                _listener.onDownloadFailure(_cvm, res);
            }
        }        
    }

    /*
     * Invoked from publishProgress method call.
     */
    @Override
    protected void onProgressUpdate(Long... values) {
        super.onProgressUpdate(values);
        if (values.length >= 3) {
            _log.info(String.format("Progress: %d, Size Downloaded: %d, Total Size: %d", values[0], values[1], values[2]));
            // Publish the progress intent.
            if (_listener != null) {
                _listener.onDownloadProgress(_cvm, values[0], values[1], values[2]);
            }
            else {
                _log.warn("no progress reporting happening...");
            }
        }
    }

    /**
     * AsyncTask calls this instead of onPostExecute once the task is cancelled, so the listener
     * hears of neither completion nor failure.
     */
    @Override
    protected void onCancelled() {
        super.onCancelled();
        _log.info(String.format("Thread Cancelled."));
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    /**
     * Copies the stream, publishing progress every few iterations
     * depending on the file length.
     */
    private void copyStream(InputStream input, OutputStream output, long fileLength) throws IOException {
        // With a length of 5,000,000 bytes the rate is 300, and the first two reads both publish
        // (iteration -1, then 0). After that every 300th read publishes, about every 300 KB when
        // reads fill the buffer; at 307,200 bytes the progress is 307200 * 100 / 5000000 = 6.
        byte[] buffer = new byte[1024];
        long total = 0;
        long iteration = -1;
        int count;

        while ((count = input.read(buffer, 0, 1024)) != -1) {
            // Cancellation is checked after a read and before its write, so the chunk just read is
            // dropped and the method returns normally.
            if (isCancelled() == true) {
                break;
            }
            output.write(buffer, 0, count);
            total += count;

            final int progressRate;
            // Larger files publish less often: above 10,000,000 bytes every 600 reads, above
            // 1,000,000 every 300, otherwise every 100.
            if (fileLength > 10000000) {
                progressRate = 600;               
            } else if (fileLength > 1000000) {
                progressRate = 300;                
            } else {
                progressRate = 100;                
            }

            if (iteration == -1 || iteration % progressRate == 0) {
                if (fileLength > 0) {
                    long progress = (total * 100 / fileLength);
                    progress = fixBoundariesIfNeeded(progress);
                    publishProgress(Long.valueOf(progress), Long.valueOf(total), Long.valueOf(fileLength));
                }
                else {
                    // Unknown length, indicate no progress
                    publishProgress(Long.valueOf(-1), Long.valueOf(total), Long.valueOf(-1));
                }
            }
            iteration++;
        }
    }
    
    
    /**
     * Clamps the progress to the range 0..100.
     */
    private long fixBoundariesIfNeeded(long progress) {
        // Progress passes 100 when more bytes arrive than the length in use, as when the model's
        // Size stood in for it; 6,000 bytes against a Size of 5,000 gives 120, which is clamped to
        // 100.
        if (progress < 0) {
            progress = 0;
        }
        else if (progress > 100) {
            progress = 100;
        }
        return progress;        
    }
    
    
    /**
     * Creates download folder based on content type. Bails if
     * failed.
     */
    private File getDownloadFolder(ContentViewModel cvm) {
        // Media types not matched below leave the sub-folder name empty; when FileUtils returns
        // null, doInBackground returns FAILED_FOLDER_CREATION.
        String addOnFolder = "";
        if (cvm.isAudioItemOrDerivative()) {
            addOnFolder = _musicfolder;
            // For music, always update album name to folder.
            if (cvm.MusicItem != null && StringUtils.isEmpty(cvm.MusicItem.AlbumName) == false) {
                // Music goes under music/<album>; an album name that reduces to empty keeps the
                // file directly in music.
                String albumFolder = toFolderName(cvm.MusicItem.AlbumName);
                if (!albumFolder.isEmpty()) {
                    addOnFolder += File.separator + albumFolder;
                }
            }
        }
        else if (cvm.isVideoItemOrDerivative()) {
            addOnFolder = _videofolder;
        }
        else if (cvm.isImageItemOrDerivative()) {
            addOnFolder = _imagefolder;
        }
        return FileUtils.getDownloadFolder(_ctx, addOnFolder);
    }    
    
    /**
     * Turns a name into a single folder name by replacing path separators.
     */
    private static String toFolderName(String name) {
        // Both slash kinds and the platform separator become underscores, so AC/DC gives AC_DC
        // rather than a nested level; . and .. return empty so an album cannot name the current or
        // parent folder.
        String folder = name.replace('/', '_').replace('\\', '_').replace(File.separatorChar, '_');
        if (folder.equals(".") || folder.equals("..")) {
            return "";
        }
        return folder;
    }
    
    private final Context _ctx;
    private final IDownloadServiceEvents _listener;
    private ContentViewModel _cvm;
    
    /* Constants to create folder structure in the download storage area. */
    private final String _musicfolder = "music";
    private final String _imagefolder = "photo";
    private final String _videofolder = "video";    
    
    private final Logger _log = Logger.getLogger(DownloadFileTask.class.getSimpleName());
}
