/*
 * Drives the import screen's progress text and bar from any thread by posting each update through
 * CmTaskManager to the UI thread. The constructor shows the converting-by-Google-Drive message at
 * once, and progress expects a fraction from 0 to 1.
 */
package com.zenvitec.extensionkit.googledrive;

import android.app.Activity;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zenvitec.cm.CmTaskManager;
import com.zenvitec.cm.CmUtils;
import com.zenvitec.extensionkit.R;
import com.zenvitec.nt.INtProgressUI;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * インポート時のプログレスバーを更新するためのクラス
 *
 */
public class ImportProgressUI implements INtProgressUI {

    /**
     * Activity インスタンス
     */
    @Nonnull
    final Activity m_owner;

    /**
     * プログレスバー用インスタンス
     */
    @Nullable
    final ProgressBar m_bar;

    /**
     * コンストラクタ
     *
     * @param owner
     * @param bar
     */
    public ImportProgressUI(@Nonnull Activity owner, @Nullable ProgressBar bar) {
        m_owner = owner;
        m_bar = bar;

        setProgressText(CmUtils.loadString(R.string.MsgConvertingByGoogleDrive));
    }

    @Override
    public void setProgressText(final String text) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
			@Override
			public void run() {
            	// The owner's layout must contain progress_text, since the view is used without a
            	// null check.
            	TextView tv = m_owner.findViewById(R.id.progress_text);
            	tv.setText(text);
			}
        });
    }

    @Override
    public void progress(final float progress) {
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
                if (m_bar != null) {
                    // Scaled to the bar's 0–100 range and rounded down: 0.456 becomes 45, and 1.0
                    // becomes 100.
                    m_bar.setProgress((int)Math.floor(progress * 100.0f));
                }
            }
        });
    }

    @Override
    public void finish() {

        // 先に積まれたUIスレッドの処理と同期をとる
        CmTaskManager.getInstance().safeRunOnUIThread(new Runnable() {
            @Override
            public void run() {
            }
        });
    }
}
