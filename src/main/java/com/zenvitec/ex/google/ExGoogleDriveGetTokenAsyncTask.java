/*
 * Gets a fresh OAuth token for the credential's selected account and keeps it for getToken and
 * hasToken. run does the work on the caller's thread. It invalidates the token currently held for
 * the account, then asks for a new one. As a task, doInBackgroundInner calls run, so a failure is
 * stored by the base class and the result is null.
 */
package com.zenvitec.ex.google;

import android.accounts.Account;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class ExGoogleDriveGetTokenAsyncTask extends ExGoogleDriveAsyncTask<Void,Void,String> {

	@Nullable
	private final GoogleAccountCredential m_credential;
	@Nullable
	private         String m_token = null;

	public ExGoogleDriveGetTokenAsyncTask(@Nullable final GoogleAccountCredential cred ) {
		super();
		m_credential = cred;
	}


	/**
	 * コンストラクタ
	 * @param cred : トークン取得に使う認証情報
	 * @param exec : 終了後に呼ばれる Runnable派生インスタンス
	 */
	public ExGoogleDriveGetTokenAsyncTask(@Nullable final GoogleAccountCredential cred, @Nonnull final Runnable exec ) {
		super(exec);
		m_credential = cred;

	}


	@Nullable
	public String getToken() {
		return m_token;
	}

	public boolean hasToken() {
		return ( m_token != null );
	}


	@Nullable
	@Override
	protected String doInBackgroundInner( @Nonnull final Void[] params) throws IOException, GoogleAuthException {
		// Exceptions from run pass up to doInBackground, which stores them; the returned token is
		// then null.
		this.run();
		return m_token;
	}

	/**
	 * ExGoogleDriveGetTokenAsyncTaskのRunnable部
	 * 古いトークンを無効化してから、改めてトークンを取得する。
	 */
	public void run() throws IOException, GoogleAuthException {
		// Cleared first, so a null credential, a missing account or a thrown exception leaves
		// hasToken false.
		m_token = null;

		if (m_credential != null ) {

			Account account = m_credential.getSelectedAccount(); // nullになっていないか確認する
			// Without a selected named account no token is requested, and the result stays null.
			if (account != null && account.name != null ) {

				String currentToken = m_credential.getToken();
				// Invalidating the current token first makes the next getToken fetch a new token
				// instead of returning the cached one.
				m_credential.getGoogleAccountManager().invalidateAuthToken(currentToken);
				m_token = m_credential.getToken();
			}
		}
	}

}
