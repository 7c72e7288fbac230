/*
 * Runs work on new background threads and reports the outcome through a Handler, which is the main
 * thread unless the caller names another. Both runOnBackground overloads and ensureRunOnBackground
 * end in runAndNotify. It runs the task, logs and captures any Throwable, and posts that
 * Throwable, or null on success, to the callback. safeRunOnUIThread goes the other way: it runs
 * work on the main thread and makes a calling worker thread wait until the work has finished.
 * getInstance returns null until initialize has been called.
 */
package com.zenvitec.cm;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * バックグラウンド処理とUIスレッド処理の実行を管理する
 */
public class CmTaskManager {

    /**
     * バックグラウンド処理の完了通知（UIスレッドで呼ばれる）
     */
    public interface IOnCompleted {
        void onCompleted(@Nullable Throwable e);
    }

    /**
     * Single shared instance; it stays null until initialize runs, so getInstance callers must not
     * run earlier.
     */
    @Nullable
    private static CmTaskManager s_instance = null;

    @Nonnull
    private final Handler m_uiHandler = new Handler(Looper.getMainLooper());

    @Nonnull
    private final AtomicInteger m_threadCount = new AtomicInteger();

    public static void initialize(@Nullable ICmUIProvider uiProvider, @Nullable ICmAppLowMemory lowMemory) {
        // Both arguments go unused, and each call replaces the instance with a fresh one.
        s_instance = new CmTaskManager();
    }

    public static CmTaskManager getInstance() {
        return s_instance;
    }

    public void runOnBackground(@Nonnull Runnable runner) {
        runOnBackground(runner, null);
    }

    public void runOnBackground(@Nonnull final Runnable runner, @Nullable final IOnCompleted callback) {
        startThread(runner, callback, m_uiHandler);
    }

    /**
     * バックグラウンドスレッドで実行する（既にバックグラウンドであればそのまま実行する）
     *
     * @param callbackHandler 完了通知を受けるHandler（nullならUIスレッド）
     */
    public void ensureRunOnBackground(@Nonnull Runnable runner, @Nullable IOnCompleted callback, @Nullable Handler callbackHandler) {
        // A null callbackHandler falls back to the main-thread handler, so the completion callback
        // is never left without a Handler.
        final Handler handler = (callbackHandler != null) ? callbackHandler : m_uiHandler;
        // The task goes to a new thread only when the caller is on the UI thread; a worker caller
        // runs it inline and is blocked until it ends.
        if (isUIThread()) {
            startThread(runner, callback, handler);
        } else {
            // Already off the UI thread: the task runs synchronously here, but the callback is
            // still posted rather than called directly.
            runAndNotify(runner, callback, handler);
        }
    }

    /**
     * 待機画面の表示を抑制する
     * このアプリは待機画面を持たない（ICmUIProviderを提供しない）ため、何もしない
     */
    public void suppressWaitScreen(boolean suppress) {
    }

    /**
     * UIスレッドで実行する。UIスレッド以外から呼ばれた場合は実行が終わるまで待つ
     */
    public void safeRunOnUIThread(@Nonnull final Runnable runner) {
        // On the UI thread the task must run inline, because posting it and then waiting on the
        // latch would block the very thread that has to run it, and neither would ever finish.
        if (isUIThread()) {
            runner.run();
            return;
        }

        final CountDownLatch done = new CountDownLatch(1);
        m_uiHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    runner.run();
                } finally {
                    done.countDown();
                }
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            // When interrupted, the method restores the interrupt flag and returns without waiting
            // further, so the posted runner may still run after the caller has moved on.
            Thread.currentThread().interrupt();
        }
    }

    private static boolean isUIThread() {
        // Compares the calling thread's looper with the main one; a plain thread without a looper
        // gets null here and so counts as not the UI thread.
        return Looper.myLooper() == Looper.getMainLooper();
    }

    private void startThread(@Nonnull final Runnable runner, @Nullable final IOnCompleted callback, @Nonnull final Handler handler) {
        // Each call starts a new unpooled thread, so many calls at once mean many threads at once.
        new Thread(new Runnable() {
            @Override
            public void run() {
                runAndNotify(runner, callback, handler);
            }
        }, "CmTaskManager-" + m_threadCount.incrementAndGet()).start();
    }

    /**
     * Catches every Throwable, Errors included, so a failing task never takes down its thread;
     * with no callback the failure is only logged.
     */
    private static void runAndNotify(@Nonnull Runnable runner, @Nullable final IOnCompleted callback, @Nonnull Handler handler) {
        Throwable error = null;
        try {
            runner.run();
        } catch (Throwable e) {
            CmLog.error(e);
            error = e;
        }

        if (callback != null) {
            // The error is copied into a final local so that the anonymous Runnable can capture
            // it.
            final Throwable result = error;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onCompleted(result);
                }
            });
        }
    }
}
