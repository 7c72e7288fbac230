/*
 * Carries a caller's send-back extras through the import. The constructor copies five extras from
 * the launching intent, and hasKigyoInfo says whether any of them are present. addKigyoInfo writes
 * the stored values onto the outgoing intent, and kigyoAction supplies the custom edit action to
 * set on that intent.
 */
package com.zenvitec.extensionkit;

import android.content.Intent;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class KigyoInfo {

    // Custom Edit(企業購読用)
    private static final String KIGYO_ACTION = "com.zenvitec.note.CUSTOM_EDIT";

    @Nullable
    private String m_srcName;

    @Nullable
    private String m_sendBackApp;

    @Nullable
    private String m_sendBackClass;

    @Nullable
    private String m_sendBackFormat;

    private boolean m_discard;


    public KigyoInfo(@Nonnull Intent intent) {
        m_srcName = intent.getStringExtra("srcname");
        m_sendBackApp = intent.getStringExtra("sendbackapp");
        m_sendBackClass = intent.getStringExtra("sendbackclass");
        m_sendBackFormat = intent.getStringExtra("sendbackformat");
        m_discard = intent.getBooleanExtra("discard", false);
    }

    public static boolean hasKigyoInfo(@Nonnull Intent target) {
        // Any one key being present counts, even if it holds null or discard=false.
        if (target.hasExtra("srcname") || target.hasExtra("sendbackapp") || target.hasExtra("sendbackclass")
                || target.hasExtra("sendbackformat") || target.hasExtra("discard")) {
            return true;
        }

        return false;
    }

    public static void addKigyoInfo(@Nonnull Intent target, @Nonnull KigyoInfo kigyoInfo) {
        // Only non-null values are copied back, and discard only when true, so an incoming
        // discard=false is not forwarded.
        if (kigyoInfo.m_srcName != null) {
            target.putExtra("srcname", kigyoInfo.m_srcName);
        }
        if (kigyoInfo.m_sendBackApp != null) {
            target.putExtra("sendbackapp", kigyoInfo.m_sendBackApp);
        }
        if (kigyoInfo.m_sendBackClass != null) {
            target.putExtra("sendbackclass", kigyoInfo.m_sendBackClass);
        }
        if (kigyoInfo.m_sendBackFormat != null) {
            target.putExtra("sendbackformat", kigyoInfo.m_sendBackFormat);
        }
        if (kigyoInfo.m_discard) {
            target.putExtra("discard", kigyoInfo.m_discard);
        }
    }

    @Nullable
    public static String kigyoAction() {
        return KIGYO_ACTION;
    }

}
