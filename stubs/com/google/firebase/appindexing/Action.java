/*
 * Stand-in for firebase-appindexing's Action (com.google.firebase.appindexing), which no registry
 * serves. A user action on a piece of the app's content: its type, name and web URL.
 */
package com.google.firebase.appindexing;

public final class Action {

    private final String type;
    private final String name;
    private final String url;

    public Action(String type, String name, String url) {
        this.type = type;
        this.name = name;
        this.url = url;
    }

    @Override
    public String toString() {
        return type + " \"" + name + "\" " + url;
    }
}
