/*
 * Feeds data messages and token updates to RubelFirebaseMessagingService as service start intents,
 * then checks what each one leaves behind. That is the started KeepAliveService, the call
 * notification with id 3001 and its vibration, one message notification per sender, and the saved
 * token. The deliver and vibrating helpers are shared by the tests.
 */
package com.melvemex.call;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.widget.TextView;

import com.melvemex.call.firebase.RubelFirebaseMessagingService;

import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/** Jobs 1, 2, 4 and 5: what Firebase delivers to the messaging service. */
@RunWith(RobolectricTestRunner.class)
public class MessagingJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = app.getSystemService(NotificationManager.class);

    /**
     * Keys and values come in pairs, and each pair becomes one string extra; an odd count throws
     * ArrayIndexOutOfBoundsException on the last key. Starting the service performs one delivery.
     */
    private void deliver(String... keysAndValues) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < keysAndValues.length; i += 2) intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        Robolectric.buildService(RubelFirebaseMessagingService.class, intent).create().startCommand(0, 1);
    }

    private boolean vibrating() {
        return shadowOf(app.getSystemService(Vibrator.class)).isVibrating();
    }

    @Test
    public void incomingCallStartsKeepAliveAndRings() {
        deliver("type", "incoming_call", "callerName", "Karim", "callerPhone", "+8801711111111", "callType", "video");

        // The delivery must start KeepAliveService first; starting that service by hand then
        // checks that it goes to the foreground with a notification.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
        KeepAliveService keepAlive = Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(keepAlive).getLastForegroundNotification());

        Notification call = shadowOf(manager).getNotification(3001);
        assertEquals("ভিডিও কল আসছে", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Karim • +8801711111111", call.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(2, call.actions.length);
        assertNotNull(call.fullScreenIntent);
        assertTrue(vibrating());

        CallNotification.cancel(app);
        // With no caller fields, the call falls back to an audio title and a default caller text.
        deliver("type", "incoming_call");
        call = shadowOf(manager).getNotification(3001);
        assertEquals("অডিও কল আসছে", call.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Rubel Callx ব্যবহারকারী", call.extras.getString(Notification.EXTRA_TEXT));

        CallNotification.cancel(app);
        // Even with an empty phone and the fifth argument set to false, showing a call still
        // vibrates.
        CallNotification.showIncomingCall(app, "Karim", "", "audio", false);
        assertTrue(vibrating());
    }

    @Test
    public void cancelledEndedAndMissedCallsStopRinging() {
        // Each of these three types must cancel a ringing call and stop the vibration. The type is
        // passed as the assertion message, so a failure names it.
        for (String type : new String[]{"call_cancelled", "call_ended", "missed_call"}) {
            CallNotification.showIncomingCall(app, "Karim", "+8801711111111", "audio");
            deliver("type", type);
            assertNull(type, shadowOf(manager).getNotification(3001));
            assertFalse(type, vibrating());
        }
    }

    @Test
    public void ringingStopsAfterFortyFiveSeconds() {
        CallNotification.showIncomingCall(app, "Karim", "+8801711111111", "audio");
        // After 44 seconds of main-looper time the call is still ringing. One more second,
        // reaching 45, stops the vibration and removes the notification.
        ShadowLooper.idleMainLooper(44, TimeUnit.SECONDS);
        assertTrue(vibrating());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(vibrating());
        assertNull(shadowOf(manager).getNotification(3001));
    }

    @Test
    public void messagesNotifyPerSenderAndOpenTheChat() {
        deliver("type", "incoming_message", "fromName", "Karim", "preview", "হ্যালো", "fromPhone", "+8801711111111");
        deliver("type", "incoming_message", "fromName", "Rahim", "fromPhone", "+8801722222222");
        deliver("type", "assistant_broadcast");
        deliver("type", "unknown");
        // Four deliveries give three notifications: one for each sender and one for the assistant
        // broadcast, while the unknown type posts nothing.
        assertEquals(3, shadowOf(manager).getAllNotifications().size());

        Notification karim = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            String title = n.extras.getString(Notification.EXTRA_TITLE);
            String text = n.extras.getString(Notification.EXTRA_TEXT);
            // A message without a preview gets a default text; the assistant notification has its
            // own fixed title and text.
            if (title.equals("Karim")) { karim = n; assertEquals("হ্যালো", text); }
            else if (title.equals("Rahim")) assertEquals("আপনাকে মেসেজ পাঠিয়েছেন।", text);
            else assertEquals("Rubel Callx Assistant|নতুন বার্তা এসেছে।", title + "|" + text);
        }

        // Building MainActivity with the intent that Karim's notification would send shows that
        // chat in the status view.
        Intent tap = shadowOf(karim.contentIntent).getSavedIntent();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, tap).setup().get();
        assertEquals("চ্যাট: Karim • +8801711111111", ((TextView) activity.findViewById(R.id.status)).getText().toString());
    }

    @Test
    public void newTokenIsSavedAsDirty() {
        // A NEW_TOKEN intent must save the token and mark it dirty in the rubel_call preferences.
        Intent intent = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "token-1");
        Robolectric.buildService(RubelFirebaseMessagingService.class, intent).create().startCommand(0, 1);
        SharedPreferences prefs = app.getSharedPreferences("rubel_call", Context.MODE_PRIVATE);
        assertEquals("token-1", prefs.getString("fcm_token", null));
        assertTrue(prefs.getBoolean("fcm_token_dirty", false));
    }
}
