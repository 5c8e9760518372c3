/*
 * Runs one video compression job from settings passed in the launching intent and shows its
 * progress, elapsed time and result. onCreate reads the extras and starts a worker thread, which
 * opens the input, creates an output entry, and calls NativeCompressor.compressFd. Progress
 * callbacks from the native side are posted to the UI thread, where a handler loop moves the
 * circle one percent at a time. When the native call returns, the worker publishes the output or
 * deletes it, then posts a final UI state. Touches restore screen brightness and restart a dim
 * timer, and cancel requests go through a dialog to the native cancel call.
 */
package com.vallavel.kcompressor;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;
import androidx.core.content.FileProvider;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ProcessingActivity extends Activity {
    /**
     * After 10 s (10 * 1000 ms) without a touch, the window is dimmed to 1% brightness while the
     * job is still running.
     */
    private static final long DIM_DELAY_MS = 10 * 1000L;
    private static final float DIM_BRIGHTNESS = 0.01f;

    private CircleProgressView circleProgress;
    private TextView txtStatus;
    private TextView txtElapsed;
    private TextView txtConfig;
    private TextView txtOutput;
    private Button btnCancel;
    private Button btnShareVideo;
    private Button btnShareDoc;

    private Uri inputUri;
    private Uri outputUri;

    private int targetShortSide;
    private int inputRotationDegrees;

    private int crf;
    private String encoderName;
    private String codecLabel;
    private String resolutionLabel;
    private String preset;
    private String audioMode;
    private String audioLabel;
    private int audioBitrate;

    private Thread workerThread;
    private Handler handler;

    /**
     * Holds the window brightness read in onCreate; restoreBrightness writes it back, and -1f is
     * the platform value for no brightness override.
     */
    private float originalBrightness = -1f;
    private long startTimeMs = 0L;
    private long endTimeMs = 0L;

    /**
     * Written on the UI thread and read by the worker after compressFd returns, so it is volatile;
     * it also stops cancelCompression and onDestroy from cancelling twice.
     */
    private volatile boolean cancelRequested = false;
    /**
     * Set on the UI thread once a success, failure or error state is shown; it stops the dim,
     * elapsed and progress loops and lets the progress reach 100.
     */
    private volatile boolean finished = false;

    /**
     * These fields are only used on the main thread: targetProgress holds the highest percent
     * reported so far, and lastDisplayedProgress moves toward it one step per tick.
     */
    private int lastDisplayedProgress = 0;
    private int targetProgress = 0;
    private boolean smoothProgressRunning = false;

    /**
     * Posted by scheduleDim; it does nothing once the job has finished, so the final screen is not
     * dimmed.
     */
    private final Runnable dimRunnable = new Runnable() {
        @Override
        public void run() {
            if (!finished) {
                setScreenBrightness(DIM_BRIGHTNESS);
            }
        }
    };

    /**
     * Reposts itself every second and shows the time since startTimeMs; it stops once finished is
     * set or the start time is unset.
     */
    private final Runnable elapsedRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished || startTimeMs <= 0L) return;
            long now = System.currentTimeMillis();
            long elapsed = now - startTimeMs;
            txtElapsed.setText("Waktu berjalan: " + formatElapsed(elapsed));
            handler.postDelayed(this, 1000L);
        }
    };

    /**
     * Raises the displayed percent by one every 80 ms until it reaches the target, so a jump from
     * 0 to 50 takes about 4 s on screen. Clearing smoothProgressRunning lets the next progress
     * update restart the loop.
     */
    private final Runnable smoothProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (finished) {
                smoothProgressRunning = false;
                return;
            }

            if (lastDisplayedProgress < targetProgress) {
                lastDisplayedProgress++;
                circleProgress.setProgress(lastDisplayedProgress);
                handler.postDelayed(this, 80L);
            } else {
                smoothProgressRunning = false;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the screen on during the job and saves the current brightness before any dimming
        // changes it.
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        originalBrightness = window.getAttributes().screenBrightness;

        setContentView(R.layout.activity_processing);

        // Created before scheduleDim and startCompression, because both post runnables to it.
        handler = new Handler(Looper.getMainLooper());

        circleProgress = findViewById(R.id.circleProgress);
        txtStatus = findViewById(R.id.txtStatus);
        txtElapsed = findViewById(R.id.txtElapsed);
        txtConfig = findViewById(R.id.txtConfig);
        txtOutput = findViewById(R.id.txtOutput);
        btnCancel = findViewById(R.id.btnCancel);
        btnShareVideo = findViewById(R.id.btnShareVideo);
        btnShareDoc = findViewById(R.id.btnShareDoc);

        btnShareVideo.setVisibility(View.GONE);
        btnShareDoc.setVisibility(View.GONE);

        // Extras must be read before the config card is filled, since the card shows those fields.
        readIntentExtras();
        updateConfigCard();

        btnCancel.setOnClickListener(v -> showCancelDialog());

        btnShareVideo.setOnClickListener(v -> shareCompressedVideo(false));
        btnShareDoc.setOnClickListener(v -> shareCompressedVideo(true));

        // Sets the saved brightness and starts the first 10 s dim countdown.
        restoreBrightness();
        scheduleDim();

        startCompression();
    }

    /**
     * Fills every setting from the launching intent. A missing string extra falls back to a fixed
     * default, such as "libx264" and "medium", so later code and the native call never get a null
     * here.
     */
    private void readIntentExtras() {
        String input = getIntent().getStringExtra(MainActivity.EXTRA_INPUT_URI);
        if (input != null) {
            inputUri = Uri.parse(input);
        }

        // A value of 0 or less means no scaling; makeOutputName then labels the file "original".
        targetShortSide = getIntent().getIntExtra(MainActivity.EXTRA_TARGET_SHORT, 0);
        inputRotationDegrees = getIntent().getIntExtra(MainActivity.EXTRA_VIDEO_ROTATION, 0);

        crf = getIntent().getIntExtra(MainActivity.EXTRA_CRF, 26);
        encoderName = getIntent().getStringExtra(MainActivity.EXTRA_ENCODER_NAME);
        codecLabel = getIntent().getStringExtra(MainActivity.EXTRA_CODEC_LABEL);
        resolutionLabel = getIntent().getStringExtra(MainActivity.EXTRA_RESOLUTION_LABEL);
        preset = getIntent().getStringExtra(MainActivity.EXTRA_PRESET);
        audioMode = getIntent().getStringExtra(MainActivity.EXTRA_AUDIO_MODE);
        audioLabel = getIntent().getStringExtra(MainActivity.EXTRA_AUDIO_LABEL);
        audioBitrate = getIntent().getIntExtra(MainActivity.EXTRA_AUDIO_BITRATE, 0);

        if (encoderName == null) encoderName = "libx264";
        if (codecLabel == null) codecLabel = "H.264 / AVC";
        if (resolutionLabel == null) resolutionLabel = "Original";
        if (preset == null) preset = "medium";
        if (audioMode == null) audioMode = "copy";
        if (audioLabel == null) audioLabel = "Original / Copy";
    }

    private void updateConfigCard() {
        txtConfig.setText(
                "Codec      : " + codecLabel + "\n" +
                        "Resolusi   : " + resolutionLabel + "\n" +
                        "CRF        : " + crf + "\n" +
                        "Preset     : " + preset + "\n" +
                        "Audio      : " + audioLabel
        );
    }

    /**
     * Without an input URI, no worker starts; the screen shows an error and the cancel button only
     * closes the activity.
     */
    private void startCompression() {
        if (inputUri == null) {
            allowScreenOffAfterProcessing();
            txtStatus.setText("Input tidak valid");
            txtElapsed.setText("Waktu berjalan: 00:00");
            btnCancel.setText("Kembali");
            btnCancel.setOnClickListener(v -> finish());
            return;
        }

        // Resets the timer and progress state before the first callback can arrive, and starts the
        // per-second elapsed display.
        startTimeMs = System.currentTimeMillis();
        lastDisplayedProgress = 0;
        targetProgress = 0;
        smoothProgressRunning = false;

        circleProgress.resetProgress();
        txtElapsed.setText("Waktu berjalan: 00:00");

        handler.post(elapsedRunnable);

        // The native call runs on this separate thread, so only the posted runnables touch views.
        workerThread = new Thread(() -> {
            ParcelFileDescriptor inputPfd = null;
            ParcelFileDescriptor outputPfd = null;

            try {
                inputPfd = getContentResolver().openFileDescriptor(inputUri, "r");
                if (inputPfd == null) {
                    throw new IllegalStateException("Input PFD null");
                }

                // createOutputFile also sets the outputUri field as a side effect, which the next
                // lines read.
                String outputName = makeOutputName(encoderName, targetShortSide, crf);
                outputPfd = createOutputFile(outputName);
                if (outputPfd == null) {
                    throw new IllegalStateException("Output PFD null");
                }

                // Captured after the output is created, so the posted runnables and cleanup refer
                // to this job's output.
                final Uri finalOutputUri = outputUri;

                // The audio bitrate extra is divided by 1000 for the kbps parameter, so 128000
                // becomes 128. Each progress callback is posted to the UI thread before it changes
                // views.
                int result = NativeCompressor.compressFd(
                        inputPfd.getFd(),
                        outputPfd.getFd(),
                        targetShortSide,
                        inputRotationDegrees,
                        crf,
                        encoderName,
                        preset,
                        audioMode,
                        audioBitrate / 1000,
                        (percent, message) -> runOnUiThread(() -> {
                            updateCompressionProgress(percent, message);
                        })
                );

                endTimeMs = System.currentTimeMillis();

                // A cancel request wins over the native result: even a 0 return deletes the output
                // and closes the screen.
                if (cancelRequested) {
                    deleteFailedOutput(finalOutputUri);
                    long total = endTimeMs - startTimeMs;

                    runOnUiThread(() -> {
                        handler.removeCallbacks(elapsedRunnable);
                        handler.removeCallbacks(smoothProgressRunnable);
                        allowScreenOffAfterProcessing();
                        txtStatus.setText("Dibatalkan");
                        txtElapsed.setText("Total waktu: " + formatElapsed(total));
                        toast("Compress dibatalkan");
                        finish();
                    });
                    return;
                }

                // On success the output is published before the UI switches to the finished state
                // with share buttons.
                if (result == 0) {
                    publishOutput(finalOutputUri);
                    long total = endTimeMs - startTimeMs;

                    runOnUiThread(() -> {
                        // Setting finished first stops the smooth progress loop, so the directly
                        // set 100 is not overwritten.
                        finished = true;

                        handler.removeCallbacks(elapsedRunnable);
                        handler.removeCallbacks(smoothProgressRunnable);
                        allowScreenOffAfterProcessing();

                        lastDisplayedProgress = 100;
                        circleProgress.setProgress(100);

                        txtStatus.setText("Selesai");
                        txtElapsed.setText("Total waktu: " + formatElapsed(total));
                        txtOutput.setText("Video disimpan di gallery");

                        btnShareVideo.setVisibility(View.VISIBLE);
                        btnShareDoc.setVisibility(View.VISIBLE);

                        btnCancel.setText("Selesai");
                        btnCancel.setEnabled(true);
                        btnCancel.setOnClickListener(v -> finish());

                        toast("Video disimpan di gallery");
                    });
                } else {
                    // A nonzero result deletes the partial output and shows the returned code in
                    // the status text.
                    deleteFailedOutput(finalOutputUri);
                    long total = endTimeMs - startTimeMs;

                    runOnUiThread(() -> {
                        finished = true;

                        handler.removeCallbacks(elapsedRunnable);
                        handler.removeCallbacks(smoothProgressRunnable);
                        allowScreenOffAfterProcessing();

                        btnShareVideo.setVisibility(View.GONE);
                        btnShareDoc.setVisibility(View.GONE);

                        txtStatus.setText("Gagal compress. Code: " + result);
                        txtElapsed.setText("Total waktu: " + formatElapsed(total));

                        btnCancel.setText("Kembali");
                        btnCancel.setEnabled(true);
                        btnCancel.setOnClickListener(v -> finish());

                        toast("Gagal compress");
                    });
                }

            } catch (Exception e) {
                // Uses the outputUri field, which is still null if the failure came before the
                // output was created; deleteFailedOutput then returns without doing anything.
                endTimeMs = System.currentTimeMillis();
                deleteFailedOutput(outputUri);
                long total = endTimeMs - startTimeMs;

                runOnUiThread(() -> {
                    finished = true;

                    handler.removeCallbacks(elapsedRunnable);
                    handler.removeCallbacks(smoothProgressRunnable);
                    allowScreenOffAfterProcessing();

                    btnShareVideo.setVisibility(View.GONE);
                    btnShareDoc.setVisibility(View.GONE);

                    txtStatus.setText("Error: " + e.getMessage());
                    txtElapsed.setText("Total waktu: " + formatElapsed(total));

                    btnCancel.setText("Kembali");
                    btnCancel.setEnabled(true);
                    btnCancel.setOnClickListener(v -> finish());

                    toast("Error: " + e.getMessage());
                });
            } finally {
                // Both descriptors are closed on every path, after the native call has returned or
                // failed.
                closeQuietly(inputPfd);
                closeQuietly(outputPfd);
            }
        }, "KCompressor-Processing");

        workerThread.start();
    }

    /**
     * Once the job has finished, the button just closes the screen; before that, a confirm dialog
     * guards the cancel.
     */
    private void showCancelDialog() {
        if (finished) {
            finish();
            return;
        }

        new AlertDialog.Builder(this)
                .setTitle("Batalkan kompresi?")
                .setMessage("File output sementara akan dihapus.")
                .setNegativeButton("Tidak", null)
                .setPositiveButton("Batalkan", (dialog, which) -> cancelCompression())
                .show();
    }

    /**
     * Sets the flag before asking the native side to stop, so the worker takes the cancel branch
     * when compressFd returns. The button is disabled so it cannot be pressed again.
     */
    private void cancelCompression() {
        if (cancelRequested || finished) return;

        cancelRequested = true;
        txtStatus.setText("Membatalkan...");
        btnCancel.setEnabled(false);

        NativeCompressor.cancelCurrentJob();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        restoreBrightness();
        scheduleDim();
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Removing the pending callback first keeps only one dim countdown scheduled.
     */
    private void scheduleDim() {
        handler.removeCallbacks(dimRunnable);
        handler.postDelayed(dimRunnable, DIM_DELAY_MS);
    }

    private void setScreenBrightness(float value) {
        Window window = getWindow();
        WindowManager.LayoutParams attrs = window.getAttributes();
        attrs.screenBrightness = value;
        window.setAttributes(attrs);
    }

    private void restoreBrightness() {
        setScreenBrightness(originalBrightness);
    }

    /**
     * Used on every final path: it stops dimming, restores the brightness and lets the screen turn
     * off again.
     */
    private void allowScreenOffAfterProcessing() {
        handler.removeCallbacks(dimRunnable);
        restoreBrightness();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    public void onBackPressed() {
        toast("Gunakan tombol Cancel untuk membatalkan");
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacks(dimRunnable);
        handler.removeCallbacks(elapsedRunnable);
        handler.removeCallbacks(smoothProgressRunnable);

        restoreBrightness();
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (!finished && !cancelRequested) {
            cancelRequested = true;
            NativeCompressor.cancelCurrentJob();
        }

        super.onDestroy();
    }

    /**
     * Clamps the reported percent to 0..100, then caps it at 99 until finished; for example, 105
     * becomes 100 and then 99.
     */
    private void updateCompressionProgress(int percent, String message) {
        int safePercent = percent;
        if (safePercent < 0) safePercent = 0;
        if (safePercent > 100) safePercent = 100;

        /*
         Saat masih diproses, batas visual aplikasi adalah 99%.
         Nanti kalau sukses, baru diset 100%.
         Kalau gagal/cancel/error, tidak boleh kelihatan 100%.
         */
        if (!finished && safePercent > 99) {
            safePercent = 99;
        }

        // The target only rises, so a lower percent reported later never moves the circle
        // backward.
        if (safePercent > targetProgress) {
            targetProgress = safePercent;
        }

        // Starts the smooth loop only when it is idle, which avoids several loops stepping at
        // once.
        if (!smoothProgressRunning) {
            smoothProgressRunning = true;
            handler.post(smoothProgressRunnable);
        }

        txtStatus.setText(normalizeProcessMessage(message));
    }

    /**
     * Maps native stage text to user-facing labels by substring, and returns unknown messages
     * unchanged.
     */
    private String normalizeProcessMessage(String message) {
        if (message == null || message.length() == 0) {
            return "Memproses video...";
        }

        // Locale.US keeps lowercasing independent of the device language.
        String lower = message.toLowerCase(Locale.US);

        // The order of the checks matters: "Encoding done" matches the encoding prefix first, so
        // it shows the processing label, not "Selesai".
        if (lower.startsWith("encoding")) {
            return "Memproses video...";
        }

        if (lower.contains("start transcode")) {
            return "Memproses video...";
        }

        if (lower.contains("open input")) {
            return "Membuka video...";
        }

        if (lower.contains("prepare output")) {
            return "Menyiapkan output...";
        }

        if (lower.contains("done")) {
            return "Selesai";
        }

        if (lower.contains("canceled")) {
            return "Dibatalkan";
        }

        return message;
    }

    /**
     * Shares the finished output with either a video or a generic MIME type; it does nothing but
     * show a toast when no output exists.
     */
    private void shareCompressedVideo(boolean asDocument) {
        if (outputUri == null) {
            toast("Video output belum tersedia");
            return;
        }

        Intent sendIntent = new Intent(Intent.ACTION_SEND);

        if (asDocument) {
            /*
             Lebih seperti kirim File / Dokumen.
             Tidak paksa mime video/mp4.
             */
            sendIntent.setType("application/octet-stream");
        } else {
            /*
             Lebih seperti kirim Video.
             */
            sendIntent.setType("video/mp4");
        }

        // Android 7 and later refuse file URIs in intents, so the file written before Q is shared
        // through the FileProvider.
        Uri shareUri = "file".equals(outputUri.getScheme())
                ? FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(outputUri.getPath()))
                : outputUri;
        sendIntent.putExtra(Intent.EXTRA_STREAM, shareUri);
        // Lets the receiving app read the content URI without its own storage permission.
        sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        Intent chooser = Intent.createChooser(
                sendIntent,
                asDocument ? "Share as Doc" : "Share as Video"
        );

        // If no app can handle the chooser, a toast is shown instead of letting the exception
        // crash the activity.
        try {
            startActivity(chooser);
        } catch (Exception e) {
            toast("Tidak ada aplikasi untuk membagikan video");
        }
    }

    /**
     * Builds the name from codec, size, CRF and the local time. For example, "libx265", 720 and 28
     * give KCompressor_hevc_720p_crf28_<yyyyMMdd_HHmmss>.mp4, and any other encoder is labelled
     * avc.
     */
    private String makeOutputName(String encoderName, int targetShortSide, int crf) {
        String codec = "libx265".equals(encoderName) ? "hevc" : "avc";
        String res = targetShortSide <= 0 ? "original" : targetShortSide + "p";

        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());

        return "KCompressor_" + codec + "_" + res + "_crf" + crf + "_" + stamp + ".mp4";
    }

    /**
     * On Android Q and later it inserts a MediaStore video under DCIM/KCompressor; on earlier
     * versions it writes a plain file in the same folder. Both branches store the result in
     * outputUri.
     */
    private ParcelFileDescriptor createOutputFile(String displayName) throws Exception {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.DISPLAY_NAME, displayName);
            values.put(MediaStore.Video.Media.MIME_TYPE, "video/mp4");
            values.put(MediaStore.Video.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM + "/KCompressor");
            // The entry stays pending, which hides it from other apps until publishOutput clears
            // the flag.
            values.put(MediaStore.Video.Media.IS_PENDING, 1);

            ContentResolver resolver = getContentResolver();
            outputUri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, values);
            if (outputUri == null) {
                throw new IllegalStateException("Gagal membuat MediaStore output");
            }

            // Mode "rwt" opens for read-write and truncates any existing content.
            return resolver.openFileDescriptor(outputUri, "rwt");
        }

        // A missing permission throws SecurityException, which the worker's catch shows as an
        // error.
        if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("WRITE_EXTERNAL_STORAGE belum diizinkan");
        }

        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "KCompressor");
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IllegalStateException("Gagal membuat folder: " + dir);
        }

        File outFile = new File(dir, displayName);
        outputUri = Uri.fromFile(outFile);

        return ParcelFileDescriptor.open(
                outFile,
                ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE
        );
    }

    /**
     * On Android Q and later it clears IS_PENDING so the video appears in the gallery; earlier
     * versions ask the media scanner to index the file path.
     */
    private void publishOutput(Uri uri) {
        if (uri == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.Video.Media.IS_PENDING, 0);
            getContentResolver().update(uri, values, null, null);
        } else {
            MediaScannerConnection.scanFile(
                    this,
                    new String[]{uri.getPath()},
                    new String[]{"video/mp4"},
                    null
            );
        }
    }

    /**
     * Removes a file URI directly before Android Q and goes through the content resolver
     * otherwise. Any error is swallowed, so cleanup cannot replace the status that the worker is
     * about to show.
     */
    private void deleteFailedOutput(Uri uri) {
        if (uri == null) return;

        try {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !"content".equals(uri.getScheme())) {
                File file = new File(uri.getPath());
                if (file.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    file.delete();
                }
            } else {
                getContentResolver().delete(uri, null, null);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Accepts null because either descriptor may not have been opened when an exception occurred.
     */
    private void closeQuietly(ParcelFileDescriptor pfd) {
        if (pfd == null) return;

        try {
            pfd.close();
        } catch (Exception ignored) {
        }
    }

    /**
     * Negative values count as zero, and hours appear only when nonzero: 3725000 ms gives 3725 s
     * and shows 01:02:05, while 65000 ms shows 01:05.
     */
    private String formatElapsed(long millis) {
        if (millis < 0L) millis = 0L;

        long totalSeconds = millis / 1000L;
        long hours = totalSeconds / 3600L;
        long minutes = (totalSeconds % 3600L) / 60L;
        long seconds = totalSeconds % 60L;

        if (hours > 0L) {
            return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds);
        }

        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
