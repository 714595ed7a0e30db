/*
 * The app's start, which the launcher, every notification and the chat head open. It runs the
 * phone sign-in through FirebasePhoneAuth and shows each stage's JSON in the status view. The
 * extras it is opened with show an incoming call, whose answer or reject action ends the ringing,
 * or a chat, which becomes the open chat that the chat head button shows over other apps.
 */
package com.melvemex.call;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.melvemex.call.firebase.FirebasePhoneAuth;

public class MainActivity extends Activity {
    private TextView status;
    private FirebasePhoneAuth phoneAuth;
    /**
     * The chat last opened from a message notification or the chat head; empty until then.
     */
    private String openChatPhone = "";
    private String openChatName = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.status);
        EditText phone = findViewById(R.id.phone);
        EditText code = findViewById(R.id.code);
        phoneAuth = new FirebasePhoneAuth(this, json -> status.setText(json));
        findViewById(R.id.send_code).setOnClickListener(v -> phoneAuth.start(phone.getText().toString()));
        findViewById(R.id.verify_code).setOnClickListener(v -> phoneAuth.verify(code.getText().toString()));
        findViewById(R.id.chat_head).setOnClickListener(v -> showChatHead());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    private void handleIntent(Intent intent) {
        if (intent.getBooleanExtra(CallNotification.EXTRA_INCOMING_CALL, false)) {
            String action = intent.getStringExtra(CallNotification.EXTRA_CALL_ACTION);
            if ("answer".equals(action) || "reject".equals(action)) CallNotification.cancel(this);
            status.setText(getString(R.string.incoming_call,
                    intent.getStringExtra(CallNotification.EXTRA_CALL_TYPE),
                    intent.getStringExtra(CallNotification.EXTRA_CALLER_NAME),
                    intent.getStringExtra(CallNotification.EXTRA_CALLER_PHONE)));
        } else if (intent.hasExtra("open_chat_phone")) {
            openChatPhone = intent.getStringExtra("open_chat_phone");
            openChatName = intent.getStringExtra("open_chat_name");
            status.setText(getString(R.string.open_chat, openChatName, openChatPhone));
        }
    }

    private void showChatHead() {
        if (!Settings.canDrawOverlays(this)) {
            startActivity(new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName())));
            return;
        }
        startService(new Intent(this, ChatHeadService.class)
                .putExtra(ChatHeadService.EXTRA_PHONE, openChatPhone)
                .putExtra(ChatHeadService.EXTRA_NAME, openChatName));
    }
}
