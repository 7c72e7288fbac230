/*
 * Receiver of progress text, a fraction from 0.0 to 1.0, and a finish signal.
 */
package com.zenvitec.nt;

/**
 * 進捗表示UI
 */
public interface INtProgressUI {

    void setProgressText(String text);

    /**
     * @param progress 進捗（0.0～1.0）
     */
    void progress(float progress);

    void finish();
}
