/*
 * Stand-in for Firebase Auth, whose servers can't be reached here. It keeps the code sent for each
 * verification id and signs in only a credential whose code matches it.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();
    /** Verification id to the code sent for it. */
    final Map<String, String> sentCodes = new ConcurrentHashMap<>();

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public Task<AuthResult> signInWithCredential(PhoneAuthCredential credential) {
        String sent = sentCodes.get(credential.verificationId);
        if (sent == null || !sent.equals(credential.smsCode)) {
            return Task.failed(new FirebaseException("Invalid SMS code"));
        }
        return Task.succeeded(new AuthResult());
    }
}
