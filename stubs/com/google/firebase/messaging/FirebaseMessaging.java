// Stand-in for Firebase Messaging (no registry serves it): no push service is reached. The
// registration token is made on the device, once per process.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseMessaging {
    private static final FirebaseMessaging instance = new FirebaseMessaging();
    private final String token = UUID.randomUUID().toString();

    public static FirebaseMessaging getInstance() {
        return instance;
    }

    public Task<String> getToken() {
        // Finished at once, where the real token task completes asynchronously.
        return new Task<>(token, null);
    }
}
