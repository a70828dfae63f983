/*
 * Dismisses the dialog whose button was pressed, whichever button it was; the one shared instance
 * holds no state, so any number of dialogs can use it.
 */
package app.player;

import android.content.DialogInterface;

public final class CloseDialogListener implements DialogInterface.OnClickListener {
    public static final CloseDialogListener instance = new CloseDialogListener();
    
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
    }
    
    private CloseDialogListener() {
    }
}
