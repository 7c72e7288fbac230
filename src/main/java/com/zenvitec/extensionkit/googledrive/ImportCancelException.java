/*
 * Checked exception that keeps a wrapped exception in m_e rather than as its cause, so getCause()
 * is null.
 */
package com.zenvitec.extensionkit.googledrive;

public class ImportCancelException extends Exception {

    private static final long serialVersionUID = 1L;

    public ImportCancelException(Exception e) {
        m_e = e;
    }

    public Exception getException() {
        return this.m_e;
    }

    private final Exception m_e;
}
