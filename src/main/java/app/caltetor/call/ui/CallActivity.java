/*
 * Shows the single call held by CallManager. Buttons pass user actions to the manager, and each
 * onCallChanged re-runs render on the UI thread, which reads the manager's state, peer, mute,
 * speaker, quality and end reason and redraws the whole screen. States IDLE through ENDED
 * decide which panels show: idle closes the screen at once, and ended closes it 1.5 s later.
 * Accepting a call first asks for the microphone permission, and the permission result then
 * accepts or declines the call.
 */
package app.caltetor.call.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.GridLayout;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import app.caltetor.call.CallManager;
import app.caltetor.call.R;

/** Call screen for active and incoming calls. */
public class CallActivity extends CaltetorActivity implements CallManager.Listener {
    private TextView status, name, number, timer, chip, quality;
    private ImageButton muteIcon, speakerIcon;
    private TextView muteLabel, speakerLabel;
    private TextView avatar;
    private View controls, incoming, endBtn, dtmfPad, avatarArea;
    private CallManager cm;
    /**
     * Set once the delayed finish is posted, so later renders in the ended state don't post
     * another.
     */
    private boolean finishScheduled;

    /** Fade a view in (160 ms, disabled under animations-off). */
    private void fadeIn(View v) {
        if (v == null) return;
        // The scale defaults to 1 and stays 1 if the read throws. Only an exact 0, which means
        // animations are off, skips the fade and shows the view fully opaque.
        float s = 1f;
        try {
            s = Settings.Global.getFloat(getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
        } catch (Throwable ignored) {}
        if (s == 0f) {
            v.setAlpha(1f);
            return;
        }
        v.setAlpha(0f);
        v.animate().alpha(1f).setDuration(160).setInterpolator(new DecelerateInterpolator()).start();
    }

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_call);
        fadeIn(findViewById(android.R.id.content));
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        cm = CallManager.get(this);
        status = findViewById(R.id.call_status);
        name = findViewById(R.id.call_name);
        number = findViewById(R.id.call_number);
        timer = findViewById(R.id.call_timer);
        chip = findViewById(R.id.isolation_chip);
        quality = findViewById(R.id.call_quality);
        avatar = findViewById(R.id.avatar);
        controls = findViewById(R.id.controls);
        incoming = findViewById(R.id.incoming_actions);
        endBtn = findViewById(R.id.btn_end);
        dtmfPad = findViewById(R.id.dtmf_pad);
        avatarArea = findViewById(R.id.avatar_area);
        muteIcon = findViewById(R.id.icon_mute);
        speakerIcon = findViewById(R.id.icon_speaker);
        muteLabel = findViewById(R.id.label_mute);
        speakerLabel = findViewById(R.id.label_speaker);

        // Each key on the pad sends its digit as DTMF through the manager.
        Ui.buildDialPad(this, (GridLayout) dtmfPad, 54, true, digit -> cm.sendDtmf(digit));

        endBtn.setOnClickListener(v -> {
            if (cm.state() == CallManager.IN_RINGING) cm.decline();
            else cm.hangup();
        });
        findViewById(R.id.btn_accept).setOnClickListener(v -> {
            // Answering needs the microphone. Without it, permission is requested with code 31 and
            // the accept is left to onRequestPermissionsResult.
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[] {Manifest.permission.RECORD_AUDIO}, 31);
                return;
            }
            cm.accept();
        });
        findViewById(R.id.btn_decline).setOnClickListener(v -> cm.decline());
        findViewById(R.id.btn_mute).setOnClickListener(v -> cm.toggleMute());
        findViewById(R.id.btn_speaker).setOnClickListener(v -> cm.toggleSpeaker());
        findViewById(R.id.btn_keypad).setOnClickListener(v -> {
            // The keypad and the avatar area swap places, so exactly one of them is visible after
            // each tap.
            boolean show = dtmfPad.getVisibility() != View.VISIBLE;
            dtmfPad.setVisibility(show ? View.VISIBLE : View.GONE);
            avatarArea.setVisibility(show ? View.GONE : View.VISIBLE);
        });

        cm.addListener(this);
        render();
    }

    @Override protected void onResume() { super.onResume(); cm.addListener(this); render(); }
    @Override protected void onDestroy() { cm.removeListener(this); super.onDestroy(); }
    @Override public void onBackPressed() {
        // Back declines an incoming call and hangs up any other live call;
        // when idle or ended it closes the screen as usual.
        if (cm.state() == CallManager.IN_RINGING) cm.decline();
        else if (cm.state() != CallManager.IDLE && cm.state() != CallManager.ENDED) cm.hangup();
        else super.onBackPressed();
    }

    /**
     * runOnUiThread keeps render on the UI thread, whatever thread calls this.
     */
    @Override public void onCallChanged() { runOnUiThread(this::render); }

    private void render() {
        int st = cm.state();
        // Idle means there is no call to show, so the screen closes before any view is touched.
        if (st == CallManager.IDLE) { finish(); return; }
        String pn = cm.peerName();
        name.setText(pn);
        number.setText(cm.peerNumber());
        avatar.setText(Ui.initial(pn));

        boolean ringIn = st == CallManager.IN_RINGING;
        // fade in the incoming actions only when they first appear
        if (ringIn && incoming.getVisibility() != View.VISIBLE) fadeIn(incoming);
        // The incoming actions show only while ringing. The controls and end button show while
        // dialing, connecting and active, and are hidden while ringing and once ended.
        incoming.setVisibility(ringIn ? View.VISIBLE : View.GONE);
        controls.setVisibility(!ringIn && st != CallManager.ENDED ? View.VISIBLE : View.GONE);
        endBtn.setVisibility(!ringIn && st != CallManager.ENDED ? View.VISIBLE : View.GONE);

        timer.setVisibility(st == CallManager.ACTIVE ? View.VISIBLE : View.GONE);
        // The text is refreshed in every state but is visible only while connected.
        timer.setText(Ui.clock(cm.seconds()));

        if (ringIn) status.setText(R.string.incoming);
        else if (st == CallManager.OUT_RINGING) status.setText(R.string.calling);
        else if (st == CallManager.CONNECTING) status.setText(R.string.connecting);
        else if (st == CallManager.ACTIVE) status.setText(R.string.connected);
        else status.setText(reasonText(cm.endReason()));

        // Isolation chip: shield icon plus text.
        chip.setText(cm.isolation() ? R.string.isolation_on : R.string.isolation_off);
        chip.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_shield, 0, 0, 0);

        muteIcon.setImageResource(cm.muted() ? R.drawable.ic_mic_off : R.drawable.ic_mic);
        muteLabel.setText(cm.muted() ? R.string.unmute : R.string.mute);
        // Muting dims the mute control to 0.55 alpha, while the speaker control is dimmed when the
        // speaker is off.
        muteIcon.setAlpha(cm.muted() ? 0.55f : 1f);
        muteLabel.setAlpha(cm.muted() ? 0.55f : 1f);
        speakerIcon.setAlpha(cm.speaker() ? 1f : 0.55f);
        speakerLabel.setAlpha(cm.speaker() ? 1f : 0.55f);

        CallManager.Quality q = cm.quality();
        // A null quality shows a waiting text. Otherwise round trip, jitter and loss fill the
        // format string, and the path is appended after a middle dot.
        if (q == null) {
            quality.setText(R.string.quality_wait);
        } else {
            quality.setText(getString(R.string.quality_fmt, q.rttMs, q.jitterMs, q.lossPct)
                    + "  \u00b7  " + q.path);
        }

        // The ended state stays on screen for 1500 ms before finish. The flag limits this to one
        // posted finish however many renders follow.
        if (st == CallManager.ENDED && !finishScheduled) {
            finishScheduled = true;
            new Handler(Looper.getMainLooper()).postDelayed(this::finish, 1500L);
        }
    }

    @Override public void onRequestPermissionsResult(int code, String[] p, int[] r) {
        super.onRequestPermissionsResult(code, p, r);
        // Only request 31 from the accept button is handled. An empty result array, as on a
        // cancelled request, counts as denied, which shows the microphone toast and declines the
        // call.
        if (code == 31) {
            if (r.length > 0 && r[0] == PackageManager.PERMISSION_GRANTED) cm.accept();
            else { Toast.makeText(this, R.string.perm_mic, Toast.LENGTH_LONG).show(); cm.decline(); }
        }
    }

    private boolean hasNetwork() {
        try {
            ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo ni = connectivity == null ? null : connectivity.getActiveNetworkInfo();
            return ni != null && ni.isConnected();
        } catch (Throwable t) { return true; }
    }

    /** Map an end reason id to a user-facing string. */
    private int reasonText(String reason) {
        if (reason == null) return R.string.call_ended;
        // missed maps to the same no-answer text as noanswer. null or an unknown id falls back to
        // the generic call-ended text.
        switch (reason) {
            case "noanswer": return R.string.no_answer;
            case "busy": return R.string.busy;
            case "declined": return R.string.declined;
            case "missed": return R.string.no_answer;
            case "offline":
                // Tell apart a peer that is offline from our own network being down.
                return hasNetwork() ? R.string.not_online : R.string.network_off;
            case "failed": return R.string.failed;
            default: return R.string.call_ended;
        }
    }
}
