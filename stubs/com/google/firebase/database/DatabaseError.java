/*
 * Stand-in for firebase-database's DatabaseError (com.google.firebase.database), which no registry
 * serves. Named by the listeners' onCancelled only: the stand-in's in-memory tree has no access
 * rules and never cancels a listener, so no instance is ever made.
 */
package com.google.firebase.database;

public final class DatabaseError {

    private DatabaseError() {
    }
}
