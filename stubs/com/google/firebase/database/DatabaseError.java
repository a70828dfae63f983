// Stand-in for Firebase Realtime Database's DatabaseError (not served here). The in-memory store
// never cancels a read, so none is ever made.
package com.google.firebase.database;

public class DatabaseError {

    private DatabaseError() {
    }
}
