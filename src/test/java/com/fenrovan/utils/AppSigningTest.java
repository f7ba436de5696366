/*
 * Checks getSignatureString against Robolectric's package info, first with no signatures and then
 * with one three-byte certificate whose SHA-1 is known.
 */
package com.fenrovan.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppSigningTest {
    @Test
    public void givesTheSha1OfTheFirstCertificateInKeystoreListForm() {
        Application app = RuntimeEnvironment.getApplication();
        // With no signatures set on the package info, the result is the empty string.
        assertEquals("", AppSigning.getSignatureString(app, "SHA1"));

        // SHA1 of the three bytes "abc"
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures =
                new Signature[]{new Signature(new byte[]{'a', 'b', 'c'})};
        // The well-known SHA-1 of "abc", in upper-case hex without separators.
        assertEquals("A9993E364706816ABA3E25717850C26C9CD0D89D", AppSigning.getSignatureString(app, "SHA1"));
    }
}
