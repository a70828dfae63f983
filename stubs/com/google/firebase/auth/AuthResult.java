// Stand-in for Firebase Auth's AuthResult (not served here): the app reads nothing from it.
package com.google.firebase.auth;

public interface AuthResult {
}
