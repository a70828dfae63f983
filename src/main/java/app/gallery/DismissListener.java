/*
 * Shared dialog button listener that only closes its dialog; the private constructor leaves the
 * static instance as the one object.
 */
package app.gallery;

import android.content.DialogInterface;

public final class DismissListener implements DialogInterface.OnClickListener {
    public static final DismissListener instance;

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        dialogInterface.dismiss();
    }

    private DismissListener() {
    }

    static {
        DismissListener listener = new DismissListener();
        instance = listener;
    }
}
