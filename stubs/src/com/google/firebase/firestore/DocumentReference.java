/*
 * STAND-IN for Firestore's DocumentReference: one JSON file (see FirebaseFirestore). get() reads
 * it on a background thread; a snapshot listener hears the file as it stands and again on the
 * main thread whenever its contents change.
 */
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DocumentReference {

    private static final ExecutorService reader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "firestore-reader");
        thread.setDaemon(true);
        return thread;
    });

    private final File file;

    DocumentReference(File file) {
        this.file = file;
    }

    public Task<DocumentSnapshot> get() {
        return Tasks.call(reader, () -> DocumentSnapshot.parse(file.getName(), read()));
    }

    /**
     * Unlike Firestore, which returns a ListenerRegistration that can remove the listener, this
     * returns nothing and polls the file every 500 ms until the process ends.
     */
    public void addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        Handler main = new Handler(Looper.getMainLooper());
        Thread watcher = new Thread(() -> {
            byte[] last = null;
            boolean first = true;
            while (true) {
                byte[] now = read();
                if (first || !Arrays.equals(now, last)) {
                    first = false;
                    last = now;
                    try {
                        DocumentSnapshot snapshot = DocumentSnapshot.parse(file.getName(), now);
                        main.post(() -> listener.onEvent(snapshot, null));
                    } catch (Exception e) {
                        // The error passed on is the parse exception itself, where Firestore
                        // passes a FirebaseFirestoreException.
                        main.post(() -> listener.onEvent(null, e));
                    }
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "firestore-watch");
        watcher.setDaemon(true);
        watcher.start();
    }

    private byte[] read() {
        try {
            return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
