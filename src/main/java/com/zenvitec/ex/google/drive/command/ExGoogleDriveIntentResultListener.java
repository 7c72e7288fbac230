package com.zenvitec.ex.google.drive.command;

import android.content.Intent;

import com.zenvitec.ex.google.ExGoogleDriveManagerInner;

import javax.annotation.Nullable;

/******************************************************************************
 * @interface   ExGoogleDriveIntentResultListener
 * @brief       receives activity results
 ******************************************************************************/
public interface ExGoogleDriveIntentResultListener {
    /***************************************************************************
     * @method      handleActivityResult
     * @brief       Intentの実行結果
     * @param[in]   requestCode requestCode
     * @param[in]   resultCode resultCode(RESULT_OKなど)
     * @param[in]   data data
     ***************************************************************************/
    public void handleActivityResult(ExGoogleDriveManagerInner.ExGoogleDriveCommand requestCode, int resultCode, @Nullable Intent data);
}
