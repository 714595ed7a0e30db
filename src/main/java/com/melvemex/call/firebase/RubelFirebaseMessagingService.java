/*
 * Receives Firebase Cloud Messaging data messages and picks a notification action from the "type"
 * field of the payload. An incoming call starts the keep-alive service before showing the ringing
 * notification. Cancelled, ended and missed calls all clear it through CallNotification.cancel.
 * User messages and assistant broadcasts show a message notification, with default text when
 * fields are missing. Any other type, or a missing one, does nothing. A refreshed token is saved
 * in the same "rubel_call" preferences that the phone-auth helper writes to.
 */
package com.melvemex.call.firebase;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.melvemex.call.CallNotification;
import com.melvemex.call.KeepAliveService;

import java.util.Map;

/**
 * Handles FCM data messages: incoming calls, call cancellation and message
 * notifications.
 */

public class RubelFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        SharedPreferences p = getSharedPreferences("rubel_call", MODE_PRIVATE);
        // The fcm_token_dirty flag is set only here. The pre-fetch in the phone-auth helper writes
        // the token without it.
        p.edit().putString("fcm_token", token).putBoolean("fcm_token_dirty", true).apply();
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> d = message.getData();
        // A payload with no type becomes "", which matches no case.
        String type = d.getOrDefault("type", "");
        switch (type) {
            case "incoming_call":
                // The service is started before the notification is shown. A failure to start it
                // does not stop the ringing notification.
                startKeepAlive();
                CallNotification.showIncomingCall(this,
                    d.getOrDefault("callerName", ""),
                    d.getOrDefault("callerPhone", ""),
                    d.getOrDefault("callType", "audio"));
                break;
            case "call_cancelled":
            case "call_ended":
                CallNotification.cancel(this);
                break;
            case "incoming_message":
                CallNotification.showMessage(this,
                    d.getOrDefault("fromName", "Rubel Callx \u09ac\u09cd\u09af\u09ac\u09b9\u09be\u09b0\u0995\u09be\u09b0\u09c0"),
                    d.getOrDefault("preview", "\u0986\u09aa\u09a8\u09be\u0995\u09c7 \u09ae\u09c7\u09b8\u09c7\u099c \u09aa\u09be\u09a0\u09bf\u09af\u09bc\u09c7\u099b\u09c7\u09a8\u0964"),
                    d.getOrDefault("fromPhone", ""));
                break;
            case "assistant_broadcast":
                // The fixed marker "__assistant__" goes in the slot where user messages pass the
                // sender's phone.
                CallNotification.showMessage(this,
                    "Rubel Callx Assistant",
                    d.getOrDefault("preview", "নতুন বার্তা এসেছে।"),
                    "__assistant__");
                break;
            case "missed_call":
                CallNotification.cancel(this);
                break;
        }
    }

    /** Ensure the KeepAliveService is running. */
    private void startKeepAlive() {
        try {
            Intent i = new Intent(this, KeepAliveService.class);
            // From API 26, background starts must use startForegroundService. Older versions use a
            // plain startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) startForegroundService(i);
            else startService(i);
        } catch (Throwable ignored) { /* best effort — ringing notification still shows */ }
    }
}
