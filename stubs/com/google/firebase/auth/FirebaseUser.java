// Stand-in for Firebase Auth's FirebaseUser (not served here): the app only checks that there is
// one and reads nothing from it.
package com.google.firebase.auth;

public class FirebaseUser {

    FirebaseUser() {
    }
}
