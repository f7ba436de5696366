/*
 * The Builder's setters only store values, and show() builds one AlertDialog per step; the second
 * dialog reuses the first's affirm text and listener. linked() turns every occurrence of
 * policySpans[i] in a message into a link to policyUrls[i]. It pairs entries by index, ignores
 * those past the shorter array, and treats a null message as empty text. The message view gets a
 * link movement method so the links can be tapped.
 */
package com.nan.privacypolicy;

import android.app.Activity;
import android.app.AlertDialog;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.widget.TextView;

import com.nan.privacypolicy.listener.DefaultPrivacyPolicyListener;

/**
 * Stand-in for the privacy-policy dialog library (served by no registry here). show() opens a
 * dialog that can't be cancelled, whose message links each policy span to its URL. Affirm calls
 * onPolicyAgree. Cancel calls onPolicyDisagree, or with ask-again shows the second dialog first,
 * whose affirm agrees and whose cancel disagrees.
 */
public class PrivacyPolicyDialog {

    public static class Builder {
        private final Activity activity;
        private String title, message, secondTitle, secondMessage;
        private String affirmText, cancelText, secondCancelText;
        private String[] policySpans = new String[0], policyUrls = new String[0];
        private boolean askAgain;
        private DefaultPrivacyPolicyListener listener;

        public Builder(Activity activity) {
            this.activity = activity;
            listener = new DefaultPrivacyPolicyListener(activity);
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setSecondTitle(String secondTitle) {
            this.secondTitle = secondTitle;
            return this;
        }

        public Builder setSecondMessage(String secondMessage) {
            this.secondMessage = secondMessage;
            return this;
        }

        public Builder setPolicySpan(String[] spans) {
            policySpans = spans;
            return this;
        }

        public Builder setPolicyUrl(String[] urls) {
            policyUrls = urls;
            return this;
        }

        public Builder setAffirmText(String affirmText) {
            this.affirmText = affirmText;
            return this;
        }

        public Builder setCancelText(String cancelText) {
            this.cancelText = cancelText;
            return this;
        }

        public Builder setSecondCancelText(String secondCancelText) {
            this.secondCancelText = secondCancelText;
            return this;
        }

        public Builder setAskAgainEnable(boolean askAgain) {
            this.askAgain = askAgain;
            return this;
        }

        public Builder setListener(DefaultPrivacyPolicyListener listener) {
            this.listener = listener;
            return this;
        }

        public void show() {
            showDialog(title, message, cancelText, () -> {
                if (askAgain) {
                    showDialog(secondTitle, secondMessage, secondCancelText, listener::onPolicyDisagree);
                } else {
                    listener.onPolicyDisagree();
                }
            });
        }

        private void showDialog(String dialogTitle, String dialogMessage, String cancel, Runnable onCancel) {
            AlertDialog dialog = new AlertDialog.Builder(activity)
                    .setTitle(dialogTitle)
                    .setMessage(linked(dialogMessage))
                    .setCancelable(false)
                    .setPositiveButton(affirmText, (d, which) -> listener.onPolicyAgree())
                    .setNegativeButton(cancel, (d, which) -> onCancel.run())
                    .show();
            TextView messageView = dialog.findViewById(android.R.id.message);
            if (messageView != null) {
                messageView.setMovementMethod(LinkMovementMethod.getInstance());
            }
        }

        private CharSequence linked(String text) {
            SpannableString spannable = new SpannableString(text == null ? "" : text);
            for (int i = 0; i < policySpans.length && i < policyUrls.length; i++) {
                for (int at = spannable.toString().indexOf(policySpans[i]); at >= 0;
                     at = spannable.toString().indexOf(policySpans[i], at + 1)) {
                    spannable.setSpan(new URLSpan(policyUrls[i]), at, at + policySpans[i].length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return spannable;
        }
    }
}
