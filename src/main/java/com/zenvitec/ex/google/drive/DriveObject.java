/*
 * Wraps a process-wide Google Drive client for an Android app: the first constructed instance
 * builds a shared OAuth2 account credential and Drive service, and every later instance reuses
 * them. Instances only add a Context and a disposed flag that commands check before running.
 * login, upload, download and delete fetch the shared service and hand it to a dedicated command
 * object whose execute does the request, returning false or null when no service exists. logout
 * and logoutAsync clear the selected account, fetch the current token on AsyncTask's thread pool,
 * invalidate it on the device and send it to Google's OAuth2 revoke endpoint.
 */
package com.zenvitec.ex.google.drive;

import android.content.Context;
import android.os.AsyncTask;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpDownloader;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpRequest;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveGetTokenAsyncTask;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.ex.google.drive.command.ExGoogleDriveDeleteCommand;
import com.zenvitec.ex.google.drive.command.ExGoogleDriveDownloadCommand;
import com.zenvitec.ex.google.drive.command.ExGoogleDriveLoginCommand;
import com.zenvitec.ex.google.drive.command.ExGoogleDriveUploadCommand;
import com.zenvitec.extensionkit.googledrive.GoogleDriveImportApplication;
import com.zenvitec.nt.INtProgressUI;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class DriveObject {

    /**
     * Drive のルートURLを指定する設定（Javaのシステムプロパティ、既定は Drive 自身のURL）
     */
    public static final String ROOT_URL_PROPERTY = "extensionkit.drive.rootUrl";

    //Google Drive 固有の項目
    private static HttpTransport s_httpTransport = AndroidHttp.newCompatibleTransport();
    private static JsonFactory s_jsonFactory = GsonFactory.getDefaultInstance();
    /**
     * Created by the first constructor call and never replaced; logout only clears its selected
     * account, so the same credential serves later logins.
     */
    @Nullable
    private static GoogleAccountCredential s_credential = null;
    /**
     * Built once on top of s_credential, so the service and its credential stay paired for the
     * life of the process.
     */
    @Nullable
    private static Drive s_driveService = null;
    /**
     * Holds the last value passed to setUserName.
     */
    @Nullable
    private static String s_userName = null;

    /**
     * Set by dispose and never reset; ExGoogleDriveCommandAbstract.execute skips its work once
     * this is true.
     */
    private boolean m_isDisposed;

    @Nonnull
    private Context m_context;

    public boolean isDisposed() {
        return m_isDisposed;
    }

	/* --------------------------------------------------------------------- */

    public static void setUserName(@Nullable String userName) {
        // The name reaches the credential only if one already exists; a credential created later
        // by the constructor starts without it.
        s_userName = userName;
        if (s_credential != null) {
            s_credential.setSelectedAccountName(s_userName);
        }
    }

    @Nullable
    public GoogleAccountCredential getCredential() {
        return s_credential;
    }

    @Nullable
    private Drive getDriveService() {
        // Every instance has run the constructor, which builds the service when it is null, so
        // this holds for calls made through an instance.
        assert s_driveService != null;
        return s_driveService;
    }

	/* --------------------------------------------------------------------- */

    private DriveObject(@Nonnull Context context) {
        // The application name resource is resolved on every construction but only used when the
        // Drive service is first built.
        String appName = context.getString(GoogleDriveImportApplication.getAppName());

        m_isDisposed = false;
        m_context = context;

        //OAuthのスコープを設定：複数指定可能
        Collection<String> SCOPES = Arrays.asList("https://www.googleapis.com/auth/drive",
                "https://www.googleapis.com/auth/drive.file");

        //認証情報とDriveサービスは一度だけ生成し、以降は共有する
        if (s_credential == null) {
            // The credential keeps the application context, so the static field does not reference
            // the context passed in.
            s_credential = GoogleAccountCredential.usingOAuth2(
                    m_context.getApplicationContext(),
                    SCOPES
            );
        }

        if (s_driveService == null) {
            // The root URL comes from the system property when set, otherwise the library default;
            // it is read only here, so changing the property after the first instance has no
            // effect.
            s_driveService = new Drive.Builder(s_httpTransport, s_jsonFactory, s_credential)
                    .setRootUrl(System.getProperty(ROOT_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                    .setApplicationName(appName)
                    .build();
        }
    }

    @Nonnull
    public static DriveObject create(@Nonnull Context context) {
        return new DriveObject(context);
    }

	/*--------------------------------------------------------------*/

    public boolean login(@Nonnull ExGoogleDriveManagerInner mng) throws CmException {
        boolean ret = false;

        Drive driveService = getDriveService();
        GoogleAccountCredential cred = s_credential;

        if (driveService != null && cred != null) {
            // A null Boolean from the command counts as failure, so login returns true only when
            // the command reports true.
            Boolean result = new ExGoogleDriveLoginCommand(driveService, mng, cred).execute();
            ret = result != null ? result : false;
        }

        return ret;
    }

    public static void logout() {
        try {
            // revoke blocks the calling thread until the token task finishes, and each of its
            // three exception types is ignored below.
            revoke();

        } catch (InterruptedException ex) {
            // 失敗してもアカウントの選択は解除します
        } catch (ExecutionException ex) {
            // 失敗してもアカウントの選択は解除します
        } catch (IOException ex) {
            // 失敗してもアカウントの選択は解除します
        } finally {
            // Runs even when revoke throws before clearing the account, so the selected account is
            // cleared on every path.
            if (s_credential != null) {
                s_credential.setSelectedAccountName(null);
            }
        }
    }

    public static void logoutAsync(@Nullable Runnable complete) {
        // Returns at once, unlike logout; complete is handed to the token task's completion
        // callback, and is never run when no credential exists yet.
        revokeAsync(complete);
    }

    private static void revoke() throws InterruptedException, ExecutionException, IOException {
        GoogleAccountCredential cred = s_credential;

        if (cred == null) return;

        // アカウントを未選択状態に戻します
        cred.setSelectedAccountName(null);

        // The token is fetched on the thread pool and get then waits for it, so a failure inside
        // the task surfaces here as ExecutionException.
        ExGoogleDriveGetTokenAsyncTask task = new ExGoogleDriveGetTokenAsyncTask(s_credential);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        String token = task.get();

        if (token != null) {
            // The token is invalidated in the device's account cache first, then sent in the query
            // of the revoke request; executeAsync sends it without waiting for a response.
            cred.getGoogleAccountManager().invalidateAuthToken(token);

            GenericUrl url = new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + token);
            HttpRequestFactory requestFactory = s_httpTransport.createRequestFactory();
            HttpRequest req = requestFactory.buildGetRequest(url);
            req.executeAsync();
        }
    }

    private static void revokeAsync(@Nullable final Runnable complete) {
        GoogleAccountCredential cred = s_credential;

        if (cred == null) return;

        // アカウントを未選択状態に戻します
        cred.setSelectedAccountName(null);

        final ExGoogleDriveGetTokenAsyncTask task = new ExGoogleDriveGetTokenAsyncTask(s_credential);
        task.setComplete(new Runnable() {
            @Override
            public void run() {
                try {
                    // A null token or a missing account manager ends the work early, but the
                    // finally block still runs complete.
                    String token = task.getToken();
                    if (token == null) return;

                    GoogleAccountManager mng = s_credential.getGoogleAccountManager();
                    if (mng == null) return;

                    mng.invalidateAuthToken(token);
                    runInner(token);

                } finally {
                    if (complete != null) {
                        complete.run();
                    }
                }
            }

            private void runInner(@Nonnull String token) {
                GenericUrl url = new GenericUrl("https://accounts.google.com/o/oauth2/revoke?token=" + token);
                HttpRequestFactory requestFactory = s_httpTransport.createRequestFactory();

                HttpResponse res = null;
                boolean resInit = false;

                try {
                    HttpRequest req = requestFactory.buildGetRequest(url);
                    // Here the revoke request runs synchronously inside the completion callback,
                    // unlike revoke, which uses executeAsync.
                    res = req.execute();

                    // resInit becomes true only after execute returned, so disconnect is attempted
                    // only for a response actually received; errors from the request and from
                    // disconnect are both ignored.
                    resInit = true;

                    if (res == null) return;

                } catch (IOException ex) {
                    // 取り消しに失敗しても無視します
                } finally {
                    if (resInit && res != null) {
                        try {
                            res.disconnect();

                        } catch (IOException ex) {
                            // 切断の失敗は無視します
                        }
                    }
                }
            }

        });
        // The token lookup runs on AsyncTask's shared thread pool, and this method returns without
        // waiting for it.
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

	/* --------------------------------------------------------------------- */

    @Nullable
    public File upload(@Nonnull ExGoogleDriveManagerInner mng,
                       @Nonnull final java.io.File file,
                       @Nonnull final String mimeType,
                       @Nullable INtProgressUI progress) throws CmException {
        // Unlike download and delete, the service check happens only inside uploadInner; the
        // result is null when there is no service.
        return uploadInner(mng, file, mimeType, progress);
    }

    @Nullable
    public Void download(@Nonnull ExGoogleDriveManagerInner mng,
                         @Nonnull final File file,
                         @Nonnull final java.io.File downloadPdfFile,
                         @Nullable INtProgressUI progress) throws CmException {

        Drive driveService = getDriveService();
        // Returns null on both paths, so callers cannot tell from the value whether a download
        // happened.
        if (driveService == null) return null;

        downloadInner(mng, file, downloadPdfFile, progress);

        return null;
    }

    @Nullable
    public Void delete(@Nonnull ExGoogleDriveManagerInner mng,
                       @Nonnull final File file) throws CmException {

        Drive driveService = getDriveService();
        // As with download, null is returned on both paths, and failures reach the caller only as
        // CmException.
        if (driveService == null) return null;

        deleteInner(mng, file);

        return null;
    }

    /*------------------------------------------------------------*/
    @Nullable
    private File uploadInner(@Nonnull ExGoogleDriveManagerInner mng,
                             @Nonnull final java.io.File file,
                             @Nonnull final String mimeType,
                             @Nullable INtProgressUI progress) throws CmException {
        File ret = null;

        Drive driveService = getDriveService();
        if (driveService == null) return null;

        ExGoogleDriveUploadCommand command = new ExGoogleDriveUploadCommand(driveService, mng, file, mimeType, progress);
        // The command's execute supplies the uploaded File, or null, which upload passes straight
        // back.
        ret = command.execute();

        return ret;
    }

    private void downloadInner(@Nonnull ExGoogleDriveManagerInner mng,
                               @Nonnull File file,
                               @Nonnull java.io.File downloadedPdf,
                               @Nullable INtProgressUI progress) throws CmException {
        Drive driveService = getDriveService();
        if (driveService == null) return;

        // The downloader reuses the shared transport and the request initializer the Drive service
        // was built with, which is the shared credential, so media requests are authorised like
        // ordinary API calls.
        HttpRequestInitializer initializer = driveService.getRequestFactory().getInitializer();
        if (s_httpTransport == null || initializer == null) return;

        final MediaHttpDownloader downloader = new MediaHttpDownloader(s_httpTransport, initializer);

        ExGoogleDriveDownloadCommand command = new ExGoogleDriveDownloadCommand(driveService, mng, file, downloadedPdf, progress, downloader);
        // A CmException from the command propagates through download to the calling command.
        command.execute();
    }

    private void deleteInner(@Nonnull ExGoogleDriveManagerInner mng,
                             @Nonnull File file) throws CmException {

        Drive driveService = getDriveService();
        if (driveService == null) return;

        ExGoogleDriveDeleteCommand command = new ExGoogleDriveDeleteCommand(driveService, mng, file);
        // A CmException from the command propagates through delete to the calling command.
        command.execute();
    }

    public void dispose() {
        // Only marks this instance; the shared credential and Drive service stay in place for
        // other instances.
        m_isDisposed = true;
    }

}
