/*
 * Deletes the Drive file named by the given File resource's id, synchronously on the calling
 * thread. Auth I/O errors are rethrown so the base execute can start recovery, other I/O errors
 * are dropped, and the result is always null.
 */
package com.zenvitec.ex.google.drive.command;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.File;
import com.zenvitec.cm.CmException;
import com.zenvitec.ex.google.ExGoogleDriveManagerInner;

import java.io.IOException;

import javax.annotation.Nonnull;

public class ExGoogleDriveDeleteCommand extends ExGoogleDriveCommandBase<Void,Void,Void> {

	/**************************************************************************
	 * @method	ExGoogleDriveDeleteCommand
	 * @brief	constructor
	 **************************************************************************/
    public ExGoogleDriveDeleteCommand(@Nonnull Drive drive, @Nonnull ExGoogleDriveManagerInner mng, @Nonnull File file) {
        super(drive, mng);
        // Only the id of this resource is used, so it must carry the id of an existing Drive file.
        m_file = file;
    }

    /**************************************************************************
     * @method	executeInner
     * @brief	delete file
     **************************************************************************/
    @Override
    public Void executeInner() throws GoogleAuthIOException, CmException {
        try {
            Drive.Files.Delete delete = getDriveService().files().delete(m_file.getId());
            // Runs the request on the calling thread, which therefore must be allowed to do
            // network I/O.
            delete.execute();
        } catch (GoogleAuthIOException ex) {
            // Rethrown so that the base execute unwraps it and runs the matching auth handler
            // instead of letting the failure vanish with other I/O errors.
            throw ex;
        } catch (IOException ex) {
            // other I/O errors are ignored
        }
        // A Void command has no value to return, so success and a dropped I/O error look the same
        // to the caller.
        return null;
    }

    
    /**************************************************************************
     * @field   m_file
     * @brief   File resource
     **************************************************************************/
    private @Nonnull File m_file;
}
