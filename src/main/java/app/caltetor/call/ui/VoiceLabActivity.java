/*
 * Records up to six seconds of 16 kHz mono speech on a worker thread, once from the
 * voice-recognition source as the raw take and once from the voice-communication source as the
 * cleaned take. Each capture hands its samples back to the main thread, which stores the take,
 * re-enables the controls and, once both takes exist, shows noise floor, reduction and peak
 * levels. The recording and playing flags are shared between the main thread and the worker
 * threads: they block overlapping runs, and onDestroy clears them to stop the capture and playback
 * loops.
 */
package app.caltetor.call.ui;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.NoiseSuppressor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.TextView;

import app.caltetor.call.R;
import app.caltetor.call.dsp.NoiseGate;

import java.util.Arrays;
import java.util.Locale;

/**
 * Voice Lab.
 *
 * Records a raw and a cleaned take of the user's own speech and compares their
 * noise floor and peak levels. The buffers live only in memory.
 */
public class VoiceLabActivity extends CaltetorActivity {

    private static final int SR = 16000;
    private static final int SECONDS = 6;
    private static final int REQ_MIC = 21;

    private final Handler ui = new Handler(Looper.getMainLooper());
    private volatile boolean recording;
    private volatile boolean playing;

    /**
     * These live only in memory, and each new take of the same kind replaces the previous one.
     */
    private short[] rawPcm;
    private short[] cleanPcm;
    /**
     * Describes how the clean take was processed; it is set during capture and shown by
     * updateMetrics.
     */
    private String cleanProcessor = "";

    private TextView status;
    private TextView valRawFloor, valCleanFloor, valReduction, valPeak;
    private Button recRaw, recClean, playRaw, playClean;

    @Override
    protected void onCreate(Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_voice_lab);

        status = findViewById(R.id.lab_status);
        valRawFloor = findViewById(R.id.val_raw_floor);
        valCleanFloor = findViewById(R.id.val_clean_floor);
        valReduction = findViewById(R.id.val_reduction);
        valPeak = findViewById(R.id.val_peak);
        recRaw = findViewById(R.id.btn_record_raw);
        recClean = findViewById(R.id.btn_record_clean);
        playRaw = findViewById(R.id.btn_play_raw);
        playClean = findViewById(R.id.btn_play_clean);

        findViewById(R.id.btn_back).setOnClickListener(v -> finish());
        recRaw.setOnClickListener(v -> startRecord(false));
        recClean.setOnClickListener(v -> startRecord(true));
        playRaw.setOnClickListener(v -> play(rawPcm));
        playClean.setOnClickListener(v -> play(cleanPcm));
    }

    @Override
    protected void onDestroy() { recording = false; playing = false; super.onDestroy(); }

    private void startRecord(boolean clean) {
        // A second tap while a capture is running is ignored.
        if (recording) return;
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQ_MIC);
            // Nothing is retried after the permission request, so the user taps record again once
            // access is granted.
            return;
        }
        recording = true;
        setBusy(true);
        new Thread(() -> {
            short[] out = capture(clean);
            ui.post(() -> {
                recording = false;
                setBusy(false);
                // Takes shorter than SR samples, one second of audio, are rejected as failures and
                // leave any earlier take untouched.
                if (out == null || out.length < SR) {
                    status.setText(R.string.failed);
                    return;
                }
                if (clean) cleanPcm = out; else rawPcm = out;
                status.setText(R.string.lab_ready);
                playRaw.setEnabled(rawPcm != null);
                playClean.setEnabled(cleanPcm != null);
                updateMetrics();
            });
        }, "caltetor-lab").start();
    }

    private short[] capture(boolean clean) {
        // 96000 samples is six seconds at 16000 samples per second.
        int max = SR * SECONDS;
        short[] buf = new short[max];
        // "Clean" records from the voice-communication source, "raw" from voice recognition.
        int source = clean ? MediaRecorder.AudioSource.VOICE_COMMUNICATION
                : MediaRecorder.AudioSource.VOICE_RECOGNITION;
        AudioRecord rec = null;
        NoiseSuppressor suppressor = null;
        boolean suppressed = false;
        try {
            // The recorder buffer is at least 32000 bytes, one second of 16-bit mono at 16 kHz,
            // even when the device reports a smaller minimum.
            int min = Math.max(AudioRecord.getMinBufferSize(SR,
                    AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), 32000);
            rec = new AudioRecord(source, SR, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, min);
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) {
                ui.post(() -> status.setText(R.string.failed));
                return null;
            }
            if (clean && NoiseSuppressor.isAvailable()) {
                try {
                    suppressor = NoiseSuppressor.create(rec.getAudioSessionId());
                    if (suppressor != null) {
                        // The take counts as system-suppressed if the effect was already on or
                        // enabling it returned 0, the success code. Any failure leaves suppressed
                        // false, so the gate is applied afterwards instead.
                        suppressed = suppressor.getEnabled() || suppressor.setEnabled(true) == 0;
                    }
                } catch (Throwable ignored) { }
            }
            rec.startRecording();
            long deadline = System.currentTimeMillis() + SECONDS * 1000L;
            int off = 0;
            while (off < max && recording) {
                // Each call reads at most 1600 samples (100 ms), so progress updates and the
                // recording flag are checked often.
                int n = rec.read(buf, off, Math.min(1600, max - off));
                if (n > 0) off += n;
                // Progress in seconds comes from the samples read, e.g. 48000 of 96000 gives 50
                // percent and 50 * 6 / 100 = 3 seconds.
                int pct = (int) (off * 100.0 / max);
                ui.post(() -> status.setText(getString(R.string.lab_recording,
                        Math.min(SECONDS, pct * SECONDS / 100))));
                // The wall-clock deadline also ends the take if reads are too slow to fill the
                // buffer within six seconds.
                if (System.currentTimeMillis() > deadline) break;
            }
            // Only the samples actually read are kept, so an early stop yields a shorter array.
            short[] out = Arrays.copyOf(buf, off);
            if (clean) {
                if (suppressed) {
                    cleanProcessor = getString(R.string.lab_clean_floor) + ": system suppressor";
                } else {
                    // No system suppressor: clean the take with the CALTETOR gate instead.
                    new NoiseGate(SR).process(out, out.length);
                    cleanProcessor = getString(R.string.lab_clean_floor) + ": CALTETOR gate";
                }
            }
            return out;
        } catch (Throwable t) {
            ui.post(() -> status.setText(String.valueOf(t.getMessage())));
            return null;
        } finally {
            recording = false;
            // stop throws on a recorder that never initialised, so release has its own try.
            if (rec != null) { try { rec.stop(); } catch (Throwable ignored) { } try { rec.release(); } catch (Throwable ignored) { } }
            if (suppressor != null) {
                try { suppressor.setEnabled(false); suppressor.release(); } catch (Throwable ignored) { }
            }
        }
    }

    private void updateMetrics() {
        // Metrics need both takes; until then the status keeps the ready message.
        if (rawPcm == null || cleanPcm == null) return;
        double rawFloorDb = floorDb(rawPcm);
        double cleanFloorDb = floorDb(cleanPcm);
        double rawPeakDb = peakDb(rawPcm);
        double cleanPeakDb = peakDb(cleanPcm);

        valRawFloor.setText(fmt(rawFloorDb));
        valCleanFloor.setText(fmt(cleanFloorDb));
        // Reduction is the raw floor minus the clean floor, e.g. -52.0 and -70.5 dBFS give 18.5
        // dB.
        valReduction.setText(String.format(Locale.US, "%.1f dB", rawFloorDb - cleanFloorDb));
        valPeak.setText(fmt(rawPeakDb) + "  /  " + fmt(cleanPeakDb));
        status.setText(cleanProcessor);
    }

    /** RMS level of the first three seconds, skipping the opening 0.4 s. */
    private static double floorDb(short[] p) {
        // 6400 samples is 0.4 s at 16 kHz. A full take measures 48000 - 6400 = 41600 samples, and
        // a span under 8000 samples (0.5 s) reports -120.
        int trim = 6400;
        int len = Math.min(p.length, SR * 3) - trim;
        if (len < 8000) return -120;
        return NoiseGate.db(NoiseGate.rms(p, trim, len));
    }

    /** Peak of a short-term RMS envelope over 200 ms windows. */
    private static double peakDb(short[] p) {
        int win = 3200; double peak = 0;
        // Windows of 3200 samples do not overlap, and the strict < drops a last window that would
        // end at or past the array end, so 16000 samples give four windows, not five.
        for (int i = 0; i + win < p.length; i += win) {
            double r = NoiseGate.rms(p, i, win);
            if (r > peak) peak = r;
        }
        return NoiseGate.db(peak);
    }

    private static String fmt(double db) { return String.format(Locale.US, "%.1f dBFS", db); }

    private void setBusy(boolean busy) {
        recRaw.setEnabled(!busy); recClean.setEnabled(!busy);
        playRaw.setEnabled(!busy && rawPcm != null);
        playClean.setEnabled(!busy && cleanPcm != null);
        findViewById(R.id.btn_back).setEnabled(!busy);
    }

    private void play(short[] pcm) {
        // Ignored when there is no take or while another playback runs.
        if (pcm == null || playing) return;
        playing = true;
        new Thread(() -> {
            AudioTrack t = null;
            try {
                int min = AudioTrack.getMinBufferSize(SR,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                t = new AudioTrack(AudioManager.STREAM_MUSIC, SR,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                        Math.max(min, SR), AudioTrack.MODE_STREAM);
                t.play();
                int off = 0;
                // Writes chunks of up to 2048 samples until the take ends, playing is cleared, or
                // a write returns zero or an error code.
                while (off < pcm.length && playing) {
                    int n = t.write(pcm, off, Math.min(2048, pcm.length - off));
                    if (n <= 0) break;
                    off += n;
                }
            } catch (Throwable ignored) {
            } finally {
                if (t != null) {
                    try { t.stop(); t.release(); } catch (Throwable ignored) { }
                }
                // Reset in finally so a failed track still allows the next playback.
                playing = false;
            }
        }, "caltetor-play").start();
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        // Only a denial of this screen's microphone request changes the status.
        if (code == REQ_MIC && (res.length == 0 || res[0] != PackageManager.PERMISSION_GRANTED)) {
            status.setText(R.string.perm_mic);
        }
    }
}
