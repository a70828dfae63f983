/*
 * Broadcast receiver whose constructor and onReceive are both empty, so every broadcast delivered
 * to it is ignored.
 */
package corps.ai.funimatedownloader.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MediaControlReceiver  extends BroadcastReceiver {

    public MediaControlReceiver(){
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
