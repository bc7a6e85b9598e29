/*
 * STAND-IN for Cloud Firestore (com.google.firebase.firestore is not served). Documents are JSON
 * files on this machine: collection/document.json under the folder that the system property
 * firestore.dir names (stubs/data when unset). Only the members that the app calls.
 */
package com.google.firebase.firestore;

import java.io.File;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;
    final File root;

    private FirebaseFirestore(File root) {
        this.root = root;
    }

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null)
            instance = new FirebaseFirestore(new File(System.getProperty("firestore.dir", "stubs/data")));
        return instance;
    }

    public CollectionReference collection(String path) {
        return new CollectionReference(new File(root, path));
    }
}
