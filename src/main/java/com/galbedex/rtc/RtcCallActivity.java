/*
 * Shows the one call held by RtcCallManager and passes the user's accept, reject and hang-up taps
 * to it. A fresh launch whose intent carries a peer uid places a call, which needs an idle
 * manager; any other launch expects a held call and attaches to it. Placing first makes sure the
 * media permissions are granted, then asks the manager to place the call and attaches. The manager
 * calls show after each change and close when the call ends.
 */
package com.galbedex.rtc;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.galbedex.app.R;

/**
 * The call screen: the peer, the call's state, and accept and reject for a ringing incoming call,
 * hang up otherwise. Opened with a peer it places that call once the microphone (and for video
 * the camera) may be used; opened without one it shows the incoming or recovered call.
 */
public class RtcCallActivity extends AppCompatActivity implements RtcCallManager.Screen {
    private static final String EXTRA_PEER = "peer_uid";
    private static final String EXTRA_VIDEO = "video";

    private RtcCallManager manager;

    /** Places a one-to-one voice or video call to peerUid and shows it. */
    public static void placeCall(Activity from, String peerUid, boolean video) {
        from.startActivity(new Intent(from, RtcCallActivity.class)
                .putExtra(EXTRA_PEER, peerUid).putExtra(EXTRA_VIDEO, video));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rtc_call);
        manager = RtcCallManager.getInstance();
        // A recreated activity, with saved state, never places again even though its intent still
        // carries the peer.
        boolean placing = getIntent().hasExtra(EXTRA_PEER) && savedInstanceState == null;
        // Placing needs an idle manager and showing needs a held call; when they disagree, for
        // example a launch without a peer while no call is held, the screen finishes at once.
        if (placing != manager.isIdle()) {
            finish();
            return;
        }
        findViewById(R.id.rtc_accept).setOnClickListener(v -> manager.accept());
        findViewById(R.id.rtc_reject).setOnClickListener(v -> manager.close(
                RtcTerminalActionPolicy.CloseSource.EXPLICIT_REJECT, RtcTerminationTrace.Source.LOCAL_REJECT));
        findViewById(R.id.rtc_hang_up).setOnClickListener(v -> manager.close(
                RtcTerminalActionPolicy.CloseSource.EXPLICIT_HANGUP, RtcTerminationTrace.Source.LOCAL_HANGUP));
        if (!placing) {
            manager.attach(this);
        } else if (mayProceed()) {
            startCall();
        } else {
            // Request code 1 is not checked later; every permission result goes to startCall,
            // which reads the grants again.
            requestPermissions(video()
                    ? new String[]{Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA}
                    : new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] results) {
        super.onRequestPermissionsResult(requestCode, permissions, results);
        startCall();
    }

    private void startCall() {
        // The grants are read again rather than taken from the result arrays, so a denied or
        // dismissed request logs a trace, finishes the screen and places no call.
        if (RtcMediaPermissionGate.toDecision(mayProceed()) == RtcMediaPermissionGate.Decision.FINISH_LOCAL) {
            RtcTerminationTrace.logWithoutCode(RtcTerminationTrace.Source.MEDIA_PERMISSION_DENIED);
            finish();
            return;
        }
        manager.placeCall(getIntent().getStringExtra(EXTRA_PEER), video());
        manager.attach(this);
    }

    private boolean video() {
        return getIntent().getBooleanExtra(EXTRA_VIDEO, false);
    }

    private boolean mayProceed() {
        return RtcMediaPermissionGate.canProceed(granted(Manifest.permission.RECORD_AUDIO), video(),
                granted(Manifest.permission.CAMERA));
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void show() {
        ((TextView) findViewById(R.id.rtc_peer)).setText(manager.peerUid);
        ((TextView) findViewById(R.id.rtc_state)).setText(manager.state);
        // A callee sees accept and reject until it has answered; a caller, or a callee once
        // answered, sees only hang up.
        boolean incoming = manager.role == RtcTerminalActionPolicy.Role.CALLEE && !manager.answered;
        findViewById(R.id.rtc_accept).setVisibility(incoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.rtc_reject).setVisibility(incoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.rtc_hang_up).setVisibility(incoming ? View.GONE : View.VISIBLE);
    }

    @Override
    public void close() {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Only a real finish detaches; a configuration change destroys without finishing and keeps
        // the call. detach ends the call only if this screen is still the attached one.
        if (isFinishing() && manager != null) {
            manager.detach(this);
        }
        super.onDestroy();
    }
}
