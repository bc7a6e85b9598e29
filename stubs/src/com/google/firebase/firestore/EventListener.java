/*
 * STAND-IN for Firestore's EventListener: receives a document as it stands, or the error that
 * kept it from being read.
 */
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, Exception error);
}
