/*
 * Launches the app the way the platform would, with Robolectric as the host, and prints each
 * stage. It uses the manifest's application and launcher intent, reads the policy dialog and its
 * links, and clicks agree. It then starts whatever activity the gate launched, and that start
 * stops at the signature check unless this build's certificate is listed.
 */
package com.fenrovan.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.URLSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android would, with Robolectric as the host: the application from the
 * manifest, the launcher (the privacy-policy gate), the policy agreed with a click, and the game
 * screen, which ends at its signature check on this build.
 * Run by `mvn -B -q test-compile exec:exec@start` (see the README).
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Routes android.util.Log output to stdout so the app's own log lines appear between the
        // printed stages.
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName() + " (" + app.getPackageName() + ")");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        System.out.println("launcher: " + launch.getComponent().getClassName());
        // The launcher class is resolved from the manifest's intent, not named here; setup() takes
        // it through create, start and resume, which is when the dialog appears.
        Activity gate = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        System.out.println("dialog title: " + shadowOf(dialog).getTitle());
        System.out.println("dialog message: " + shadowOf(dialog).getMessage());
        // The message is read as Spanned because its links are URLSpans; each link's text is cut
        // out by its span bounds.
        Spanned message = (Spanned) shadowOf(dialog).getMessage();
        for (URLSpan link : message.getSpans(0, message.length(), URLSpan.class)) {
            System.out.println("link: " + message.subSequence(message.getSpanStart(link), message.getSpanEnd(link))
                    + " -> " + link.getURL());
        }
        System.out.println("buttons: [" + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText()
                + "] [" + dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText() + "]");

        System.out.println("clicking: " + dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The click's effects run on the main looper; idling it records the gate's finish and the
        // next start before they are read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent next = shadowOf(gate).getNextStartedActivity();
        System.out.println("gate finished: " + gate.isFinishing() + ", started: " + next.getComponent().getClassName());
        System.out.println("starting the game screen; an unlisted signing certificate ends it at the check");
        // setup() runs onCreate, where the signature check sits. AppStartTest shows an unlisted
        // certificate ending in System.exit, and with no trap here that ends the JVM, so the next
        // line prints only when the check passes.
        Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup();
        System.out.println("the game screen passed the signature check");
    }
}
