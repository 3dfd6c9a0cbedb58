// Stand-in for the support library's obfuscated AlertDialog (android.support.v7.app.c) and its
// Builder (c.a), which no served package names. Each call hands on to the real
// android.support.v7.app.AlertDialog.Builder.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class c {
    public static class a extends AlertDialog.Builder {
        public a(Context context) {
            super(context);
        }

        /** Makes the dialog cancelable with the back key. */
        public a a() {
            setCancelable(true);
            return this;
        }

        public a a(View view) {
            setView(view);
            return this;
        }

        /** The OK button. */
        public a a(DialogInterface.OnClickListener listener) {
            setPositiveButton(android.R.string.ok, listener);
            return this;
        }

        /** The Cancel button. */
        public a b(DialogInterface.OnClickListener listener) {
            setNegativeButton(android.R.string.cancel, listener);
            return this;
        }

        public a a(DialogInterface.OnCancelListener listener) {
            setOnCancelListener(listener);
            return this;
        }

        public a b(String message) {
            setMessage(message);
            return this;
        }

        public AlertDialog b() {
            return create();
        }
    }
}
