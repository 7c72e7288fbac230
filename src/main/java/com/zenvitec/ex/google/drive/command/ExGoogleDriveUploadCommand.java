/*
 * Uploads a local file to Google Drive as a new file named after it, asking Drive to convert it,
 * and returns the created File resource. upload builds the metadata and content, prepares an
 * insert request, and runs it on an anonymous ExGoogleDriveAsyncTask on the AsyncTask thread pool,
 * blocking in get until it ends. The uploader's progress is forwarded to the optional
 * INtProgressUI. Auth I/O errors pass up to the base execute for recovery, and other upload
 * failures become CmException AP0056.
 */
package com.zenvitec.ex.google.drive.command;

import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.FileContent;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveAsyncTask;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.nt.INtProgressUI;

import java.io.IOException;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/******************************************************************************
 * @class   ExGoogleDriveUploadCommand
 * @brief   upload a file to Google Drive
 ******************************************************************************/
public class ExGoogleDriveUploadCommand extends ExGoogleDriveCommandBase<Void,Float,File> {

	/**************************************************************************
	 * @method	ExGoogleDriveUploadCommand
	 * @brief	constructor
	 **************************************************************************/
    public ExGoogleDriveUploadCommand(@Nonnull Drive drive, @Nonnull ExGoogleDriveManagerInner mng, @Nonnull java.io.File file, @Nonnull String mimeType, @Nullable INtProgressUI progress) {
    	// The MIME type describes the local file's content and is sent as the type of the upload
    	// body.
    	super(drive, mng);
    	m_file = file;
    	m_mimeType = mimeType;
    	m_progress = progress;
    }

    /**************************************************************************
     * @method	executeInner
     * @brief	upload file
     * @return	uploaded File resource
     **************************************************************************/
    @Override
    public File executeInner() throws IOException, CmException {
        try {
        	// Returns only after the background upload has finished, because upload blocks on the
        	// task.
        	return upload();
        } catch (GoogleAuthIOException ex) {
            throw ex;
        } catch (IOException ex) {
            // Non-auth failures, including a missing local file or a failed request, become AP0056
            // with the original message appended.
            throw new CmException("AP0056", String.format("failed to upload (Google Drive) %s", ex.getMessage()));
        } catch (InterruptedException ex) {
            throw new CmException("AP0056", String.format("failed to upload (Google Drive) %s", ex.getMessage()));
        } catch (ExecutionException ex) {
            throw new CmException("AP0056", String.format("failed to upload (Google Drive) %s", ex.getMessage()));
        }
    }

    /**************************************************************************
     * @method	upload
     * @brief	upload file
     **************************************************************************/
    private @Nullable File upload() throws IOException, InterruptedException, ExecutionException {
        // META DATA
        File fileMetaData = new File();
    	// Only the title is set, so Drive picks the other properties, such as the parent folder.
    	fileMetaData.setTitle(m_file.getName());

        // FILE CONTENT
    	final FileContent content = new FileContent(m_mimeType, m_file);
    	
    	// INSERT
        final Drive.Files.Insert insert = getDriveService().files().insert(fileMetaData, content);
        // Conversion asks Drive to store the upload in the matching Google Docs format where one
        // exists.
        insert.setConvert(true);
        
        // Stored in m_task so that the base execute can check the errors the task recorded after
        // get returns.
        m_task = new ExGoogleDriveAsyncTask<Void,Float,File>() {
			@Override
			protected @Nullable File doInBackgroundInner(Void ... params) throws IOException {
		        final MediaHttpUploader uploader = insert.getMediaHttpUploader();
		        // Direct upload sends the whole file in one request instead of a resumable
		        // session, so an interrupted upload starts over.
		        uploader.setDirectUploadEnabled(true);
		        if (null != m_progress) {
		        	MediaHttpUploaderProgressListener listener = new MediaHttpUploaderProgressListener() {
                        @Override
                        public void progressChanged(MediaHttpUploader uploader) throws IOException {
                            switch (uploader.getUploadState()) {
                              case MEDIA_IN_PROGRESS:
                            	// getProgress is the fraction of bytes sent, for example 0.25
                            	// after a quarter of the file; onProgressUpdate is called
                            	// directly, so the UI callback runs on the upload thread.
                            	onProgressUpdate((float)uploader.getProgress());
                                break;
                                    
                              case MEDIA_COMPLETE:
                            	onProgressUpdate(1.0f);
                                // The listener is detached after completion so nothing more is
                                // reported.
                                uploader.setProgressListener(null);
                                break;
                                    
                              case NOT_STARTED:
                                break;
                                    
                              default:
                                break;
                            }
                        }
		        	};
		        	uploader.setProgressListener(listener);
		        }
                // Blocks on the upload and returns the File resource Drive created, which becomes
                // the task's result.
                return insert.execute();
			}

            @Override
            protected void onProgressUpdate(Float ... values) {
                // The superclass is called first, then only the first value is forwarded to the
                // progress UI.
                super.onProgressUpdate(values);
                if (null != values) {
                    if (values.length > 0) {
                        final INtProgressUI progress = m_progress;
                        if (null != progress) {
                            progress.progress(values[0]);
                        }
                    }
                }
            }
        };

        if (null != m_task) {
            // The thread pool executor keeps the upload from waiting behind tasks on AsyncTask's
            // default serial executor.
            m_task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }

        // get blocks the calling thread until the task ends and returns its result; interruption
        // or a failure in the task becomes AP0056.
        return (null != m_task) ? m_task.get() : null;
    }

    
    /**************************************************************************
     * @field	m_file
     * @brief	file to upload
     **************************************************************************/
    private @Nonnull java.io.File m_file;
    

    /**
     * Used as the content type of the FileContent body.
     */
    private @Nonnull String m_mimeType;


    /**
     * Optional; when null no progress listener is set and nothing is reported.
     */
    private @Nullable INtProgressUI m_progress;
}
