/*
 * Stand-in for firebase-database's ChildEventListener (com.google.firebase.database), which no
 * registry serves. Told of the children of a path, on the main looper: onChildAdded for each child
 * there when the listener is added and for each new one later, onChildChanged and onChildRemoved
 * when one changes or goes. previousChildName is the key of the child before it in key order (push
 * ids sort by time), or null for the first.
 */
package com.google.firebase.database;

public interface ChildEventListener {

    void onChildAdded(DataSnapshot snapshot, String previousChildName);

    void onChildChanged(DataSnapshot snapshot, String previousChildName);

    void onChildRemoved(DataSnapshot snapshot);

    /** Never called by the stand-in: children keep their key order. */
    void onChildMoved(DataSnapshot snapshot, String previousChildName);

    /** Never called by the stand-in: its in-memory tree has no access rules. */
    void onCancelled(DatabaseError databaseError);
}
