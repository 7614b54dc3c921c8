// Stand-in for the Firebase Realtime Database client (not served): one in-memory database per
// process. The nodes that the server side keeps and no app code writes (the "configs" node:
// subscription perks, gifts, bubble colours) are loaded at start from the class path resource
// "/firebase-configs.json", a JSON object whose top-level keys are written at the root.
package com.google.firebase.database;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FirebaseDatabase {

    private static final String CONFIGS_RESOURCE = "/firebase-configs.json";

    private static FirebaseDatabase instance;

    private final Repo repo = new Repo();

    private FirebaseDatabase() {
        Map<List<String>, Object> writes = new LinkedHashMap<>();

        for (Map.Entry<String, Object> entry : readConfigs().entrySet()) {
            writes.put(Collections.singletonList(entry.getKey()), BeanMapper.toStored(entry.getValue()));
        }

        repo.write(writes, null, null);
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
        }

        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(repo, new ArrayList<String>());
    }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(repo, Repo.parsePath(path));
    }

    private static Map<String, Object> readConfigs() {
        try (InputStream in = FirebaseDatabase.class.getResourceAsStream(CONFIGS_RESOURCE)) {
            if (in == null) {
                throw new IllegalStateException(CONFIGS_RESOURCE + " is not on the class path");
            }

            return new ObjectMapper().readValue(in, Map.class);
        } catch (IOException e) {
            throw new IllegalStateException("Could not read " + CONFIGS_RESOURCE, e);
        }
    }
}
