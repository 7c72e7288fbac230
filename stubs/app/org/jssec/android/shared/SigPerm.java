/*
 * Replacement for org.jssec.android.shared.SigPerm, which no registry serves: this project's own
 * code, written from its caller. See README, "Stand-ins".
 *
 * test() passes only when the permission is a signature permission and the package that defines it
 * is signed by exactly one certificate whose SHA-256 is the given hash (spaces ignored).
 */
package org.jssec.android.shared;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.pm.Signature;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class SigPerm {

    private SigPerm() {
    }

    public static boolean test(Context context, String permission, String correctHash) {
        if (correctHash == null) {
            return false;
        }
        try {
            PackageManager pm = context.getPackageManager();
            PermissionInfo info = pm.getPermissionInfo(permission, 0);
            // Masking lets signature permissions with extra flags pass; the JSSEC sample compares
            // protectionLevel whole, so they fail there.
            if ((info.protectionLevel & PermissionInfo.PROTECTION_MASK_BASE) != PermissionInfo.PROTECTION_SIGNATURE) {
                return false;
            }
            String hash = certificateHash(pm, info.packageName);
            // The JSSEC sample compares case-sensitively with equals.
            return hash != null && hash.equalsIgnoreCase(correctHash.replace(" ", ""));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @SuppressWarnings("deprecation")
    private static String certificateHash(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        PackageInfo pkg = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        if (pkg.signatures == null || pkg.signatures.length != 1) {
            return null;
        }
        Signature signature = pkg.signatures[0];
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(signature.toByteArray())) {
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }
}
