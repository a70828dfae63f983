package app.player;

import android.content.DialogInterface;

/**
 * The okay button of MusicPlayerFragment's ringtone instructions dialog: opens the system screen
 * where the app may be allowed to write system settings.
 */
public final class WriteSettingsClickListener implements DialogInterface.OnClickListener {
    public final MusicPlayerFragment host;

    public WriteSettingsClickListener(MusicPlayerFragment host) {
        this.host = host;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // requestWriteSettings needs an attached activity.
        if (host.getLifecycleActivity() != null) {
            host.requestWriteSettings();
        }
    }
}
