/*
 * Runs a subclass's doInBackgroundInner on the AsyncTask worker and keeps any IOException or
 * GoogleAuthException it throws in fields instead of letting it escape. After the task finishes,
 * callers read those fields through the getters. An optional Runnable, given to the constructor or
 * to setComplete, runs after the normal onPostExecute handling.
 */
package com.zenvitec.ex.google;

import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;

import java.io.IOException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * <p/>
 * 例外を保持し、終了後に Runnable を呼ぶ GoogleDrive 用 AsyncTask
 *
 */
public abstract class ExGoogleDriveAsyncTask<Params, Progress, Result>   extends AsyncTask<Params, Progress, Result> {

	@Nullable
	private        IOException      m_ex     = null;
	@Nullable
	private        GoogleAuthException  m_authEx = null;
	            // 外部から参照するための例外（内部潰しの対応）

    @Nullable
    public IOException getIOException () {
	    return m_ex;
    }

    @Nullable
    public GoogleAuthException getAuthException() { return m_authEx; }

	@Nullable
	private Runnable m_postExecute;

    public void setComplete(@Nullable final Runnable complete) {
	    m_postExecute = complete;
    }

    public ExGoogleDriveAsyncTask() {
        m_postExecute = null;
    }

	public ExGoogleDriveAsyncTask(@Nonnull final Runnable complete) {
        m_postExecute = complete;
    }


    @Nullable
	abstract protected Result doInBackgroundInner(Params[] params) throws IOException, GoogleAuthException;

	/**
	 * 非同期処理主要部。
	 *
	 * 派生クラスで、 doInBackgroundInner(Params[]) を override することになる。
	 *
	 */
	@SafeVarargs
    @Override
    @Nullable final protected Result doInBackground(Params... params) {
        // 非同期処理のinnerメソッドを呼ぶのみ。例外は保持して外部から参照させる
		Result ret = null;
		try {
			ret = doInBackgroundInner(params);
		} catch ( GoogleAuthException authEx ) {
			m_authEx =  authEx;
		} catch ( GoogleAuthIOException ioEx ) {
			// GoogleAuthIOException is an IOException that wraps a GoogleAuthException, so it must
			// be caught before the plain IOException clause. Its auth cause is stored in m_authEx,
			// not m_ex.
			m_authEx = ioEx.getCause();
		} catch (IOException ex ) {
			m_ex = ex;
		}

        // If any exception was caught, ret is still null, so the Result passed on is null.
        return ret;
    }

	@Override
	protected void onPostExecute(Result result )
	{
		super.onPostExecute(result);

		// onPostExecute runs on the UI thread and is skipped when the task is cancelled, so the
		// Runnable does not run in that case.
		if( m_postExecute != null )
			m_postExecute.run();
	}

}
