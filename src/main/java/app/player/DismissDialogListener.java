/*
 * Dismisses the dialog whose button was pressed, whichever button it was; the one shared instance
 * holds no state, so any number of dialogs can reuse it.
 */
package app.player;

import android.content.DialogInterface;

public final class DismissDialogListener implements DialogInterface.OnClickListener {
    public static final DismissDialogListener instance = new DismissDialogListener();
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
    private DismissDialogListener() {
    }
}
