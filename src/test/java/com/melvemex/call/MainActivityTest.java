/*
 * Drives MainActivity under Robolectric through three entry paths: opening it from an
 * incoming-call notification action, the phone sign-in buttons, and the chat head button with the
 * ChatHeadService it starts. Each test builds the activity from a real intent, either taken from a
 * posted notification or made by hand, and presses views by id. It then checks the status text,
 * the notification manager, the vibrator, the activities and services started, and the views added
 * to the window manager. The status helper reads the visible outcome of each step.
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
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;


import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** Jobs 3, 6 and 7: what MainActivity does when it is opened and its buttons are pressed. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * MainActivity writes every call, chat and sign-in outcome into this view, so the tests
     * compare its text.
     */
    private static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    @Test
    public void answerAndRejectStopTheRingingAndShowTheCall() {
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        CallNotification.showIncomingCall(app, "Karim", "+8801711111111", "video");
        // The call notification is looked up by id 3001; its first action is answer and its second
        // is reject.
        Notification call = shadowOf(manager).getNotification(3001);

        // getSavedIntent gives the intent the answer PendingIntent would deliver, so building the
        // activity with it runs the same path as a tap.
        Intent answer = shadowOf(call.actions[0].actionIntent).getSavedIntent();
        assertEquals("answer", answer.getStringExtra(CallNotification.EXTRA_CALL_ACTION));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, answer).setup();
        // setup runs onCreate, which handles the launch intent, so by now the answer must already
        // have stopped the vibration and cancelled the notification.
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(manager).getNotification(3001));
        assertEquals("video কল: Karim • +8801711111111", status(controller.get()));

        CallNotification.showIncomingCall(app, "Rahim", "+8801722222222", "audio");
        Intent reject = shadowOf(shadowOf(manager).getNotification(3001).actions[1].actionIntent).getSavedIntent();
        // The activity is already running, so the reject intent arrives through onNewIntent rather
        // than a fresh onCreate.
        controller.newIntent(reject);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(shadowOf(manager).getNotification(3001));
        assertEquals("audio কল: Rahim • +8801722222222", status(controller.get()));
    }

    @Test
    public void phoneSignInSendsAndVerifiesTheCode() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Setup alone is expected to have stored an FCM token in the rubel_call preferences.
        assertNotNull(app.getSharedPreferences("rubel_call", Context.MODE_PRIVATE).getString("fcm_token", null));
        EditText phone = activity.findViewById(R.id.phone);
        EditText code = activity.findViewById(R.id.code);
        View send = activity.findViewById(R.id.send_code);
        View verify = activity.findViewById(R.id.verify_code);

        code.setText("123456");
        // Verifying before any code was sent must report an error stage instead of trying a
        // sign-in.
        verify.performClick();
        assertEquals("{\"stage\":\"error\",\"message\":\"আগে SMS কোড পাঠান\"}", status(activity));

        // A number without the leading plus sign is refused with an error stage.
        phone.setText("01711111111");
        send.performClick();
        assertTrue(status(activity).startsWith("{\"stage\":\"error\""));

        phone.setText("+8801711111111");
        send.performClick();
        assertEquals("{\"stage\":\"code_sent\"}", status(activity));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PhoneAuthProvider");
        // The sent code is taken from the newest PhoneAuthProvider log line. The greedy pattern
        // drops everything up to the last colon and space, so a line ending in ': 482913' gives
        // 482913.
        String sent = logs.get(logs.size() - 1).msg.replaceAll(".*: ", "");

        // This picks a code that surely differs from the sent one: 111111 when the sent code is
        // 000000, otherwise 000000.
        code.setText(sent.equals("000000") ? "111111" : "000000");
        verify.performClick();
        assertTrue(status(activity).startsWith("{\"stage\":\"error\""));
        code.setText(sent);
        verify.performClick();
        assertEquals("{\"stage\":\"verified\"}", status(activity));
    }

    @Test
    public void chatHeadShowsTheOpenChatOverOtherApps() {
        // With overlays refused, the chat head button must open the overlay permission screen and
        // not start the service.
        ShadowSettings.setCanDrawOverlays(false);
        Intent chat = new Intent(app, MainActivity.class)
                .putExtra("open_chat_phone", "+8801711111111").putExtra("open_chat_name", "karim");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, chat).setup().get();
        activity.findViewById(R.id.chat_head).performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        // A ChatHeadService started while overlay permission is refused is expected to stop
        // itself.
        ChatHeadService refused = Robolectric.buildService(ChatHeadService.class, new Intent()).create().startCommand(0, 1).get();
        assertTrue(shadowOf(refused).isStoppedBySelf());

        ShadowSettings.setCanDrawOverlays(true);
        activity.findViewById(R.id.chat_head).performClick();
        Intent start = shadowOf(activity).getNextStartedService();
        assertEquals("+8801711111111", start.getStringExtra(ChatHeadService.EXTRA_PHONE));
        ChatHeadService service = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1).get();
        ShadowWindowManagerImpl windows = Shadow.extract(service.getSystemService(WindowManager.class));
        // The bubble is the last view added to the window manager; the later counts are relative
        // to this number.
        int shown = windows.getViews().size();
        FrameLayout bubble = (FrameLayout) windows.getViews().get(shown - 1);
        // Without a photo, the bubble shows the chat name's first letter in capitals, so karim
        // gives K.
        assertEquals("K", ((TextView) bubble.getChildAt(0)).getText().toString());

        start.putExtra(ChatHeadService.EXTRA_PHOTO, "data:image/png;base64,"
                + "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mNk+M9QDwADhgGAWjR9awAAAABJRU5ErkJggg==");
        // Restarting with a photo extra swaps the bubble's content for an image and keeps the same
        // number of window views.
        service.onStartCommand(start, 0, 2);
        assertEquals(shown, windows.getViews().size());
        bubble = (FrameLayout) windows.getViews().get(shown - 1);
        assertTrue(bubble.getChildAt(0) instanceof ImageView);

        WindowManager.LayoutParams params = (WindowManager.LayoutParams) bubble.getLayoutParams();
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // While the finger moves, one more window view is added. Releasing at -200 leaves the
        // bubble at x 16 and removes that extra view.
        touch(bubble, MotionEvent.ACTION_MOVE, -200, 0);
        assertEquals(shown + 1, windows.getViews().size());
        touch(bubble, MotionEvent.ACTION_UP, -200, 0);
        assertEquals(16, params.x);
        assertEquals(shown, windows.getViews().size());

        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // A press and release with no movement counts as a tap: it opens MainActivity with the
        // chat extras, and the service stops itself.
        touch(bubble, MotionEvent.ACTION_UP, 0, 0);
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals("+8801711111111", open.getStringExtra("open_chat_phone"));
        assertEquals("karim", open.getStringExtra("open_chat_name"));
        assertTrue(shadowOf(service).isStoppedBySelf());

        // Destroying the service removes its bubble from the window manager.
        service.onDestroy();
        assertEquals(shown - 1, windows.getViews().size());

        ChatHeadService dismissed = Robolectric.buildService(ChatHeadService.class, start).create().startCommand(0, 1).get();
        bubble = (FrameLayout) windows.getViews().get(shown - 1);
        // Earlier started activities are cleared so that the null check below sees only what this
        // drag starts.
        shadowOf(app).clearNextStartedActivities();
        touch(bubble, MotionEvent.ACTION_DOWN, 0, 0);
        // A drag ending at -74, 184 is expected to dismiss the bubble: the service stops itself
        // and opens no activity.
        touch(bubble, MotionEvent.ACTION_MOVE, -74, 184);
        touch(bubble, MotionEvent.ACTION_UP, -74, 184);
        assertTrue(shadowOf(dismissed).isStoppedBySelf());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are the same instant and meta state is zero; x and y are read
        // in the view's own coordinates.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }
}
