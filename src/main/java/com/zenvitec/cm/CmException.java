/*
 * Checked exception whose message carries an optional error code: code "E1" with message "x" gives
 * "E1: x", and a null code leaves the message unchanged.
 */
package com.zenvitec.cm;

import javax.annotation.Nullable;

/**
 * エラーコード付きの共通例外
 */
public class CmException extends Exception {

    private static final long serialVersionUID = 1L;

    public CmException(@Nullable String message) {
        this(null, message);
    }

    public CmException(@Nullable String code, @Nullable String message) {
        super(code != null ? code + ": " + message : message);
    }
}
