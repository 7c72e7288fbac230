/*
 * Runs one Google Drive operation as a command and turns authorization failures into recovery
 * steps on the hosting activity. execute registers the command for activity results, runs the
 * subclass body in executeInner, and then checks any background task the subclass left in m_task
 * for a stored auth or I/O error. User-recoverable auth errors start the recovery activity and
 * block the calling thread on a latch until handleActivityResult releases it. Other auth, Play
 * Services and I/O failures go to the activity's handlers, and execute then returns null, while
 * CmException passes through to the caller.
 */
package com.zenvitec.ex.google.drive.command;

import android.content.Intent;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GooglePlayServicesAvailabilityException;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GooglePlayServicesAvailabilityIOException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.services.drive.Drive;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveAsyncTask;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;
import com.zenvitec.extensionkit.googledrive.AbstractGoogleDriveActivity;

import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public abstract class ExGoogleDriveCommandBase<Params, Progress, Result> implements ExGoogleDriveIntentResultListener {
	/**
	 * The activity is read from the manager once, here, and the latch starts at a count of one, so
	 * a command instance can block for the drive authorization screen only once; after the first
	 * count-down, later awaits return at once.
	 */
	public ExGoogleDriveCommandBase(@Nonnull Drive drive, @Nonnull ExGoogleDriveManagerInner mng) {
        m_activity = mng.getActivity();
		m_drive = drive;
        m_task = null;
		m_mng = mng;
        m_needDriveAuthLatch = new CountDownLatch(1);
	}

    @Nonnull
    protected AbstractGoogleDriveActivity getActivity() {
        return m_activity;
    }

    @Nonnull
    protected Drive getDriveService() {
        return m_drive;
    }

    @Nonnull
    protected ExGoogleDriveManagerInner getManager() {
        return m_mng;
    }
    
    /**************************************************************************
     * @method	execute
     * @brief	execute command
     **************************************************************************/
    public @Nullable Result execute() throws CmException {
        try {
            // Registration comes before the body so an activity result that arrives while
            // executeInner is blocked reaches handleActivityResult; the finally block removes it
            // on every exit path, including a thrown CmException.
            m_mng.addResultListener(this);
            Result result = executeInner();
            // Subclasses that do their work on an ExGoogleDriveAsyncTask leave it in m_task, and
            // errors the task recorded are raised here so the catch blocks below handle them the
            // same way as errors from executeInner itself; the auth error is checked before the
            // I/O error.
            if (null != m_task) {
                GoogleAuthException authEx = m_task.getAuthException();
                if (null != authEx) {
                    throw authEx;
                }
                IOException ioex = m_task.getIOException();
                if (null != ioex) {
                    if (ioex instanceof GoogleAuthIOException) {
                        // The cause is the underlying GoogleAuthException, so rethrowing it
                        // reaches the auth catches rather than the I/O ones; for example a stored
                        // UserRecoverableAuthIOException becomes a UserRecoverableAuthException
                        // and is handled by handleUserRecoverableAuthException.
                        throw ((GoogleAuthIOException)ioex).getCause();
                    } else {
                        throw ioex;
                    }
                }
            }
            return result;
        } catch (GooglePlayServicesAvailabilityException authEx) {
            m_activity.handleGooglePlayServicesAvailabilityException(authEx);
            
        } catch (UserRecoverableAuthException authEx) {
            handleUserRecoverableAuthException(authEx);
            
        } catch (GoogleAuthException authEx) {
            m_activity.handleGoogleAuthException(authEx);
            
        } catch (GooglePlayServicesAvailabilityIOException ioex) {
            m_activity.handleGooglePlayServicesAvailabilityException(ioex.getCause());

        } catch (UserRecoverableAuthIOException ioex) {
            handleUserRecoverableAuthException(ioex.getCause());
            
        } catch (GoogleAuthIOException ioex) {
            m_activity.handleGoogleAuthException(ioex.getCause());
            
        } catch (IOException ioex) {
            m_activity.handleIOException(ioex);
            
        } finally {
            m_mng.removeResultListener(this);
        }
        // Reached only after one of the catches has handled an exception, so the handled failure
        // reaches the caller as a null result.
        return null;
    }
    
    /**************************************************************************
     * @method	executeInner
     * @brief	command body, implemented by subclasses
     **************************************************************************/
    protected abstract @Nullable Result executeInner() throws IOException, CmException;

    /***************************************************************************
     * @method  handleActivityResult
     * @brief   releases the wait for drive authorization
     ***************************************************************************/
    @Override
    public void handleActivityResult(ExGoogleDriveManagerInner.ExGoogleDriveCommand requestCode, int resultCode, @Nullable Intent data) {
        switch (requestCode) {
          case GOOGLEDRIVE_NEED_DRIVE_AUTH:
              // The wait ends on any result code, so it ends whether the user granted access or
              // cancelled.
              m_needDriveAuthLatch.countDown();
              break;

          default:
              break;
        }
    }
    
    /***************************************************************************
     * @method  handleUserRecoverableAuthException
     * @brief   ユーザのログインを行う
     ***************************************************************************/
    private void handleUserRecoverableAuthException(@Nullable UserRecoverableAuthException recoverableException) {
        if (null != recoverableException) {
            // The request code is the one handleActivityResult matches, so the returning result
            // releases the latch below.
            m_activity.startActivityForResult(
                    recoverableException.getIntent(),
                    ExGoogleDriveManagerInner.ExGoogleDriveCommand.GOOGLEDRIVE_NEED_DRIVE_AUTH.intValue());
            try {
                // Blocks the calling thread until handleActivityResult counts the latch down; an
                // interrupt instead counts it down here and the method returns without retrying
                // the command.
                m_needDriveAuthLatch.await();
            } catch (InterruptedException e) {
                m_needDriveAuthLatch.countDown();
            }
        }
    }
    
    
    private @Nonnull AbstractGoogleDriveActivity m_activity;

    private final @Nonnull Drive m_drive;

    private final @Nonnull ExGoogleDriveManagerInner m_mng;

    /**
     * Set by subclasses that run a background task, so that execute can read the errors the task
     * stored.
     */
    protected @Nullable ExGoogleDriveAsyncTask<Params, Progress, Result> m_task;

    /***************************************************************************
     * @field   m_needDriveAuthLatch
     * @brief   waits until the drive authorization activity returns
     ***************************************************************************/
    private @Nonnull CountDownLatch m_needDriveAuthLatch;
}
