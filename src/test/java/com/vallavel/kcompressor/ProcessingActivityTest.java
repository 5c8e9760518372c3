/*
 * Tests ProcessingActivity with its real worker thread. Jobs are started the way a user starts
 * them, through MainActivity and the RunApp helpers, and RunApp.runUntilDone runs the main looper
 * until the worker ends. The tests cover a missing input, the back key, a finished job published
 * in the gallery and shared, file output shared as a content URI below API 29, failures and
 * cancels that leave no file, and the screen dimming timer. Listings of OUTPUT_DIR taken before
 * and after a job show that nothing was left behind.
 */
package com.vallavel.kcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.vallavel.kcompressor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ProcessingActivityTest {
    private final MediaStoreProvider store = MediaStoreProvider.register();
    /**
     * The directory under the provider's ROOT whose listing is compared before and after a job.
     */
    private static final File OUTPUT_DIR = new File(MediaStoreProvider.ROOT, "DCIM/KCompressor");

    private static String text(ProcessingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * A null resolution or audio label leaves that spinner at its default, because RunApp.choose
     * ignores null.
     */
    private static ProcessingActivity compress(Uri video, String resolution, String audio) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RunApp.pick(main, video);
        RunApp.choose(main, R.id.spResolution, resolution);
        RunApp.choose(main, R.id.spAudio, audio);
        return RunApp.startProcessing(main);
    }

    private static void confirmCancel(ProcessingActivity processing) {
        processing.findViewById(R.id.btnCancel).performClick();
        // Confirms the dialog that the cancel button opens; the cancel happens only after this
        // confirmation.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
    }

    private static String[] outputFiles() {
        String[] names = OUTPUT_DIR.list();
        // File.list() gives null when the directory does not exist yet, so an empty array makes a
        // missing directory compare equal to an empty one.
        return names == null ? new String[0] : names;
    }

    private static boolean keepsScreenOn(ProcessingActivity processing) {
        return (processing.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    @Test
    public void withoutInputShowsInvalidAndCloses() {
        // An Intent with no input_uri fails at once: the status and button text change, the config
        // still shows the defaults, and the button then closes the activity.
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, new Intent()).setup().get();
        assertEquals("Input tidak valid", text(processing, R.id.txtStatus));
        assertEquals("Kembali", text(processing, R.id.btnCancel));
        assertTrue(text(processing, R.id.txtConfig).startsWith("Codec      : H.264 / AVC\nResolusi   : Original\nCRF        : 26"));
        processing.findViewById(R.id.btnCancel).performClick();
        assertTrue(processing.isFinishing());
    }

    @Test
    public void backIsSwallowed() {
        ProcessingActivity processing = Robolectric.buildActivity(ProcessingActivity.class, new Intent()).setup().get();
        // Back does not finish the activity while it is open; it only shows a hint toast.
        processing.onBackPressed();
        assertFalse(processing.isFinishing());
        assertEquals("Gunakan tombol Cancel untuk membatalkan", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void compressesIntoThePublishedGalleryRowAndShares() throws Exception {
        ProcessingActivity processing = compress(RunApp.offer(store, NativeCompressorTest.rotatedClip()), "256p", "AAC 128");
        // Only the final state matters here, so each status is ignored.
        RunApp.runUntilDone(processing, status -> { });

        assertEquals("Selesai", text(processing, R.id.txtStatus));
        assertEquals("Video disimpan di gallery", text(processing, R.id.txtOutput));
        // The keep-screen-on flag is cleared once the job has ended.
        assertFalse(keepsScreenOn(processing));
        Uri output = ReflectionHelpers.getField(processing, "outputUri");
        try (Cursor row = processing.getContentResolver().query(output, new String[]{
                MediaStore.Video.Media.IS_PENDING, MediaStore.Video.Media.RELATIVE_PATH}, null, null, null, null)) {
            assertTrue(row.moveToFirst());
            // IS_PENDING 0 means the row was published after writing, so the gallery can show it.
            assertEquals(0, row.getInt(0));
            assertEquals("DCIM/KCompressor", row.getString(1));
        }
        File file = store.fileOf(output);
        // The name holds the codec, resolution and CRF, then groups of eight and six digits.
        assertTrue(file.getName().matches("KCompressor_avc_256p_crf26_\\d{8}_\\d{6}\\.mp4"));
        Map<String, String> info = RunApp.probe(file);
        assertEquals("256", info.get("streams.stream.0.height"));
        assertEquals("aac", info.get("streams.stream.1.codec_name"));
        int audioBitrate = Integer.parseInt(info.get("streams.stream.1.bit_rate"));
        assertTrue("audio bit rate " + audioBitrate, audioBitrate > 100_000 && audioBitrate < 150_000);

        // Both share buttons wrap an ACTION_SEND in a chooser for the same output URI: the video
        // button sends video/mp4 and the document button application/octet-stream.
        for (String type : new String[]{"video/mp4", "application/octet-stream"}) {
            processing.findViewById(type.startsWith("video") ? R.id.btnShareVideo : R.id.btnShareDoc).performClick();
            Intent chooser = shadowOf(processing).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            assertEquals(Intent.ACTION_SEND, send.getAction());
            assertEquals(type, send.getType());
            assertEquals(output, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
        }
    }

    @Test
    public void belowApi29TheFileInDcimIsSharedAsAContentUri() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            // With the permission already granted, compress goes straight to ProcessingActivity
            // and no permission dialog is requested.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            // As on a device, DCIM lies in the external storage directory.
            ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
            ProcessingActivity processing = compress(RunApp.offer(store, NativeCompressorTest.rotatedClip()), null, null);
            RunApp.runUntilDone(processing, status -> { });
            assertEquals("Selesai", text(processing, R.id.txtStatus));
            // Below API 29 outputUri points at the file itself, so its path gives the file that
            // was written.
            File file = new File(ReflectionHelpers.<Uri>getField(processing, "outputUri").getPath());

            processing.findViewById(R.id.btnShareVideo).performClick();
            Intent send = shadowOf(processing).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            Uri shared = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class);
            // The file is shared through a content URI; a matching size shows it resolves to the
            // same file.
            assertEquals("content", shared.getScheme());
            try (ParcelFileDescriptor pfd = processing.getContentResolver().openFileDescriptor(shared, "r")) {
                assertEquals(file.length(), pfd.getStatSize());
            }
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void failuresShowTheirReasonAndLeaveNoOutput() throws Exception {
        String[] before = outputFiles();
        ProcessingActivity processing = compress(store.addExisting(NativeCompressorTest.notAVideo(), "video/mp4"), null, null);
        RunApp.runUntilDone(processing, status -> { });
        // The non-zero result that compressFd returns for a file it cannot read shows up in the
        // status, and the button changes to the close label.
        assertEquals("Gagal compress. Code: 1", text(processing, R.id.txtStatus));
        assertEquals("Kembali", text(processing, R.id.btnCancel));
        assertEquals(View.GONE, processing.findViewById(R.id.btnShareVideo).getVisibility());
        Uri output = ReflectionHelpers.getField(processing, "outputUri");
        // fileOf returns null because the pending row was removed after the failure.
        assertNull(store.fileOf(output));
        assertTrue(Arrays.equals(before, outputFiles()));

        // A content URI with an id the store does not hold fails before encoding, and the status
        // carries the error text with the "Error: " prefix.
        Intent missing = new Intent().putExtra("input_uri", "content://media/external/video/media/999");
        processing = Robolectric.buildActivity(ProcessingActivity.class, missing).setup().get();
        RunApp.runUntilDone(processing, status -> { });
        assertTrue(text(processing, R.id.txtStatus).startsWith("Error: "));
    }

    @Test
    public void cancelThroughTheDialogDeletesTheOutput() throws Exception {
        String[] before = outputFiles();
        ProcessingActivity processing = compress(RunApp.offer(store, NativeCompressorTest.longClip()), null, null);
        RunApp.runUntilDone(processing, status -> {
            // Cancels only once the job is running and the button accepts clicks.
            if (status.equals("Memproses video...") && processing.findViewById(R.id.btnCancel).isEnabled()) {
                confirmCancel(processing);
            }
        });
        assertEquals("Dibatalkan", text(processing, R.id.txtStatus));
        assertEquals("Compress dibatalkan", ShadowToast.getTextOfLatestToast());
        // A confirmed cancel shows a toast, closes the activity and removes the partial output
        // from OUTPUT_DIR.
        assertTrue(processing.isFinishing());
        assertTrue(Arrays.equals(before, outputFiles()));
    }

    @Test
    public void screenDimsAfterTenSecondsUntilTouched() throws Exception {
        ProcessingActivity processing = compress(RunApp.offer(store, NativeCompressorTest.longClip()), null, null);
        float original = processing.getWindow().getAttributes().screenBrightness;
        assertTrue(keepsScreenOn(processing));

        // Nine seconds of idle time leaves the brightness untouched; one more second reaches ten
        // and dims it to 0.01.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertEquals(original, processing.getWindow().getAttributes().screenBrightness, 0f);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0.01f, processing.getWindow().getAttributes().screenBrightness, 0f);

        // Any touch restores the brightness that was saved before dimming.
        processing.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertEquals(original, processing.getWindow().getAttributes().screenBrightness, 0f);

        // Cancelling ends the worker without waiting for the whole 20-second clip, and the
        // keep-screen-on flag is cleared afterwards.
        confirmCancel(processing);
        RunApp.runUntilDone(processing, status -> { });
        assertFalse(keepsScreenOn(processing));
    }
}
