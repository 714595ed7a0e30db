/*
 * Shows two kinds of system notifications: a high-priority incoming-call alert with answer and
 * reject actions, and per-sender message alerts. The call alert uses a silent channel, and its
 * sound and vibration come from startRinging, which shares one static Ringtone, Vibrator and
 * main-thread timeout with stopRinging. Every call notification and ringing session ends through
 * stopRinging, through cancel, or when the 45-second timeout fires. Every tap opens MainActivity,
 * which reads the call or chat details from the extras keys defined here.
 */
package com.melvemex.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

public final class CallNotification {
    private CallNotification() { }

    /**
     * Android keeps a channel's sound and vibration settings as they were first created, and later
     * createNotificationChannel calls with the same ID leave them unchanged, so new alert settings
     * need a new ID.
     */
    private static final String CHANNEL_ID = "rubel_call_incoming_v2";
    /**
     * Shared by notify and cancel, and also used as the request code of the plain open intent, so
     * cancel removes exactly the call notification.
     */
    private static final int NOTIFICATION_ID = 3001;
    public static final String EXTRA_INCOMING_CALL = "rubel_incoming_call";
    public static final String EXTRA_CALLER_NAME = "rubel_caller_name";
    public static final String EXTRA_CALLER_PHONE = "rubel_caller_phone";
    public static final String EXTRA_CALL_TYPE = "rubel_call_type";
    public static final String EXTRA_CALL_ACTION = "rubel_call_action";
    /**
     * Bound to the main looper, so the timeout runs cancel on the main thread whichever
     * thread started the ringing.
     */
    private static final Handler TIMEOUT_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * Shared ringing state, read and written only inside the synchronized startRinging and
     * stopRinging.
     */
    private static Ringtone activeRingtone;
    private static Vibrator activeVibrator;
    /** Context of the latest startRinging, so the timeout can also remove the call notification. */
    private static volatile Context ringingContext;
    /**
     * One fixed Runnable instance, so removeCallbacks can find and drop a pending timeout before a
     * new one is posted.
     */
    private static final Runnable TIMEOUT = () -> cancel(ringingContext);

    public static void showIncomingCall(Context context, String name, String phone, String callType) {
        showIncomingCall(context, name, phone, callType, true);
    }

    /**
     * Builds the call notification, posts it, and then starts ringing; playOwnSound false keeps
     * only vibration. Returns early, with no notification and no ringing, if the notification
     * service is unavailable.
     */
    public static void showIncomingCall(Context context, String name, String phone, String callType, boolean playOwnSound) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;
        Uri ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Rubel Callx আসা কল",
                    NotificationManager.IMPORTANCE_HIGH
            );
            channel.setDescription("Rubel Callx-এ আসা অডিও ও ভিডিও কল");
            // The channel is silent and does not vibrate, so the alert comes only from
            // startRinging and stops on its 45-second timeout.
            channel.setSound(null, null);
            channel.enableVibration(false);
            manager.createNotificationChannel(channel);
        }

        Intent openIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP with SINGLE_TOP delivers the intent to an existing MainActivity instead of
        // stacking a new one, and NEW_TASK is needed to start an activity from a non-activity
        // context.
        openIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        openIntent.putExtra(EXTRA_INCOMING_CALL, true);
        openIntent.putExtra(EXTRA_CALLER_NAME, name);
        openIntent.putExtra(EXTRA_CALLER_PHONE, phone);
        openIntent.putExtra(EXTRA_CALL_TYPE, callType);

        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                NOTIFICATION_ID,
                openIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Only the exact string "video" gets the video title; null or any other value gets the
        // audio title.
        String title = "video".equals(callType) ? "ভিডিও কল আসছে" : "অডিও কল আসছে";
        // Missing parts fall back independently: for example, a null name and phone "12345" give
        // the default label followed by " • 12345", and an empty phone adds nothing.
        String body = (name == null || name.isEmpty() ? "Rubel Callx ব্যবহারকারী" : name)
                + (phone == null || phone.isEmpty() ? "" : " • " + phone);

        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, CHANNEL_ID)
                : new Notification.Builder(context);

        // Copies of the open intent that differ only in the action extra.
        Intent answerIntent = new Intent(openIntent).putExtra(EXTRA_CALL_ACTION, "answer");
        Intent rejectIntent = new Intent(openIntent).putExtra(EXTRA_CALL_ACTION, "reject");
        // Distinct request codes 3001, 3011 and 3012 are required, because intents differing only
        // in extras count as equal, so a shared code would merge them and FLAG_UPDATE_CURRENT
        // would overwrite one action's extras with another's.
        PendingIntent answerPendingIntent = PendingIntent.getActivity(
                context,
                3011,
                answerIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );
        PendingIntent rejectPendingIntent = PendingIntent.getActivity(
                context,
                3012,
                rejectIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        Notification notification = builder
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentTitle(title)
                .setContentText(body)
                .setCategory(Notification.CATEGORY_CALL)
                .setPriority(Notification.PRIORITY_MAX)
                .setVisibility(Notification.VISIBILITY_PUBLIC)
                .setContentIntent(pendingIntent)
                .setFullScreenIntent(pendingIntent, true)
                .setAutoCancel(true)
                .setOngoing(true)
                .addAction(R.mipmap.ic_launcher, "কল ধরুন", answerPendingIntent)
                .addAction(R.mipmap.ic_launcher, "কেটে দিন", rejectPendingIntent)
                .build();

        // If posting is refused with a SecurityException, no notification is shown but ringing
        // below still starts.
        try {
            manager.notify(NOTIFICATION_ID, notification);
        } catch (SecurityException ignored) {
        }
        startRinging(context, playOwnSound ? ringtoneUri : null);
    }

    /**
     * Replaces any current ringing with a looping ringtone (when a URI is given) plus a repeating
     * vibration, and schedules cancel 45 seconds later, which stops the ringing and removes the
     * call notification.
     */
    private static synchronized void startRinging(Context context, Uri ringtoneUri) {
        // Stops and clears any earlier ringtone and vibrator first, so two incoming calls never
        // ring together.
        stopRinging();
        ringingContext = context;
        try {
            activeRingtone = ringtoneUri == null ? null : RingtoneManager.getRingtone(context, ringtoneUri);
            if (activeRingtone != null) {
                activeRingtone.setAudioAttributes(
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );
                // Looping exists only on API 28 and above; on older versions the ringtone plays
                // once while the vibration keeps repeating.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) activeRingtone.setLooping(true);
                activeRingtone.play();
            }
        } catch (Exception ignored) { }
        try {
            activeVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
            if (activeVibrator != null && activeVibrator.hasVibrator()) {
                // Repeat index 0 replays the whole pattern: no delay, 600 ms on, 400 ms off, 600
                // ms on, 1200 ms off, a 2.8-second cycle until cancelled.
                long[] pattern = new long[]{0, 600, 400, 600, 1200};
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    activeVibrator.vibrate(VibrationEffect.createWaveform(pattern, 0));
                } else {
                    activeVibrator.vibrate(pattern, 0);
                }
            }
        } catch (Exception ignored) { }
        // Drops any earlier timeout so the 45 seconds always count from the latest start.
        TIMEOUT_HANDLER.removeCallbacks(TIMEOUT);
        TIMEOUT_HANDLER.postDelayed(TIMEOUT, 45_000L);
    }

    /**
     * Cancels the pending timeout and stops and clears both the ringtone and the vibrator; calling
     * it when nothing rings does no harm.
     */
    public static synchronized void stopRinging() {
        TIMEOUT_HANDLER.removeCallbacks(TIMEOUT);
        try { if (activeRingtone != null) activeRingtone.stop(); } catch (Exception ignored) { }
        activeRingtone = null;
        try { if (activeVibrator != null) activeVibrator.cancel(); } catch (Exception ignored) { }
        activeVibrator = null;
    }

    private static final String MESSAGE_CHANNEL_ID = "rubel_call_messages_v3";
    private static final int MESSAGE_NOTIFICATION_BASE_ID = 2100;

    /**
     * Posts or replaces one message notification per sender, using a channel that uses the default
     * notification sound and vibration; a tap opens MainActivity, and when a phone is given,
     * MainActivity also receives chat extras.
     */
    public static void showMessage(Context context, String fromName, String preview, String fromPhone) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    MESSAGE_CHANNEL_ID,
                    "Rubel Callx মেসেজ",
                    NotificationManager.IMPORTANCE_HIGH
            );
            ch.setDescription("মেসেজ ও Assistant বার্তার নোটিফিকেশন");
            ch.enableVibration(true);
            ch.setShowBadge(true);
            ch.setSound(
                    Settings.System.DEFAULT_NOTIFICATION_URI,
                    new AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                            .build()
            );
            manager.createNotificationChannel(ch);
        }

        Intent open = new Intent(context, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        // Without a phone no chat extras are added, so a tap just opens the app.
        if (fromPhone != null && !fromPhone.isEmpty()) {
            open.putExtra("open_chat_phone", fromPhone);
            open.putExtra("open_chat_name", fromName);
        }

        // Math.abs applies after the remainder, so the remainder lies in -399..399 and the id in
        // 2100..2499; the same name and phone always map to the same id and replace that sender's
        // earlier notification, while two senders can share a slot.
        int id = MESSAGE_NOTIFICATION_BASE_ID +
                Math.abs(((fromName == null ? "" : fromName) + "|" + (fromPhone == null ? "" : fromPhone)).hashCode() % 400);
        // Uses the notification id as request code, so each sender's PendingIntent keeps its own
        // chat extras.
        PendingIntent pi = PendingIntent.getActivity(
                context,
                id,
                open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        String title = fromName == null || fromName.isEmpty() ? "Rubel Callx" : fromName;
        String body  = preview == null || preview.isEmpty() ? "আপনাকে মেসেজ পাঠিয়েছেন।" : preview;

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(context, MESSAGE_CHANNEL_ID)
                : new Notification.Builder(context);

        try {
            manager.notify(id, b
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new Notification.BigTextStyle().bigText(body))
                    .setContentIntent(pi)
                    .setAutoCancel(true)
                    .setCategory(Notification.CATEGORY_MESSAGE)
                    .setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .build());
        } catch (SecurityException ignored) {
        }
    }

    /**
     * Stops ringing and removes only the call notification; message notifications stay.
     */
    public static void cancel(Context context) {
        stopRinging();
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancel(NOTIFICATION_ID);
    }
}
