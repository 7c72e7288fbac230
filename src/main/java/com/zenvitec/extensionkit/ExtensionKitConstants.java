/*
 * Holds shared constant keys; Keys carries the string key for the Google Drive account name.
 */
package com.zenvitec.extensionkit;

public class ExtensionKitConstants {

    /**
     * 拡張機能に表示されるキー群
     */
    public static class Keys {
        //GoogleDriveアカウント名
        public static final String KEY_GOOGLEDRIVE_ACCOUNT_NAME = "GoogleDriveAccountName";
    }
}
