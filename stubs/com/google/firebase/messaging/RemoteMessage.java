// Stand-in for Firebase Cloud Messaging's RemoteMessage (com.google.firebase:firebase-messaging),
// which is not served here: the app only receives it and reads nothing from it.
package com.google.firebase.messaging;

public class RemoteMessage {
}
