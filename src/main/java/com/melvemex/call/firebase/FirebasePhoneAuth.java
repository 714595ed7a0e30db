/*
 * Signs a user in with a Firebase phone number and reports each stage to the caller's callback as
 * a small JSON string whose "stage" field is "code_sent", "verified" or "error". start asks
 * Firebase to send an SMS. When the code is sent, the verification id is kept on the instance so a
 * later verify call can turn the user's typed code into a credential. If Firebase verifies the
 * number automatically, that step is skipped and it signs in directly. Both paths end in signIn.
 * The constructor also fetches the messaging token and saves it under "fcm_token" in the
 * "rubel_call" preferences.
 */
package com.melvemex.call.firebase;

import android.app.Activity;
import android.content.Context;

import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.messaging.FirebaseMessaging;

import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Firebase Phone Auth Helper.
 */

public class FirebasePhoneAuth {

    private final Activity activity;
    private final Consumer<String> callback;
    /**
     * Stays null until onCodeSent runs, which is why verify must come after a successful start.
     */
    private String verificationId;
    private PhoneAuthProvider.ForceResendingToken resendToken;

    public FirebasePhoneAuth(Activity activity, Consumer<String> callback) {
        this.activity = activity;
        this.callback = callback;
        // pre-fetch FCM token early
        FirebaseMessaging.getInstance().getToken()
            .addOnSuccessListener(token -> activity.getSharedPreferences("rubel_call",
                Context.MODE_PRIVATE).edit().putString("fcm_token", token).apply());
    }

    /**
     * The number goes to Firebase unchanged. The request times out after 60 seconds.
     */
    public void start(String phoneE164) {
        PhoneAuthOptions options = PhoneAuthOptions.newBuilder(FirebaseAuth.getInstance())
            .setPhoneNumber(phoneE164)
            .setTimeout(60L, TimeUnit.SECONDS)
            .setActivity(activity)
            .setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                @Override
                public void onVerificationCompleted(PhoneAuthCredential credential) {
                    // Instant verification or SMS auto-retrieval gives a complete credential, so
                    // no code_sent stage is reported on this path.
                    signIn(credential);
                }

                @Override
                public void onVerificationFailed(FirebaseException e) {
                    // The message may be null. String.valueOf turns it into "null", and
                    // JSONObject.quote adds the quotes and escapes, so the callback always gets
                    // valid JSON.
                    callback.accept("{\"stage\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}");
                }

                @Override
                public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                    verificationId = id;
                    resendToken = token;
                    callback.accept("{\"stage\":\"code_sent\"}");
                }
            })
            .build();
        PhoneAuthProvider.verifyPhoneNumber(options);
    }

    public void verify(String code) {
        // This case covers verify being called before any code was sent. It reports an error
        // instead of building a credential from a null id.
        if (verificationId == null) {
            callback.accept("{\"stage\":\"error\",\"message\":\"আগে SMS কোড পাঠান\"}");
            return;
        }
        signIn(PhoneAuthProvider.getCredential(verificationId, code));
    }

    private void signIn(PhoneAuthCredential credential) {
        // Success reports only the stage. A wrong or expired code ends in the failure listener
        // with Firebase's message.
        FirebaseAuth.getInstance().signInWithCredential(credential)
            .addOnSuccessListener(result -> callback.accept("{\"stage\":\"verified\"}"))
            .addOnFailureListener(e -> callback.accept("{\"stage\":\"error\",\"message\":" + JSONObject.quote(String.valueOf(e.getMessage())) + "}"));
    }
}
