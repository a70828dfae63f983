/*
 * Receives Firebase Cloud Messaging pushes and token refreshes, but both callbacks are empty.
 */
package corps.ai.funimatedownloader.services;

import com.google.firebase.messaging.FirebaseMessagingService;

import com.google.firebase.messaging.RemoteMessage;

public class MessageService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public void onNewToken(String token) {
    }
}
