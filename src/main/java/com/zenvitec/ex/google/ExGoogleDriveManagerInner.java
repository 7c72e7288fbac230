/*
 * Runs Drive actions as command objects. Each public action fills a String-keyed parameter map and
 * calls processCommand, which picks a command, creates the DriveObject on first use or after
 * disposal, executes the command and writes its result object back under "result". Download and
 * delete act on m_uploadedFile, so they depend on an uploaded file being set through
 * setUploadedFile first. Activity results are forwarded to registered listeners and then trigger a
 * retry of m_lastCommand. Static helpers check authentication by blocking on a token task and keep
 * the account name in NtUserDefaults.
 */
package com.zenvitec.ex.google;

import android.content.Intent;
import android.os.AsyncTask;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.model.File;
import com.zenvitec.ex.google.command.ExGoogleDriveCommandBase;
import com.zenvitec.ex.google.drive.DriveObject;
import com.zenvitec.ex.google.drive.command.ExGoogleDriveIntentResultListener;
import com.zenvitec.extensionkit.ExtensionKitConstants;
import com.zenvitec.extensionkit.googledrive.AbstractGoogleDriveActivity;
import com.zenvitec.nt.INtProgressUI;
import com.zenvitec.nt.NtUserDefaults;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExGoogleDriveManagerInner implements ExGoogleDriveIntentResultListener {

	@Nonnull private AbstractGoogleDriveActivity m_activity;
	@Nullable private DriveObject                m_drive = null;

	@Nullable private File                m_uploadedFile = null;

	/**
	 * 前回に使用したコマンド
	 *
	 * ※ onActivityResult() の結果、前回のコマンドにリトライさせる処理の為に保持しておく。
	 */
	@Nullable
	private ExGoogleDriveCommandBase<?> m_lastCommand;

    @Nonnull
    private Set<ExGoogleDriveIntentResultListener> m_resultListeners;  // Activity結果を通知するリスナー

	@Nullable
	public DriveObject getDrive() { return m_drive; }

	/**
	 * Each time a drive is set, the saved user name is restored into DriveObject.
	 */
	private void setDrive(@Nonnull final DriveObject drive){ m_drive = drive; userNameSetting(); }

	public void setUploadedFile(@Nullable final File file ) { m_uploadedFile = file; }

	@Nonnull
	public AbstractGoogleDriveActivity getActivity() { return m_activity; }

	@Nullable
	public ExGoogleDriveCommandBase<?> getLastCommand() { return m_lastCommand; }

	/**
	 * Listeners are held in a HashSet, so adding the same listener twice registers it once, and
	 * the order of notification is not fixed.
	 */
	public void addResultListener( @Nonnull final ExGoogleDriveIntentResultListener listener ) { m_resultListeners.add(listener); }

	public void removeResultListener( @Nonnull final ExGoogleDriveIntentResultListener listener ) { m_resultListeners.remove(listener); }

	public ExGoogleDriveManagerInner(@Nonnull final AbstractGoogleDriveActivity activity )
	{
		m_activity = activity;
		m_lastCommand = null;

		m_resultListeners = new HashSet<ExGoogleDriveIntentResultListener>();
	}


	/**
	 * GoogleDriveへのログインコマンド.
	 *
	 * @return ログインとユーザー選択が終わっているか
	 */
	public boolean login() {
		// ログイン状態を確認、ユーザー選択が終わっていなければ（初回であれば）選択画面を出す
		Map<String, Object> commandParams = new HashMap<String, Object>();
		// Returns true only if the command ran and put a Boolean true under "result". A missing or
		// non-Boolean result gives false.
		if( processCommand( ExGoogleDriveCommand.GOOGLEDRIVE_LOGIN, commandParams )) {
			Object ret = commandParams.get("result");
            if (ret instanceof Boolean) {
			    return (Boolean) ret;
            }
		}
        return false;
	}

	/**
	 * GoogleDrive ログアウトコマンド
	 */
	public boolean logout() {
		// ログアウト処理
		Map<String, Object> commandParams = new HashMap<String, Object>();
		return processCommand( ExGoogleDriveCommand.GOOGLEDRIVE_LOGOUT, commandParams );
	}

	/**
	 * Googleへのログアウトを行う.
	 */
	public static void      logoutAsync(@Nullable final Runnable complete) {
		DriveObject.logoutAsync(complete);
	}

	/**
	 * GoogleDriveへのアップロードコマンド実行
	 * アップロード対象、対象ドキュメントのMIMEはコマンドパラメータを通して指定.
	 * @param commandParams : アップロード対象、対象ドキュメントのMIMEを持つMap<String, Object>
	 * @return アップロード、そのルーチン内での各種リトライ判定が成功しているか
	 */
	public boolean upload(@Nonnull final Map<String, Object> commandParams) {
		// Reads the keys "file", "MIME" and "progress" from commandParams and also writes "result"
		// into it.
		return processCommand(ExGoogleDriveCommand.GOOGLEDRIVE_UPLOAD, commandParams);
	}

	/**
	 * GoogleDriveへのアップロードコマンド（ユーザーにファイル選択を伴うロジック）実行
	 * アップロード対象、対象ドキュメントのMIMEはコマンドパラメータを通して指定.
	 * @param commandParams : アップロード対象、対象ドキュメントのMIMEを持つMap<String, Object>
	 * @return アップロード、そのルーチン内での各種リトライ判定が成功しているか
	 */
	public boolean uploadWithChoise(@Nonnull final Map<String, Object> commandParams) {
		return processCommand(ExGoogleDriveCommand.GOOGLEDRIVE_UPLOAD_WITH_CHOOSE, commandParams);
	}

	/**
	 * UploadしたFileをDownloadするコマンド
     * 引数が無ければ、ダウンロードしない。
	 * @param commandParams : ダウンロード結果PDFファイル出力先を持つ Map<String, Object>
	 * @return ダウンロード、そのルーチン内での各種リトライ判定が成功しているか
	 */
	public boolean download(@Nonnull final Map<String, Object> commandParams) {
		// Needs the "pdfOutFile" key and a set m_uploadedFile; without either, no command is built
		// and false is returned.
		return processCommand(ExGoogleDriveCommand.GOOGLEDRIVE_DOWNLOAD, commandParams);
	}

	/**
	 * アップロードしたFileをDelete
	 */
	public boolean delete(){
		Map<String, Object> commandParams = new HashMap<String, Object>();
		// Deletes m_uploadedFile; returns false without doing anything when none is set.
		return processCommand( ExGoogleDriveCommand.GOOGLEDRIVE_DELETE, commandParams );
	}


	private boolean processCommand(@Nonnull final ExGoogleDriveCommand cmd, @Nonnull final Map<String, Object> commandParams)
	{
		ExGoogleDriveCommandBase<?> command = null;
        switch(cmd){

            case GOOGLEDRIVE_LOGIN: {
                command = new ExGoogleDriveCommandBase.ExGoogleLoginCommand(this);
                break;
            }
            case GOOGLEDRIVE_LOGOUT: {
                command = new ExGoogleDriveCommandBase.ExGoogleLogoutCommand(this);
                break;
            }
	        case GOOGLEDRIVE_UPLOAD: {

		        java.io.File file = null;
				// A missing key leaves the value null, while a value of the wrong type throws
				// ClassCastException at the cast.
				if( commandParams.containsKey("file"))
					file = (java.io.File)commandParams.get("file");

                String mime = null;
		        if( commandParams.containsKey("MIME"))
    		        mime = (String)commandParams.get("MIME");

				INtProgressUI progress = null;
				if( commandParams.containsKey("progress"))
					progress = (INtProgressUI)commandParams.get("progress");

                // With no file or no MIME type, command stays null and processCommand returns
                // false.
                if (file != null && mime != null) {

					command =  new ExGoogleDriveCommandBase.ExGoogleUploadCommand(this,
                            file, mime, progress);
                }

                break;
            }
            case GOOGLEDRIVE_DOWNLOAD: {
				INtProgressUI progress = null;
				if( commandParams.containsKey("progress"))
					progress = (INtProgressUI)commandParams.get("progress");

				java.io.File pdfOutFile = null;
				if ( commandParams.containsKey("pdfOutFile"))
					pdfOutFile = (java.io.File)commandParams.get("pdfOutFile");

                // m_uploadedFile is read here, not taken from commandParams, so the download
                // depends on a file set earlier.
                if( m_uploadedFile!= null && pdfOutFile != null ) {
                    command = new ExGoogleDriveCommandBase.ExGoogleDownloadCommand(this, m_uploadedFile, pdfOutFile, progress );
                }
                break;
            }

            case GOOGLEDRIVE_DELETE: {

                if( m_uploadedFile!= null ) {
                    command = new ExGoogleDriveCommandBase.ExGoogleDeleteCommand(this, m_uploadedFile );
                }
                break;
            }


        }

        // Any enum value without a case, or a case whose inputs were missing, leaves command null.
        if (command != null) {

            DriveObject drive = getDrive();
            // The drive is created lazily on the first command and re-created once it is disposed;
            // setDrive also restores the saved user name.
            if (drive == null  || drive.isDisposed() == true) {
                drive  = DriveObject.create(getActivity());
                setDrive(drive);
            }


            // The result object is written back even when execute fails, and it replaces any
            // "result" entry the caller had put in the map.
            final boolean execute = command.execute(true, drive );
            Object result = command.getResultObject();
            commandParams.put("result", result);

            return execute;
        } else {
            return false;
        }

    }

    public boolean isOAuth2Authenticated() {

        DriveObject drive = getDrive();

	    // False while no drive exists yet, even if an account was chosen before.
	    return (drive != null &&
                    isOAuth2Authenticated(drive.getCredential())
                        == ExGoogleDriveCommand.GOOGLEDRIVE_AUTH_OK );
    }


	public static ExGoogleDriveCommand isOAuth2Authenticated( @Nullable final GoogleAccountCredential credential ) {

		String accountName = null;
		if ( credential != null )
			accountName = credential.getSelectedAccountName();

		// With no account name, no network call is made.
		if ( accountName == null ) { // せめて Account Name は必要
			return ExGoogleDriveCommand.GOOGLEDRIVE_NEED_ACCOUNTNAME;
		} else {
			// accountName に加えて、accessToken が取得できるかも確認する。
			String accessToken = null;
			try {
				ExGoogleDriveGetTokenAsyncTask getTokenTask = new ExGoogleDriveGetTokenAsyncTask(credential);

				// The task runs on the thread pool, and get() blocks the calling thread until the
				// token request ends.
				getTokenTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
				accessToken = getTokenTask.get(); // 通信処理が終わるまで待つこと。
				// The task stores auth and IO failures instead of throwing them, so they come back
				// as a null token and lead to GOOGLEDRIVE_NEED_DRIVE_AUTH. The same happens for
				// the get() exceptions caught below.
				if (accessToken != null )
					return ExGoogleDriveCommand.GOOGLEDRIVE_AUTH_OK;

				 // 以下例外は認証チェックのため無視。
			} catch ( CancellationException ex ) {

			} catch ( InterruptedException ex ) {

			} catch ( ExecutionException ex) {
			}
		}

		return ExGoogleDriveCommand.GOOGLEDRIVE_NEED_DRIVE_AUTH;
	}


	public static void  setUserNameSetting( @Nullable final String userName ) {

		NtUserDefaults defaults = NtUserDefaults.getInstance();
        // A null name removes the saved key, and null is still passed to DriveObject.
        if ( userName != null ) {
            defaults.setValue(ExtensionKitConstants.Keys.KEY_GOOGLEDRIVE_ACCOUNT_NAME, userName);
        } else {
	        defaults.removeValue(ExtensionKitConstants.Keys.KEY_GOOGLEDRIVE_ACCOUNT_NAME);
        }
        DriveObject.setUserName(userName);
	}

	/**
	 * 保存済みユーザー名の復元
	 * 　最終処理時のユーザー保存値を呼び出す。
	 */
	public static void userNameSetting() {
		NtUserDefaults defaults = NtUserDefaults.getInstance();

		// 保管場所が確立して無い場合の対応。
		if(defaults == null ) return;

		// If no name is saved, DriveObject keeps whatever user name it already has.
		String userName = defaults.getStringValue(ExtensionKitConstants.Keys.KEY_GOOGLEDRIVE_ACCOUNT_NAME);
		if( userName != null )
			DriveObject.setUserName(userName);
	}


	/**
	 * Activity遷移時のハンドリング.
	 */
	@Override
	public void handleActivityResult(@Nonnull final ExGoogleDriveCommand action, final int resultCode, @Nullable final Intent intent) {

		// リスナーへの通知（各Command結果）
		for (ExGoogleDriveIntentResultListener listener : m_resultListeners) {
            if (listener != null) {
				listener.handleActivityResult(action, resultCode, intent);
			}
		}

		// 前回のコマンドをリトライする
		DriveObject drive = getDrive();
		// The retry happens only when a last command and a drive both exist, and it calls execute
		// with false where processCommand passes true.
		if( m_lastCommand != null && drive != null ) {
			m_lastCommand.execute(false, drive);
		}

	}


	// Microsoft Office ファイルの PDF インポート
	@Nullable
	private ExGoogleDriveImportActivityDelegate m_importDelegate;

	/**
	 *  Google Drive を経由した Office→PDF インポートメイン処理開始
	 *
	 */
	public boolean importMsOffice(@Nullable final java.io.File msOfficeFile,
                                  @Nullable final String msOfficeMime,
                                  @Nonnull final java.io.File pdfOutFile,
                                  @Nullable final INtProgressUI progress )
	{
        // Each call replaces the previous delegate, so getException reports only the most recent
        // import.
        m_importDelegate = new ExGoogleDriveImportActivityDelegate(this, msOfficeFile, msOfficeMime, pdfOutFile, progress);
		return (m_importDelegate != null) ? m_importDelegate.importMsOffice() : false;
	}

	@Nullable
	public Exception getException() {
		return (m_importDelegate != null) ? m_importDelegate.getException() : null;
	}


    // ------------------------------------------------------------------------
    //
    // ExGoogleDriveCommand
    //
    // ------------------------------------------------------------------------
    public enum ExGoogleDriveCommand
    {
        /**
         * CODE_START shares 50000 with LOGIN, and CODE_END shares 51003 with NEED_PLAYSERVICES.
         * These two markers only bound the range used by isGoogleDriveCommand.
         */
        GOOGLEDRIVE_CODE_START(50000),
        GOOGLEDRIVE_LOGIN(50000),
        GOOGLEDRIVE_LOGOUT(50001),
        GOOGLEDRIVE_USERINFO(50002),        // ユーザー情報取得
        GOOGLEDRIVE_UPLOAD(50003),
        GOOGLEDRIVE_UPLOAD_WITH_CHOOSE(50004),
        GOOGLEDRIVE_DOWNLOAD(50005),
        GOOGLEDRIVE_DELETE(50006),
        GOOGLEDRIVE_NOP(50007),
        GOOGLEDRIVE_AUTH_OK(51000),
        GOOGLEDRIVE_NEED_ACCOUNTNAME(51001),
        GOOGLEDRIVE_NEED_DRIVE_AUTH(51002),
        GOOGLEDRIVE_NEED_PLAYSERVICES(51003),

        GOOGLEDRIVE_CODE_END(51003);


        private int m_value;

        public int intValue() { return m_value; }

        ExGoogleDriveCommand(int value) {
            m_value = value;
        }

        public static boolean isGoogleDriveCommand( int code ) {
            // The range is inclusive at both ends. For example, 50500 passes this check, yet
            // create maps it to GOOGLEDRIVE_NOP.
            if ( GOOGLEDRIVE_CODE_START.intValue() <= code  &&  code <= GOOGLEDRIVE_CODE_END.intValue() )
                return true;

            return false;
        }


        /**
         * 50000 maps to GOOGLEDRIVE_LOGIN and 51003 to GOOGLEDRIVE_NEED_PLAYSERVICES, never to the
         * markers. Any unlisted code, 50007 included, falls through to GOOGLEDRIVE_NOP.
         */
        public static ExGoogleDriveCommand create(int requestCode)
        {
            switch ( requestCode ) {
                case 50000: return GOOGLEDRIVE_LOGIN;
                case 50001: return GOOGLEDRIVE_LOGOUT;
                case 50002: return GOOGLEDRIVE_USERINFO;
                case 50003: return GOOGLEDRIVE_UPLOAD;
                case 50004: return GOOGLEDRIVE_UPLOAD_WITH_CHOOSE;
                case 50005: return GOOGLEDRIVE_DOWNLOAD;
                case 50006: return GOOGLEDRIVE_DELETE;

                case 51000: return  GOOGLEDRIVE_AUTH_OK;
                case 51001: return  GOOGLEDRIVE_NEED_ACCOUNTNAME;
                case 51002: return  GOOGLEDRIVE_NEED_DRIVE_AUTH;
                case 51003: return  GOOGLEDRIVE_NEED_PLAYSERVICES;

                default: return GOOGLEDRIVE_NOP;
            }
        }
    }

}
