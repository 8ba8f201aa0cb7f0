package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

/**
 * Stand-in for an obfuscated support-library class: the support library's AlertDialog, which the original
 * build called as android.support.v7.app.c, with its builder c.a. No served artifact has these names, so
 * this one is the framework's android.app.AlertDialog, and its builder sets up the dialog it will return.
 */
public class c extends android.app.AlertDialog {

    c(Context context) {
        super(context);
    }

    /** The dialog's builder. */
    public static class a {

        private final Context context;
        private final c dialog;

        public a(Context context) {
            this.context = context;
            this.dialog = new c(context);
        }

        /** The dialog is cancelable (back key, touch outside). */
        public a a() {
            dialog.setCancelable(true);
            return this;
        }

        /** The dialog's content view. */
        public a a(View view) {
            dialog.setView(view);
            return this;
        }

        /** The dialog's message. */
        public a b(CharSequence message) {
            dialog.setMessage(message);
            return this;
        }

        /** An OK button that calls listener. */
        public a a(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_POSITIVE, context.getText(android.R.string.ok), listener);
            return this;
        }

        /** A Cancel button that calls listener. */
        public a b(DialogInterface.OnClickListener listener) {
            dialog.setButton(BUTTON_NEGATIVE, context.getText(android.R.string.cancel), listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            dialog.setOnCancelListener(listener);
            return this;
        }

        /** The dialog, ready to show. */
        public c b() {
            return dialog;
        }
    }
}
