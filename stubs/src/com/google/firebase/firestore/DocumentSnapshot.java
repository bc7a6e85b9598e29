/*
 * STAND-IN for Firestore's DocumentSnapshot: the fields of one JSON document, or a document that
 * doesn't exist (see FirebaseFirestore).
 */
package com.google.firebase.firestore;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

public class DocumentSnapshot {

    private final String id;
    private final JSONObject fields;

    private DocumentSnapshot(String id, JSONObject fields) {
        this.id = id;
        this.fields = fields;
    }

    static DocumentSnapshot parse(String fileName, byte[] json) throws JSONException {
        String id = fileName.replaceFirst("\\.json$", "");
        return new DocumentSnapshot(id, json == null ? null : new JSONObject(new String(json, StandardCharsets.UTF_8)));
    }

    public boolean exists() {
        return fields != null;
    }

    public String getString(String field) {
        // A number or other value that is not a string gives its text here, where Firestore's
        // getString throws.
        return fields == null || !fields.has(field) || fields.isNull(field) ? null : fields.optString(field);
    }

    public Boolean getBoolean(String field) {
        // A value that is not a boolean gives false here, where Firestore's getBoolean throws.
        return fields == null || !fields.has(field) || fields.isNull(field) ? null : fields.optBoolean(field);
    }

    @Override
    public String toString() {
        return "DocumentSnapshot{id=" + id + ", exists=" + exists() + "}";
    }
}
