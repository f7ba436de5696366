/*
 * Hashes the app's signing certificate with a named digest algorithm and formats it as a hex
 * fingerprint comparable to a keystore listing.
 */
package com.fenrovan.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Log;

import java.security.MessageDigest;

public class AppSigning {
    /**
     * The upper-case hex digest, without separators, of the app's first signing certificate;
     * "" when it can't be read.
     */
    public static String getSignatureString(Context context, String algorithm) {
        // Any failure, such as an unknown package or an unsupported algorithm name, is logged and
        // turned into "".
        try {
            // GET_SIGNATURES is needed for info.signatures to be filled in.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            if (signatures == null || signatures.length == 0) {
                return "";
            }
            byte[] digest = MessageDigest.getInstance(algorithm).digest(signatures[0].toByteArray());
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                // %02X pads each byte to two upper-case digits and treats it as unsigned, so 0x0A
                // gives "0A" and -1 gives "FF"; a SHA-1 digest's 20 bytes become 40 characters.
                hex.append(String.format("%02X", b));
            }
            return hex.toString();
        } catch (Exception e) {
            Log.e("AppSigning", "getSignatureString: " + e);
            return "";
        }
    }
}
