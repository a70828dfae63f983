package corps.ai.funimatedownloader.services;

import com.google.firebase.messaging.FirebaseMessagingService;

import d.d.d.c0.p;

/**
 * Both overrides have empty bodies, so their calls do nothing.
 */
public class MessageService extends FirebaseMessagingService {


    @Override
    public void e(p message) {
    }

    @Override
    public void g(String s) {
    }
}
