/*
 * Converts an Office document to PDF through Drive using the manager. It logs in if needed, then
 * uploads the file, or lets the user choose one when the file or MIME type is missing. It then
 * downloads the converted PDF to m_pdfOutFile and deletes the uploaded copy from Drive. Any
 * exception is caught and kept for getException, and the progress UI is split evenly between the
 * upload and download steps.
 */
package com.zenvitec.ex.google;

import com.zenvitec.extensionkit.googledrive.ImportCancelException;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtProgressableRangeShifter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExGoogleDriveImportActivityDelegate {


	@Nonnull
	private ExGoogleDriveManagerInner m_mng;

	@Nonnull
	private File        m_pdfOutFile; // PDFの出力先ファイル

	@Nullable
	private INtProgressUI     m_progress;

	@Nullable
	private Exception   m_ex;

	@Nullable
	private File       m_msOfficeFile; // Microsoft 系ファイルの自動選択のファイル
	@Nullable
	private String      m_msOfficeMime;

    public ExGoogleDriveImportActivityDelegate(@Nonnull final ExGoogleDriveManagerInner mng,
                                               @Nullable final File msOfficeFile,
                                               @Nullable final String msOfficeMime,
                                               @Nonnull final File pdfOutFile,
                                               @Nullable final INtProgressUI progress) {
	    m_mng = mng;
        m_msOfficeFile = msOfficeFile;          m_msOfficeMime = msOfficeMime;
	    m_pdfOutFile = pdfOutFile;

	    m_progress = progress;

	    m_ex = null;
    }

    public File getDownloadedPdfFile() {
        return m_pdfOutFile;
    }

	@Nullable
	public Exception getException() {
		return m_ex;
	}


	public boolean  importMsOffice() {

		assert ( m_pdfOutFile != null );

		boolean result = false;
		try {
			// Short-circuit: login is attempted only when the manager's drive is not already
			// authenticated.
			if ( m_mng.isOAuth2Authenticated() || m_mng.login() ) {
                // m_ex is set only by the catch below, so once a call has failed, later calls on
                // this delegate do no work and return false.
                if (m_ex == null) {
				    result = importMsOfficeInner(m_msOfficeFile, m_msOfficeMime, m_progress);
                }
			}
		} catch (Exception lastEx) {
			m_ex = lastEx;
		}

		return result;
	}

	
	private boolean importMsOfficeInner(@Nullable final File msOfficeFile,
                                        @Nullable final String msOfficeMime,
                                        @Nullable final INtProgressUI progress) throws ImportCancelException {
		NtProgressableRangeShifter uploadProgress = null;
		NtProgressableRangeShifter downloadProgress = null;

		if ( progress != null )  {
            // Both shifters wrap the same UI: the upload gets the range 0.0–0.5 and the download
            // gets 0.5–1.0.
            uploadProgress = new NtProgressableRangeShifter(progress, 0.0f, 0.5f);
            downloadProgress = new NtProgressableRangeShifter(progress, 0.5f, 1.0f);
		}

		boolean result = false;

		// The download runs only after a successful upload. The delete sits in finally, so it runs
		// even when the download throws ImportCancelException, but not when the upload failed.
		if ( msOfficeFileUpload(msOfficeFile, msOfficeMime, uploadProgress )) {

			try {

				result = pdfFileDownload(downloadProgress);

			} finally {
				uploadedFileDelete();
			}
		}

		return result;
	}

	private boolean   msOfficeFileUpload(@Nullable final File msOfficeFile, @Nullable final String msOfficeMime, @Nullable final INtProgressUI progress) throws ImportCancelException {

		Map<String, Object> commandParams = new HashMap<String, Object>();
		// The progress entry is always added, even as null; the manager reads it only when the key
		// exists.
		commandParams.put("progress", progress);

		boolean result=false;
		// Both a file and a MIME type are needed for a direct upload. If either is null, only the
		// progress entry goes to the choosing upload.
		if ( msOfficeFile != null && msOfficeMime != null  ) {
			commandParams.put("file", msOfficeFile);
			commandParams.put("MIME", msOfficeMime);

			result = m_mng.upload(commandParams);
		} else {
			result = m_mng.uploadWithChoise(commandParams);
		}
		return result;
	}

	private boolean   pdfFileDownload(@Nullable final INtProgressUI progress) throws ImportCancelException {

		Map<String, Object> commandParams = new HashMap<String, Object>();
		commandParams.put("progress", progress);
		// The key names here must match the ones processCommand reads.
		commandParams.put("pdfOutFile", m_pdfOutFile);
		boolean result = m_mng.download(commandParams);
        if (result) {
            // After a successful download, m_progress refers to the download range shifter instead
            // of the original UI.
            m_progress = progress;
        }
        return result;
	}

	/**
	 *  アップロードしたファイルをDrive上から削除する
	 *  PDFダウンロード完了 or 失敗したときにコールされる
	 */
	private void uploadedFileDelete() throws ImportCancelException {
		m_mng.delete();
	}

}
