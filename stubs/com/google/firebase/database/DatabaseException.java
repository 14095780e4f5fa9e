/*
 * Stand-in for firebase-database's DatabaseException (com.google.firebase.database), which no
 * registry serves. Thrown when a value cannot be written to the tree or read back as the class
 * asked for.
 */
package com.google.firebase.database;

public class DatabaseException extends RuntimeException {

    DatabaseException(String message) {
        super(message);
    }

    DatabaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
