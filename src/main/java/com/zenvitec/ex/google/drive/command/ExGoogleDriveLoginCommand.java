/*
 * Signs the user in to Google Drive by walking the credential through account choice and drive
 * authorization, blocking the calling thread at each user step. login asks the manager which step
 * is missing and enters the switch there, falling through from account choice to token retrieval
 * to success. Each user-facing step starts an activity, then waits on a fresh latch that
 * handleActivityResult counts down after recording whether the result was RESULT_OK. The command
 * returns true once a token exists or the user authorized access, and false when a step is
 * cancelled.
 */
package com.zenvitec.ex.google.drive.command;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.services.drive.Drive;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveGetTokenAsyncTask;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/***************************************************************************
 * @class   ExGoogleDriveLoginCommand
 * @brief   ログインを行う
 ***************************************************************************/
public class ExGoogleDriveLoginCommand extends ExGoogleDriveCommandBase<Void,Void,Boolean> implements ExGoogleDriveIntentResultListener {
    /***************************************************************************
     * @constructor ExGoogleDriveLoginCommand
     * @brief   constructor
     ***************************************************************************/
    public ExGoogleDriveLoginCommand(@Nonnull Drive drive, @Nonnull ExGoogleDriveManagerInner mng, @Nonnull GoogleAccountCredential credential) {
        // Both result flags start false and both latches start null, so a step whose activity
        // never returns a result counts as failed.
        super(drive, mng);
        m_credential = credential;

        m_getAccountResult = false;
        m_getAccountLatch = null;

        m_getAuthResult = false;
        m_getAuthLatch = null;
    }
    
    /***************************************************************************
     * @method  executeInner
     * @brief   ログイン
     * @return  true:ログイン成功、false:ログイン失敗
     ***************************************************************************/
    @Override
    protected Boolean executeInner() throws IOException, CmException {
        try {
            // Registered for the duration of login so account-chooser and authorization results
            // are recorded by this override and release its latches.
            getManager().addResultListener(this);
            return login();
        } catch (InterruptedException e) {
            // Interruption while waiting and failures inside the token task are both turned into
            // CmException carrying only the original message.
            throw new CmException(e.getMessage());
        } catch (ExecutionException e) {
            throw new CmException(e.getMessage());
        } finally {
            getManager().removeResultListener(this);
        }
    }

    /***************************************************************************
     * @method  login
     * @brief   ユーザのログインを行う
     ***************************************************************************/
    private boolean login() throws InterruptedException, ExecutionException {
        boolean result = false;

        // The returned command picks the first missing step; the fall-throughs below then run
        // every later step in order.
        ExGoogleDriveManagerInner.ExGoogleDriveCommand cmd = ExGoogleDriveManagerInner.isOAuth2Authenticated(m_credential);
        switch (cmd) {
          case GOOGLEDRIVE_NEED_ACCOUNTNAME:
              Intent intent = m_credential.newChooseAccountIntent();
              if (null != intent) {
                  // A new latch is published to the field before the chooser starts, so
                  // handleActivityResult finds it even if the result arrives quickly.
                  CountDownLatch getAccountLatch = new CountDownLatch(1);
                  m_getAccountLatch = getAccountLatch;
                  Activity activity = getActivity();
                  activity.startActivityForResult(intent, cmd.intValue());
                  // Blocks until handleActivityResult counts the latch down, which happens on any
                  // returned result.
                  getAccountLatch.await();
              }
              // Still false when the chooser was cancelled or no chooser intent existed, which
              // ends the login with false.
              if (false == m_getAccountResult) {
                  return result;
              }
              //FALL THROUGH

          case GOOGLEDRIVE_NEED_DRIVE_AUTH:
          {
              // The token is fetched on a background task; get blocks until it finishes, so the
              // recorded exception and token state below are final.
              ExGoogleDriveGetTokenAsyncTask task = new ExGoogleDriveGetTokenAsyncTask(m_credential);
              task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
              task.get();

              GoogleAuthException e = task.getAuthException();
              // instanceof is false for null, so a task with no auth exception takes the else
              // branch and success depends on whether a token was obtained.
              if (e instanceof UserRecoverableAuthException) {
                  UserRecoverableAuthException userAuthEx = (UserRecoverableAuthException)e;
                  if (null != userAuthEx) {
                      // AUTHORIZE
                      CountDownLatch getAuthLatch = new CountDownLatch(1);
                      m_getAuthLatch = getAuthLatch;
                      // The request code is GOOGLEDRIVE_NEED_DRIVE_AUTH, so handleActivityResult
                      // sets m_getAuthResult from the user's answer before releasing this wait.
                      getActivity().startActivityForResult(userAuthEx.getIntent(), ExGoogleDriveManagerInner.ExGoogleDriveCommand.GOOGLEDRIVE_NEED_DRIVE_AUTH.intValue());
                      getAuthLatch.await();
                  }
              } else {
                  // Other, non-recoverable auth exceptions also land here, and the result then
                  // rests on hasToken alone.
                  m_getAuthResult = task.hasToken();
              }
              // False after a cancelled authorization screen or a missing token, which ends the
              // login with false.
              if (false == m_getAuthResult) {
                  return result;
              }
              //FALL THROUGH
          }

          // Reached by falling through after successful steps, or directly when the credential
          // needs nothing more.
          default:
              result = true;
              break;
        }
        return result;
    }
    
    /***************************************************************************
     * @method  handleActivityResult
     * @brief   stores the account / authorization result and releases the waits
     ***************************************************************************/
    @Override
    public void handleActivityResult(ExGoogleDriveManagerInner.ExGoogleDriveCommand requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
          case GOOGLEDRIVE_NEED_ACCOUNTNAME:
              // Only RESULT_OK counts as a chosen account; any other code makes login return
              // false.
              m_getAccountResult = (resultCode == Activity.RESULT_OK);
              if (null != data) {
                  // The chosen account name is stored through the manager's setting so it is
                  // available for later logins.
                  String account = data.getExtras().getString(AccountManager.KEY_ACCOUNT_NAME);
                  if (null != account) {
                      ExGoogleDriveManagerInner.setUserNameSetting(account);
                  }
              }
              break;
          
          case GOOGLEDRIVE_NEED_DRIVE_AUTH:
              m_getAuthResult = (resultCode == Activity.RESULT_OK);
              break;
          
          default:
              break;
        }

        // Both latches are released whatever the request code, and counting down a latch already
        // at zero has no effect, so a stray result cannot block either wait.
        CountDownLatch getAccountLatch = m_getAccountLatch;
        if (null != getAccountLatch) {
            getAccountLatch.countDown();
        }

        CountDownLatch getAuthLatch = m_getAuthLatch;
        if (null != getAuthLatch) {
            getAuthLatch.countDown();
        }
    }
    
    
    /***************************************************************************
     * @field   m_credential
     * @brief   GoogleAccountCredential resource
     ***************************************************************************/
    private final @Nonnull GoogleAccountCredential m_credential;

    /**
     * Replaced with a new latch each time the account chooser is shown; null until then.
     */
    private @Nullable CountDownLatch m_getAccountLatch;

    /**
     * Written by handleActivityResult and read by login after the account wait ends.
     */
    private boolean m_getAccountResult;

    /**
     * Replaced with a new latch each time the authorization screen is shown; null until then.
     */
    private @Nullable CountDownLatch m_getAuthLatch;

    /**
     * Set from the authorization result code, or from hasToken when no user step was needed.
     */
    private boolean m_getAuthResult;
}
