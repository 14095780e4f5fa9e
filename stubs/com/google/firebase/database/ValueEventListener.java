/*
 * Stand-in for firebase-database's ValueEventListener (com.google.firebase.database), which no
 * registry serves. Told the value at a path: once when added and again whenever it changes, on the
 * main looper.
 */
package com.google.firebase.database;

public interface ValueEventListener {

    void onDataChange(DataSnapshot dataSnapshot);

    /** Never called by the stand-in: its in-memory tree has no access rules. */
    void onCancelled(DatabaseError databaseError);
}
