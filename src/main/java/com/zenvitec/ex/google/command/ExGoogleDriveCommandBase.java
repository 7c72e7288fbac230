/*
 * Defines commands that each run one Google Drive operation through the DriveObject held by the
 * manager, reporting success as a boolean and exposing a typed result. The abstract base
 * implements execute as a template: it skips all work when the passed DriveObject is disposed,
 * otherwise it calls the subclass's executeInner and keeps any CmException instead of throwing it.
 * Callers read getResultObject and getException after execute returns, and both stay null when
 * nothing ran. Subclasses look up the DriveObject from the manager on each run, do nothing when it
 * is null, and still report true.
 */
package com.zenvitec.ex.google.command;

import com.google.api.services.drive.model.File;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.ex.google.drive.DriveObject;
import com.zenvitec.nt.INtProgressUI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/* ****************************************************************** */
/*

                   GoogleAPIのタスクをやり取りするinterfaceです。

*/
/* ****************************************************************** */
public interface ExGoogleDriveCommandBase<Result> {
	
	public Result getResultObject();

	public boolean execute(boolean isCheckLogin, @Nonnull DriveObject info);

	/* ****************************************************************** */

	abstract class ExGoogleDriveCommandAbstract<Result> implements ExGoogleDriveCommandBase<Result> {
		/**
		 * Set only when executeInner throws, and execute then returns false; a skip for a disposed
		 * DriveObject also returns false but leaves this null, so callers can tell the two cases
		 * apart.
		 */
		@Nullable
		private CmException m_ex;

		/**
		 * Written by subclasses through setResultObject; it stays null if the subclass found no
		 * DriveObject or the command was never run.
		 */
		@Nullable
		private Result m_resultObject;

		@Nonnull private final ExGoogleDriveManagerInner	m_driveManager;
		@Nonnull
		protected ExGoogleDriveManagerInner getDriveManager() {
			return m_driveManager;
		}

		@Nullable private final INtProgressUI				m_progress;

		@Nullable
		public Result getResultObject() {
			return m_resultObject;
		}

		protected void setResultObject(@Nullable Result obj) {
			m_resultObject = obj;
		}

		@Nullable
		public CmException getException() {
			return m_ex;
		}

		@Nullable
		protected INtProgressUI getProgressUI() {
			return m_progress;
		}

		/*--------------------------------------------------------------*/

		protected ExGoogleDriveCommandAbstract(@Nonnull ExGoogleDriveManagerInner mng) {
			this(mng, null);
		}

		protected ExGoogleDriveCommandAbstract(@Nonnull ExGoogleDriveManagerInner mng, @Nullable INtProgressUI progress) {
			m_driveManager = mng;
			m_progress = progress;
		}

		/*--------------------------------------------------------------*/

		/**
		 * 破棄されていなければexecuteInnerを実行し、CmExceptionは保持します
		 */
		public final boolean execute(boolean isCheckLogin, @Nonnull DriveObject info) {
			// Starts false so that both a disposed DriveObject and a caught CmException report
			// failure; ret only takes executeInner's value when that method returns normally.
			boolean ret = false;
			
			if (!info.isDisposed()){
				try {
					ret = executeInner();

				}catch(CmException e) {
					m_ex = e;
				}
			}
			
			return ret;
		}

		/**
		 * Does the actual Drive work, and any CmException it throws is captured by execute rather
		 * than passed on.
		 */
		protected abstract boolean executeInner() throws CmException;

	}

	/* ****************************************************************** */

	class ExGoogleLoginCommand extends ExGoogleDriveCommandAbstract<Boolean> {

		public ExGoogleLoginCommand(@Nonnull ExGoogleDriveManagerInner mng){
			super(mng);
		}

		@Override
		protected boolean executeInner() throws CmException {

			// The DriveObject is looked up at run time, so a null drive leaves the result null
			// while the command still returns true.
			DriveObject drive = getDriveManager().getDrive();

			if (drive != null) {
				// The result is the Boolean from DriveObject.login, which turns a null command
				// outcome into false.
				setResultObject(drive.login(getDriveManager()));
			}

			return true;
		}

	}

	class ExGoogleLogoutCommand extends ExGoogleDriveCommandAbstract<Boolean> {

		public ExGoogleLogoutCommand(@Nonnull ExGoogleDriveManagerInner mng){
			super(mng);
		}

		@Override
		protected boolean executeInner() {
			// DriveObject.logout blocks until the token lookup finishes and swallows its own
			// errors, so null is passed to setUserNameSetting even when revocation failed.
			DriveObject.logout();
			ExGoogleDriveManagerInner.setUserNameSetting(null);
			return true;
		}

	}

	class ExGoogleUploadCommand extends ExGoogleDriveCommandAbstract<File> {

		@Nonnull private final java.io.File m_file;
		@Nonnull private final String m_mimeType;

		public ExGoogleUploadCommand(@Nonnull ExGoogleDriveManagerInner mng,
									 @Nonnull java.io.File file,
									 @Nonnull String mimeType,
									 @Nullable INtProgressUI progress){
			super(mng, progress);
			m_file = file;
			m_mimeType = mimeType;
		}

		@Override
		protected boolean executeInner() throws CmException {
			final DriveObject drive = getDriveManager().getDrive();

			if (m_file != null && drive != null) {
				final File uploaded = drive.upload(getDriveManager(), m_file, m_mimeType, getProgressUI());
				setResultObject(uploaded);
				// The uploaded File becomes this command's result and is also handed to the
				// manager; it can be null when DriveObject.upload found no Drive service.
				getDriveManager().setUploadedFile(uploaded);
			}

			return true;
		}
	}

	class ExGoogleDownloadCommand extends ExGoogleDriveCommandAbstract<Void> {

		@Nonnull private final File m_file;
		@Nonnull private final java.io.File m_downloadedFile;

		public ExGoogleDownloadCommand(@Nonnull ExGoogleDriveManagerInner mng,
									   @Nonnull File file,
									   @Nonnull java.io.File downloadedFile,
									   @Nullable INtProgressUI progress) {
			super(mng, progress);
			m_file = file;
			m_downloadedFile = downloadedFile;
		}

		@Override
		protected boolean executeInner() throws CmException {
			final DriveObject drive = getDriveManager().getDrive();
			if (drive != null) {
				// No result object is set, so success shows only through the return value and
				// getException.
				drive.download(getDriveManager(), m_file, m_downloadedFile, getProgressUI());
			}
			return true;
		}
	}

	class ExGoogleDeleteCommand extends ExGoogleDriveCommandAbstract<Void> {

		@Nonnull private final File m_file;

		public ExGoogleDeleteCommand(@Nonnull ExGoogleDriveManagerInner mng, @Nonnull File file) {
			super(mng);

			m_file = file;
		}

		@Override
		protected boolean executeInner() throws CmException {
			final DriveObject drive = getDriveManager().getDrive();

			if (drive != null) {
				// Like download, this leaves the result null; a CmException from the delete is
				// kept by execute.
				drive.delete(getDriveManager(), m_file);
			}
			return true;
		}
	}

}
