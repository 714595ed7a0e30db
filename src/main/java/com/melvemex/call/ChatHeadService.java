/*
 * Draws a floating, draggable circular chat head for one contact over other apps, using the
 * overlay permission. Each start intent stores the contact's phone and name and rebuilds the
 * bubble with a photo decoded from a data URL, or an initial letter. Dragging shows a dismiss
 * target near the bottom; releasing over it stops the service, other drags snap to the nearer side
 * edge, and a tap opens the chat in MainActivity and stops the service. The service's fields track
 * the bubble and target views, and onDestroy removes them.
 */
package com.melvemex.call;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

public class ChatHeadService extends Service {
    public static final String EXTRA_PHONE = "chat_head_phone";
    public static final String EXTRA_NAME  = "chat_head_name";
    public static final String EXTRA_PHOTO = "chat_head_photo";

    /**
     * Stays null until showBubble runs with overlay permission; the dismiss and cleanup helpers
     * check it.
     */
    private WindowManager windowManager;
    private View bubble;
    private View dismissView;
    /**
     * Kept so the target's color can change while dragging without rebuilding the view.
     */
    private GradientDrawable dismissBg;
    /**
     * Never null, so the letter fallback and openChat can use them directly.
     */
    private String phone = "";
    private String name  = "";

    @Override
    public IBinder onBind(Intent intent) { return null; }

    /**
     * A null intent is ignored; START_NOT_STICKY keeps the system from restarting the service with
     * a null intent after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            name  = intent.getStringExtra(EXTRA_NAME)  != null ? intent.getStringExtra(EXTRA_NAME)  : "";
            phone = intent.getStringExtra(EXTRA_PHONE) != null ? intent.getStringExtra(EXTRA_PHONE) : "";
            showBubble(intent.getStringExtra(EXTRA_PHOTO));
        }
        return START_NOT_STICKY;
    }

    /**
     * Stops the service if overlays are not allowed, the window service is missing, or adding the
     * view fails; otherwise replaces any earlier bubble.
     */
    private void showBubble(String photoDataUrl) {
        if (!Settings.canDrawOverlays(this)) {
            stopSelf();
            return;
        }
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        if (windowManager == null) { stopSelf(); return; }

        removeDismiss();
        if (bubble != null) {
            try { windowManager.removeView(bubble); } catch (Exception ignored) {}
            bubble = null;
        }

        // A 62 dp bubble; at density 2.0 this is 124 px.
        int size = (int) (getResources().getDisplayMetrics().density * 62f);

        FrameLayout frame = new FrameLayout(this);
        GradientDrawable circle = new GradientDrawable();
        circle.setShape(GradientDrawable.OVAL);
        circle.setColor(Color.parseColor("#7c3aed"));
        circle.setStroke((int) (getResources().getDisplayMetrics().density * 3f), Color.WHITE);
        frame.setBackground(circle);
        frame.setElevation(12f);

        Bitmap bm = decodePhoto(photoDataUrl);
        if (bm != null) {
            ImageView img = new ImageView(this);
            img.setImageBitmap(bm);
            img.setScaleType(ImageView.ScaleType.CENTER_CROP);
            frame.addView(img, new FrameLayout.LayoutParams(size, size));
        } else {
            TextView letter = new TextView(this);
            // An empty name shows "R"; otherwise the first character is upper-cased.
            letter.setText(name.isEmpty() ? "R" : name.substring(0, 1).toUpperCase());
            letter.setTextColor(Color.WHITE);
            letter.setTextSize(26);
            letter.setGravity(Gravity.CENTER);
            frame.addView(letter, new FrameLayout.LayoutParams(size, size));
        }

        TextView dot = new TextView(this);
        dot.setText("1");
        dot.setTextColor(Color.WHITE);
        dot.setTextSize(11f);
        dot.setGravity(Gravity.CENTER);
        GradientDrawable dotBg = new GradientDrawable();
        dotBg.setShape(GradientDrawable.OVAL);
        dotBg.setColor(Color.parseColor("#e11d48"));
        dot.setBackground(dotBg);
        int dotSize = (int) (getResources().getDisplayMetrics().density * 20f);
        FrameLayout.LayoutParams dotLp = new FrameLayout.LayoutParams(dotSize, dotSize);
        dotLp.gravity = Gravity.END | Gravity.TOP;
        frame.addView(dot, dotLp);

        int overlayType = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;

        // NOT_FOCUSABLE leaves key input and the back button to the app underneath.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                size, size, overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.START | Gravity.TOP;
        // Starts 24 px from the right edge: for a 1080 px wide screen and 124 px bubble, x = 932;
        // y = 180 dp, or 360 px at density 2.0.
        params.x = getResources().getDisplayMetrics().widthPixels - size - 24;
        params.y = (int) (getResources().getDisplayMetrics().density * 180f);

        // Positions are raw screen coordinates relative to the bubble's position at ACTION_DOWN,
        // so every move adds the finger's total offset to that starting position.
        frame.setOnTouchListener(new View.OnTouchListener() {
            private int startX, startY;
            private float touchX, touchY;
            private long downAt;
            private boolean moved;

            @Override
            public boolean onTouch(View v, MotionEvent e) {
                switch (e.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        startX = params.x; startY = params.y;
                        touchX = e.getRawX(); touchY = e.getRawY();
                        downAt = System.currentTimeMillis();
                        moved = false;
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        int dx = (int)(e.getRawX() - touchX);
                        int dy = (int)(e.getRawY() - touchY);
                        // A gesture counts as a drag once the finger travels more than 24 px in
                        // total across both axes, and it stays a drag even if the finger returns.
                        if (Math.abs(dx) + Math.abs(dy) > 24) moved = true;
                        // The bubble stays fully on screen; Math.max with 0 keeps the limit
                        // non-negative if the bubble is wider than the screen.
                        int maxX = Math.max(0, getResources().getDisplayMetrics().widthPixels - size);
                        int maxY = Math.max(0, getResources().getDisplayMetrics().heightPixels - size);
                        params.x = Math.max(0, Math.min(maxX, startX + dx));
                        params.y = Math.max(0, Math.min(maxY, startY + dy));
                        if (moved) {
                            showDismiss(overlayType);
                            updateDismissHighlight(params, size);
                        }
                        try { windowManager.updateViewLayout(frame, params); } catch (Exception ignored) {}
                        return true;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        // Decided before removeDismiss clears the target; stopSelf then lets
                        // onDestroy remove the bubble.
                        boolean overDismiss = moved && isNearDismiss(params, size);
                        removeDismiss();
                        if (overDismiss) { stopSelf(); return true; }
                        if (moved) {
                            int scrW = getResources().getDisplayMetrics().widthPixels;
                            // Snaps to the side holding the bubble's center, 16 px inset: on a
                            // 1080 px screen with a 124 px bubble, x = 600 gives center 662 >=
                            // 540, so x becomes 940.
                            params.x = (params.x + size / 2) >= (scrW / 2) ? Math.max(0, scrW - size - 16) : 16;
                            try { windowManager.updateViewLayout(frame, params); } catch (Exception ignored) {}
                        } else if (e.getAction() == MotionEvent.ACTION_UP) {
                            openChat();
                        }
                        return true;
                    default: return false;
                }
            }
        });

        bubble = frame;
        try { windowManager.addView(frame, params); } catch (Exception e) { stopSelf(); }
    }

    /**
     * Adds the 68 dp dismiss circle once per drag; later calls return at once while it exists.
     */
    private void showDismiss(int overlayType) {
        if (dismissView != null || windowManager == null) return;
        float d = getResources().getDisplayMetrics().density;
        int ds = (int) (68 * d);
        TextView tv = new TextView(this);
        tv.setText("×");
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(40f);
        tv.setGravity(Gravity.CENTER);
        dismissBg = new GradientDrawable();
        dismissBg.setShape(GradientDrawable.OVAL);
        dismissBg.setColor(Color.argb(215, 15, 23, 42));
        dismissBg.setStroke((int)(2*d), Color.WHITE);
        tv.setBackground(dismissBg);
        tv.setElevation(10f);

        // NOT_TOUCHABLE lets touches pass through the target, so the bubble keeps receiving the
        // drag.
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                ds, ds, overlayType,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                PixelFormat.TRANSLUCENT);
        lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        lp.y = (int) (72 * d);
        dismissView = tv;
        try { windowManager.addView(tv, lp); }
        catch (Exception ignored) { dismissView = null; dismissBg = null; }
    }

    /**
     * The target's center is 72 dp margin plus half its 68 dp size, 106 dp above the bottom, and
     * the bubble counts as near when its center is within 92 dp: at density 2.0, within 184 px of
     * (width/2, height - 212).
     */
    private boolean isNearDismiss(WindowManager.LayoutParams p, int bs) {
        float d = getResources().getDisplayMetrics().density;
        int scrW = getResources().getDisplayMetrics().widthPixels;
        int scrH = getResources().getDisplayMetrics().heightPixels;
        float bx = p.x + bs / 2f, by = p.y + bs / 2f;
        float targetX = scrW / 2f, targetY = scrH - 106 * d;
        return Math.hypot(bx - targetX, by - targetY) < 92 * d;
    }

    private void updateDismissHighlight(WindowManager.LayoutParams p, int bs) {
        if (dismissBg == null) return;
        dismissBg.setColor(isNearDismiss(p, bs) ? Color.parseColor("#e11d48") : Color.argb(215, 15, 23, 42));
    }

    /**
     * Clears both fields even when nothing was shown, so showDismiss can add the target again.
     */
    private void removeDismiss() {
        if (dismissView != null && windowManager != null) {
            try { windowManager.removeView(dismissView); } catch (Exception ignored) {}
        }
        dismissView = null; dismissBg = null;
    }

    /**
     * Accepts only "data:image/" URLs up to 300,000 characters and decodes the Base64 after the
     * first comma; any exception or undecodable image returns null, which selects the letter
     * fallback.
     */
    private Bitmap decodePhoto(String dataUrl) {
        try {
            if (dataUrl == null || !dataUrl.startsWith("data:image/") || dataUrl.length() > 300_000) return null;
            int comma = dataUrl.indexOf(',');
            byte[] bytes = Base64.decode(dataUrl.substring(comma + 1), Base64.DEFAULT);
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) { return null; }
    }

    /**
     * Uses the same chat extras keys as CallNotification.showMessage, then stops the service,
     * which removes the bubble.
     */
    private void openChat() {
        Intent open = new Intent(this, MainActivity.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        open.putExtra("open_chat_phone", phone);
        open.putExtra("open_chat_name", name);
        startActivity(open);
        stopSelf();
    }

    @Override
    public void onDestroy() {
        removeDismiss();
        if (bubble != null && windowManager != null) {
            try { windowManager.removeView(bubble); } catch (Exception ignored) {}
            bubble = null;
        }
        super.onDestroy();
    }
}
