/*
 * Imports an Office document sent by another app. onCreate checks Play Services, records the
 * caller's package from the fromPKG extra and any KigyoInfo extras, then importInner accepts a
 * file-scheme EXTRA_STREAM URI outside this app's data directory. On a background task,
 * importAsPDF has ExGoogleDriveManagerInner convert the file to a PDF in the cache, reporting
 * progress through ImportProgressUI. sendPDFFile then hands the PDF to the caller's EntryActivity
 * through a FileProvider URI with read permission. The activity finishes after every import
 * attempt, and onActivityResult forwards Google Drive request results to the manager.
 */
package com.zenvitec.extensionkit.googledrive;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.ProgressBar;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.ErrorDialogFragment;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.zenvitec.cm.CmLog;
import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner.ExGoogleDriveCommand;
import com.zenvitec.extensionkit.KigyoInfo;
import com.zenvitec.extensionkit.R;

import java.io.File;
import java.io.IOException;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Officeファイルのインポートを行うActivityクラス
 * 他アプリからIntentにより起動される
 *
 */
public class GoogleDriveImportActivity extends AbstractGoogleDriveActivity {

    @Nonnull
    private ExGoogleDriveManagerInner m_mng = new ExGoogleDriveManagerInner(this);

    @Nullable
    private ProgressBar m_bar = null;

    @Nullable
    private ImportProgressUI m_progressUI = null;

    /**
     * Package named by the fromPKG extra, or null when that extra is absent; sendPDFFile targets
     * its EntryActivity and grants it read access.
     */
    @Nullable
    private String m_callingPackageName = null;

    @Nullable
    private KigyoInfo m_kigyoInfo = null;

    /**
     * Set by onBackPressed on the UI thread and read by sendPDFFile on the background task; when
     * true, the converted PDF is not sent.
     */
    private boolean m_isBackPressed = false;

    private void initialize() {
        // The bar may be missing from the layout; ImportProgressUI accepts a null bar and then
        // only updates the text. Max 100 matches progress(), which scales a 0–1 fraction by 100.
        m_bar = findViewById(R.id.progress_bar);
        if (m_bar != null) {
            m_bar.setMax(100);
        }

        m_progressUI = new ImportProgressUI(this, m_bar);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before initialize, since initialize and ImportProgressUI's
        // constructor look up views in it.
        setContentView(R.layout.activity_import);
        initialize();

        Intent intent = getIntent();
        if (intent != null) {

            Bundle extras = intent.getExtras();
            // An intent without extras carries no stream, so there is nothing to import.
            if (extras == null) {
                finish();
            } else {

                // false means an error dialog is showing and its result arrives in
                // onActivityResult; for other failures the check finishes the activity itself and
                // returns true.
                boolean available = this.checkGooglePlayServicesAvailability();
                if (!available) {
                    return;
                }

                try {
                    m_callingPackageName = extras.getString("fromPKG", null);

                    // KigyoInfo is kept only when at least one of its extras is present, so
                    // sendPDFFile adds the custom action and extras only for such callers.
                    if (KigyoInfo.hasKigyoInfo(intent)) {
                        m_kigyoInfo = new KigyoInfo(intent);
                    } else {
                        m_kigyoInfo = null;
                    }

                    importInner(intent);
                } catch (ImportCancelException e) {
                    CmLog.error(e, "import Office error.");
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        m_isBackPressed = true;

        finish();
    }

    /**
     * Officeファイルのインポートを行う
     * 取り込むファイルのURLはintent内のエキストラ情報として格納されている
     *
     * @param intent 起動Intent
     * @throws ImportCancelException
     */
    private void importInner(@Nonnull final Intent intent) throws ImportCancelException {
        // Reset for each import so that a back press from an earlier run does not suppress this
        // one.
        m_isBackPressed = false;

        final String mime = intent.getType();

        final Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);

        File localFile = null;
        // Only file-scheme URIs are accepted; content URIs or a missing stream leave localFile
        // null, and the activity finishes.
        if (uri != null && "file".equals(uri.getScheme())) {
            localFile = new File(uri.getPath());
            // このアプリ専用の領域にあるファイルは取り込まない
            try {
                final String dataDir = new File(getApplicationInfo().dataDir).getCanonicalPath();
                // Canonical paths resolve links and '..' before the comparison. The appended
                // separator keeps a sibling such as /d/appx from matching data dir /d/app, while
                // /d/app/files/a.docx is refused. A failure to canonicalize also refuses the file.
                if (localFile.getCanonicalPath().startsWith(dataDir + File.separator)) {
                    localFile = null;
                }
            } catch (IOException e) {
                localFile = null;
            }
        }

        if (localFile != null) {
            // Copied into a final local so the anonymous Runnable can capture it.
            final File localfile = localFile;

            CmTaskManager.getInstance().ensureRunOnBackground(new Runnable() {
                @Override
                public void run() {
                    // プログレスUIはこのアプリ内で管理するため抑制する
                    CmTaskManager.getInstance().suppressWaitScreen(true);
                    try {
                        importAsPDF(localfile, mime);
                    } catch (final Exception e) {
                        // Error reporting and the failure dialog touch the UI, so they are posted
                        // to the UI thread from the background task.
                        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
                            @Override
                            public void run() {
                                reportError(e);
                                onFailure(true);
                            }
                        });
                    } finally {
                        // Done in finally so the shared task manager's wait screen is re-enabled
                        // even when the import throws.
                        CmTaskManager.getInstance().suppressWaitScreen(false);
                    }
                }
            }, null, null);
        } else {
            // ファイル無し
            finish();
        }
    }

    // Google Playサービスが利用可能か確認する（エラーダイアログを表示した場合のみfalse）
    private boolean checkGooglePlayServicesAvailability() {
        // SUCCESS returns true at once. A user-recoverable code with a dialog returns false. A
        // non-recoverable code, or no dialog, finishes the activity and returns true.
        int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if(result != ConnectionResult.SUCCESS) {
            if(GooglePlayServicesUtil.isUserRecoverableError(result)) {
                // The dialog's result returns with this request code, which onActivityResult maps
                // to GOOGLEDRIVE_NEED_PLAYSERVICES and answers by finishing.
                final int playServicesRequestCode = ExGoogleDriveCommand.GOOGLEDRIVE_NEED_PLAYSERVICES.intValue();
                Dialog dialog = GooglePlayServicesUtil.getErrorDialog(result, this, playServicesRequestCode);
                if(dialog != null) {
                    ErrorDialogFragment fragment = ErrorDialogFragment.newInstance(dialog);
                    fragment.show(getFragmentManager(), "errordialog");
                    return false;
                } else {
                    finish();
                }
            } else {
                finish();
            }
        }

        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code is turned into a command; account-name results and other Drive commands
        // go to m_mng, and anything else goes to the superclass.
        ExGoogleDriveCommand command = ExGoogleDriveCommand.create(requestCode);
        switch(command) {
            case GOOGLEDRIVE_NEED_PLAYSERVICES:
                this.finish();
                break;

            case GOOGLEDRIVE_NEED_ACCOUNTNAME:
                m_mng.handleActivityResult(command, resultCode, data);
                break;

            default:
                // Google Drive関連のコマンドか確認する
                if (ExGoogleDriveCommand.isGoogleDriveCommand(requestCode)) {
                    m_mng.handleActivityResult(command, resultCode, data);
                } else {
                    super.onActivityResult(requestCode, resultCode, data);
                }
                break;
        }
    }

    // PDF変換してから取り込む
    private void importAsPDF(File inputFile, String mime) {
        try {

            File outputFile = null;
            try {
                final String fileName = inputFile.getName();
                String name = "_office_work";
                if (fileName != null) {
                    name = removeExtension(fileName);
                }

                // Output goes to cache/out/<name>.pdf; mkdir's result is ignored so an existing
                // directory is reused, and createNewFile leaves an existing same-named file in
                // place.
                final File dirOut = new File(this.getCacheDir(), "out");
                dirOut.mkdir();

                outputFile = new File(dirOut, name + ".pdf");
                outputFile.createNewFile();

            } catch(Exception e) {
                CmLog.error(e, "import Office error.");
                return;
            }

            if (outputFile != null) {
                // Google DriveでPDFに変換する
                boolean result = m_mng.importMsOffice(inputFile, mime, outputFile, m_progressUI);
                // A stored manager exception and a false result both become a plain Exception that
                // the outer catch logs, so the PDF is sent only after a successful conversion.
                final Exception e = m_mng.getException();

                if (e != null) {
                    throw new Exception();
                }

                if (result == false) {
                    throw new Exception();
                }

                sendPDFFile(outputFile);
            }
        } catch (Throwable e) {
            CmLog.error(e, "import Office error.");
            return;

        } finally {
            this.finish();
        }
    }

    // 拡張子を取り除く
    private static String removeExtension(@Nonnull final String srcTitle) {
        // lastIndexOf strips only the last suffix: report.docx gives report, a.b.c gives a.b,
        // README stays README, and .profile becomes an empty name.
        final int extLoc = srcTitle.lastIndexOf(".");
        if (extLoc != -1) {
            return srcTitle.substring(0, extLoc);
        } else {
            // 拡張子が存在しないものとして扱う.
            return srcTitle;
        }
    }

    // 呼び出し元アプリを開く
    private void sendPDFFile(@Nonnull File outputFile) throws ImportCancelException {
        // After a back press the user has left the screen, so the converted PDF is not handed
        // over.
        if (m_isBackPressed) {
            Log.d("ZenviTecExtensionKit", "Back Button Already Pressed!");
            return;
        }

        try {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Explicit target: the EntryActivity class inside the calling package.
            intent.setClassName(m_callingPackageName, "com.zenvitec.noteanytime.EntryActivity");

            // まず、このIntentを処理できるアプリがあるか調べる
            final PackageManager packageManager = getPackageManager();
            // An empty result means the caller has no such activity; this becomes
            // ImportCancelException before any URI is granted.
            List<ResolveInfo> list = packageManager.queryIntentActivities(intent, 0);

            if (list.size() <= 0) {
                throw new ImportCancelException(new Exception());
            }

            // サポートライブラリのFileProviderでURIを取得する
            final Uri uri = FileProvider.getUriForFile(this.getApplicationContext(), "com.zenvitec.extensionkit.googledrive.fileprovider", outputFile);

            // getUriForFile throws unless the authority matches a FileProvider declared for this
            // app and outputFile lies in one of its configured paths.
            intent.setDataAndType(uri, "application/pdf");

            final KigyoInfo kigyoInfo = m_kigyoInfo;
            if (kigyoInfo != null) {

                // For callers that sent KigyoInfo extras, the action is replaced with the custom
                // edit action and the extras are copied back.
                final String action = KigyoInfo.kigyoAction();
                if (action != null) {
                    intent.setAction(action);
                }
                KigyoInfo.addKigyoInfo(intent, kigyoInfo);
            }

            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);	// 読み出し許可なので READが対象
            // Besides the intent flag, an explicit read grant for the content URI is made to the
            // calling package.
            this.grantUriPermission(m_callingPackageName, uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

            this.startActivity(intent);

        } catch (ActivityNotFoundException e) {
            // A launch failure is reported the same way as a missing target, as
            // ImportCancelException.
            throw new ImportCancelException(new Exception());

        }
    }

}
