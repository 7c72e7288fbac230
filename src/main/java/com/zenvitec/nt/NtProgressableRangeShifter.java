/*
 * Wraps another progress UI so that one sub-task's 0.0 to 1.0 progress fills only its own slice of
 * the target's range.
 */
package com.zenvitec.nt;

import javax.annotation.Nonnull;

/**
 * 0.0～1.0の進捗を、対象UIの from～to の範囲に写して伝える
 */
public class NtProgressableRangeShifter implements INtProgressUI {

    @Nonnull
    private final INtProgressUI m_target;

    private final float m_from;

    private final float m_to;

    public NtProgressableRangeShifter(@Nonnull INtProgressUI target, float from, float to) {
        m_target = target;
        m_from = from;
        m_to = to;
    }

    @Override
    public void setProgressText(String text) {
        m_target.setProgressText(text);
    }

    @Override
    public void progress(float progress) {
        // Linear map: with from 0.2 and to 0.6, progress 0.5 gives 0.2 + 0.4 × 0.5 = 0.4; values
        // outside 0 to 1 pass through unclamped.
        m_target.progress(m_from + (m_to - m_from) * progress);
    }

    @Override
    public void finish() {
        // Passed straight through, so finishing one sub-task finishes the whole target.
        m_target.finish();
    }
}
