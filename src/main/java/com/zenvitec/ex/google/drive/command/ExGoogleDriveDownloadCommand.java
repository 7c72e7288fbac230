/*
 * Downloads the PDF export of a Google Drive file into a local file and reports progress to an
 * optional UI. download looks up the "application/pdf" entry in the file's export links, starts a
 * DownloadAsyncTask on the AsyncTask thread pool and blocks in get until it finishes. The task
 * streams the data through the given MediaHttpDownloader and forwards its progress to the
 * INtProgressUI. Missing links raise CmException codes GD1001 and GD1002, auth I/O errors pass up
 * to the base execute, and other download failures become GD1000.
 */
package com.zenvitec.ex.google.drive.command;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.googleapis.media.MediaHttpDownloaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveAsyncTask;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.nt.INtProgressUI;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/******************************************************************************
 * @class   ExGoogleDriveDownloadCommand
 * @brief   download a Google Drive file as PDF
 ******************************************************************************/
public class ExGoogleDriveDownloadCommand extends ExGoogleDriveCommandBase<Void, Float, Void> {

    /**************************************************************************
     * @method  constructor
     * @brief   constructor
     **************************************************************************/
    public ExGoogleDriveDownloadCommand(@Nonnull Drive drive, @Nonnull ExGoogleDriveManagerInner mng, @Nonnull File file, @Nonnull java.io.File pdfFile, @Nullable INtProgressUI progress, @Nonnull MediaHttpDownloader downloader) {
        // The downloader is supplied by the caller, and this command attaches a progress listener
        // to it, replacing any listener it already had, when a progress UI is given.
        super(drive, mng);
        m_file = file;
        m_pdfFile = pdfFile;
        m_progress = progress;
        m_downloader = downloader;
    }

    /**************************************************************************
     * @method  executeInner
     * @brief   download file
     **************************************************************************/
    @Override
    protected Void executeInner() throws IOException, CmException {
        try {
            // Returns only after the background download has finished, because download blocks on
            // the task.
            return download();
        } catch (GoogleAuthIOException ex) {
            throw ex;
        } catch (IOException ex) {
            // Non-auth I/O errors, such as a failed HTTP request or a failed write to the PDF
            // file, are reported as GD1000 with the original message appended.
            throw new CmException("GD1000", String.format("failed to download PDF (Google Drive) %s", ex.getMessage()));
        } catch (InterruptedException ex) {
            throw new CmException("GD1000", String.format("failed to download PDF (Google Drive) %s", ex.getMessage()));
        } catch (ExecutionException ex) {
            throw new CmException("GD1000", String.format("failed to download PDF (Google Drive) %s", ex.getMessage()));
        }
    }

    /**************************************************************************
     * @method	download
     * @brief	download file
     **************************************************************************/
    private Void download() throws IOException, CmException, InterruptedException, ExecutionException {
        // Export links exist only for files that Drive can export, so a missing map or PDF entry
        // ends the command before any task is created.
        final Map<String, String> exportLinks = m_file.getExportLinks();
        if (null == exportLinks) {
            throw new CmException("GD1001", "exportLinks not found (Google Drive)");
        }
        final String pdfURL = exportLinks.get("application/pdf");
        if (null == pdfURL) {
            throw new CmException("GD1002", "exportLinks for PDF not found (Google Drive)");
        }
        
        final GenericUrl url = new GenericUrl(pdfURL);
        
        // Kept in m_task so that the base execute can look at the errors the task recorded once
        // this method returns.
        m_task = new DownloadAsyncTask(url, m_pdfFile);
        if (null != m_task) {
            // The thread pool executor lets the download run in parallel instead of waiting behind
            // other tasks on AsyncTask's default serial executor.
            m_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
        if (null != m_task) {
            // Blocks the calling thread until doInBackground completes; an interruption or a
            // failure inside the task surfaces as InterruptedException or ExecutionException and
            // becomes GD1000.
            m_task.get();
        }
        
        return null;
    }

    /**************************************************************************
     * @class   DownloadAsyncTask
     * @brief   downloads the file in background
     **************************************************************************/
    private class DownloadAsyncTask extends ExGoogleDriveAsyncTask<Void, Float, Void> {
        /**
         * Holds the export URL and the target file so the background thread does not read the
         * outer command's fields for them.
         */
        public DownloadAsyncTask(@Nonnull GenericUrl url, @Nonnull java.io.File file) {
            m_url = url;
            m_toDownloadFile = file;
        }
        
        /**********************************************************************
         * @method  doInBackgroundInner
         * @brief   writes the download into the target file
         **********************************************************************/
        @Override
        protected final @Nullable Void doInBackgroundInner(Void ... params) throws IOException {
            OutputStream out = null;
            // Read once into a local so the listener setup and the null check below use the same
            // value.
            final INtProgressUI progress = m_progress;
            try {
                // Opening the stream creates the target file or truncates an existing one, so a
                // failed download can leave a partial PDF behind.
                out = new FileOutputStream(m_toDownloadFile);
                if (null != progress) {
                    // The listener is installed only when a progress UI exists, so without one the
                    // downloader reports nothing.
                    m_downloader.setProgressListener(new MediaHttpDownloaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpDownloader downloader) throws IOException {
                            if (null != downloader) {
                                switch (downloader.getDownloadState()) {
                                  case MEDIA_IN_PROGRESS:
                                      // getProgress is the fraction of bytes received, for example
                                      // 524288 of 2097152 bytes gives 0.25; onProgressUpdate is
                                      // called directly, so the UI callback runs on the download
                                      // thread, not the main thread.
                                      DownloadAsyncTask.this.onProgressUpdate((float)downloader.getProgress());
                                      break;
                                      
                                  case MEDIA_COMPLETE:
                                      DownloadAsyncTask.this.onProgressUpdate(1.0f);
                                      // Detaching the listener after completion stops any later
                                      // progress calls from reaching the UI.
                                      m_downloader.setProgressListener(null);
                                      break;
                                      
                                  default:
                                      break;
                                }
                            }
                        }
                    });
                }
                // Blocks until the whole body is written to out; an I/O error is rethrown after
                // the stream is closed.
                m_downloader.download(m_url, out);
                
            } catch (IOException ex) {
                throw ex;
            } finally {
                if (null != out) {
                    try {
                        // A failure while closing is ignored so it cannot replace an exception
                        // already thrown by the download.
                        out.close();
                    } catch (IOException e) {
                    }
                }
            }
            return null;
        }

        @Override
        protected void onProgressUpdate(Float ... values) {
            // Only the first value is forwarded; for example a call with 0.5f shows half progress.
            if (null != values) {
                if (values.length > 0) {
                    final INtProgressUI progress = m_progress;
                    if (null != progress) {
                        progress.progress(values[0]);
                    }
                }
            }
        }

        @Nonnull
        private final GenericUrl m_url;
        @Nonnull
        private final java.io.File m_toDownloadFile;
    }

    
    /**
     * Must carry export links, including one keyed by the PDF MIME type, for the download to
     * start.
     */
    private @Nonnull File m_file;

    private @Nonnull java.io.File m_pdfFile;

    /**
     * Optional; when null no progress listener is set and nothing is reported.
     */
    private @Nullable INtProgressUI m_progress;

    private @Nonnull MediaHttpDownloader m_downloader;
}
