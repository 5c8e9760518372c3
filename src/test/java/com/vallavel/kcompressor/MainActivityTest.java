/*
 * Tests MainActivity under Robolectric by clicking its views and answering its picker, with clips
 * built by NativeCompressorTest and offered through RunApp. They cover the first screen, the video
 * info and resolution list after a pick, settings surviving into a new activity, the extras sent
 * to ProcessingActivity, and the storage permission request when SDK_INT is forced to 28. Each
 * test gets its own MediaStoreProvider, because JUnit builds a new instance of this class for
 * every test.
 */
package com.vallavel.kcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallavel.kcompressor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * A field initialiser runs before the test method, so the provider exists before any activity
     * in the test opens.
     */
    private final MediaStoreProvider store = MediaStoreProvider.register();

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static MainActivity open() {
        // setup() takes the activity through create, start and resume, so its views exist and
        // their listeners are set before a test clicks anything.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * A picked, readable video is what shows the settings and the compress button, so most tests
     * start from this state.
     */
    private MainActivity openAndPickRotatedClip() throws Exception {
        MainActivity main = open();
        RunApp.pick(main, RunApp.offer(store, NativeCompressorTest.rotatedClip()));
        return main;
    }

    /**
     * Joins the labels with "|" so a whole list can be compared in one assertion, for example
     * "Original (270p)|256p".
     */
    private static String items(Spinner spinner) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < spinner.getCount(); i++) out.append(i > 0 ? "|" : "").append(spinner.getItemAtPosition(i));
        return out.toString();
    }

    @Test
    public void opensWithSettingsHidden() {
        MainActivity main = open();
        assertEquals(View.GONE, main.findViewById(R.id.btnCompress).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.layoutCompressionSettings).getVisibility());
        assertEquals("Developed by Vexlor", text(main, R.id.txtProgress));
        assertEquals("CRF 26 (default 26) • Seimbang", text(main, R.id.txtCrfValue));
        assertEquals("Lanjutan: CRF 26 • Preset medium • Audio Original / Copy", text(main, R.id.txtCompressionSummary));
    }

    @Test
    public void pickShowsVideoInfoAndResolutions() throws Exception {
        MainActivity main = open();
        main.findViewById(R.id.btnPick).performClick();
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        // The pick button opens the system picker filtered to video types.
        assertEquals("android.provider.action.PICK_IMAGES", picker.getAction());
        assertEquals("video/*", picker.getType());

        // A file that the media readers can't read.
        RunApp.pick(main, store.addExisting(NativeCompressorTest.notAVideo(), "video/mp4"));
        assertEquals("Info video tidak terbaca", text(main, R.id.txtVideoInfo));
        // With no readable metadata, the resolution list holds only the "Original" entry.
        assertEquals("Original", items(main.findViewById(R.id.spResolution)));

        RunApp.pick(main, RunApp.offer(store, NativeCompressorTest.rotatedClip()));
        assertEquals("Video dipilih", text(main, R.id.txtSelected));
        String info = text(main, R.id.txtVideoInfo);
        // The rotation of 90 turns the stored 480×270 clip into a portrait 270×480. Size and
        // bitrate depend on the encoder, so only the fixed parts of the text are checked.
        assertTrue(info, info.startsWith("Portrait • 270×480 • Rotasi 90°\nDurasi: 00:02\nUkuran original: "));
        assertTrue(info, info.contains("\nCodec original: H.264 / AVC (video/avc)\nAudio: AAC (audio/mp4a-latm)\nBitrate: "));
        assertTrue(info, info.endsWith("\nFPS: 15.00\nContainer: video/mp4\nTrack: 2"));
        // With a short side of 270, the list holds the original entry plus 256p.
        assertEquals("Original (270p)|256p", items(main.findViewById(R.id.spResolution)));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutCompressionSettings).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnCompress).getVisibility());

        // A cancelled pick keeps the earlier choice; a result without a URI hides the settings.
        main.findViewById(R.id.btnPick).performClick();
        // A cancelled result with null data leaves the earlier video and its settings in place.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        assertEquals(View.VISIBLE, main.findViewById(R.id.btnCompress).getVisibility());
        main.findViewById(R.id.btnPick).performClick();
        // RESULT_OK with an Intent that has no data URI clears the choice, unlike a cancel.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent());
        assertEquals(View.GONE, main.findViewById(R.id.layoutCompressionSettings).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btnCompress).getVisibility());
    }

    @Test
    public void settingsAreSavedAndRestored() throws Exception {
        MainActivity main = openAndPickRotatedClip();
        main.findViewById(R.id.txtSettingsToggle).performClick();
        assertEquals("Pengaturan lanjutan ▲", text(main, R.id.txtSettingsToggle));
        assertEquals(View.VISIBLE, main.findViewById(R.id.layoutAdvancedSettings).getVisibility());

        SeekBar crf = main.findViewById(R.id.seekCrf);
        crf.setProgress(12);
        // setProgress from code does not call onStopTrackingTouch, so the test calls it as the end
        // of a drag would. Progress 12 maps to CRF 30, because the CRF is the progress plus 18.
        shadowOf(crf).getOnSeekBarChangeListener().onStopTrackingTouch(crf);
        RunApp.choose(main, R.id.spCodec, "H.265");
        RunApp.choose(main, R.id.spResolution, "256p");
        RunApp.choose(main, R.id.spPreset, "slow");
        RunApp.choose(main, R.id.spAudio, "Mute");
        // Spinner selections are delivered through the main looper, so it is drained before the
        // summary is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Lanjutan: CRF 30 • Preset slow • Audio Mute / No Audio", text(main, R.id.txtCompressionSummary));

        // A second activity in the same test sees what the first one saved. The advanced panel
        // comes back closed, so its open state is not among the restored values.
        MainActivity again = openAndPickRotatedClip();
        assertEquals("Pengaturan lanjutan ▼", text(again, R.id.txtSettingsToggle));
        assertEquals(View.GONE, again.findViewById(R.id.layoutAdvancedSettings).getVisibility());
        assertEquals("CRF 30 (default 26) • Ukuran kecil", text(again, R.id.txtCrfValue));
        assertEquals("H.265 / HEVC", ((Spinner) again.findViewById(R.id.spCodec)).getSelectedItem().toString());
        assertEquals("256p", ((Spinner) again.findViewById(R.id.spResolution)).getSelectedItem().toString());
        assertEquals("slow", ((Spinner) again.findViewById(R.id.spPreset)).getSelectedItem().toString());
        assertEquals("Mute / No Audio", ((Spinner) again.findViewById(R.id.spAudio)).getSelectedItem().toString());
    }

    @Test
    public void compressStartsProcessingWithTheChoices() throws Exception {
        MainActivity main = openAndPickRotatedClip();
        RunApp.choose(main, R.id.spResolution, "256p");
        RunApp.choose(main, R.id.spAudio, "AAC 128");
        main.findViewById(R.id.btnCompress).performClick();

        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ProcessingActivity.class.getName(), intent.getComponent().getClassName());
        // The URI is the one the MediaStoreProvider handed to the picker.
        assertTrue(intent.getStringExtra("input_uri").startsWith("content://media/"));
        // 256 comes from the "256p" label and 90 from the clip's rotation metadata.
        assertEquals(256, intent.getIntExtra("target_short", -1));
        assertEquals(90, intent.getIntExtra("video_rotation", -1));
        assertEquals("256p", intent.getStringExtra("resolution_label"));
        // CRF, encoder and preset were left alone, so these are the defaults.
        assertEquals(26, intent.getIntExtra("crf", -1));
        assertEquals("libx264", intent.getStringExtra("encoder_name"));
        assertEquals("H.264 / AVC", intent.getStringExtra("codec_label"));
        assertEquals("medium", intent.getStringExtra("preset"));
        assertEquals("aac", intent.getStringExtra("audio_mode"));
        // The "AAC 128" entry becomes bits per second: 128 × 1000 = 128_000.
        assertEquals(128_000, intent.getIntExtra("audio_bitrate", -1));
        assertEquals("AAC 128 kbps", intent.getStringExtra("audio_label"));
    }

    @Test
    public void belowApi29CompressAsksForStoragePermission() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is final, so it is set by reflection; the finally block restores it so later
        // tests in the same JVM see the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 28);
        try {
            MainActivity main = openAndPickRotatedClip();
            // Drops the picker intent from the queue, so the next started activity is whatever the
            // compress click starts.
            shadowOf(main).clearNextStartedActivities();
            main.findViewById(R.id.btnCompress).performClick();
            assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
            // The system's permission dialog starts, not the processing screen.
            assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(main).getNextStartedActivity().getAction());

            int code = shadowOf(main).getLastRequestedPermission().requestCode;
            String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            // A denial shows a toast and starts nothing.
            main.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_DENIED});
            assertEquals("Izin tulis storage ditolak", ShadowToast.getTextOfLatestToast());
            assertNull(shadowOf(main).getNextStartedActivity());

            // A grant with the same request code opens ProcessingActivity without another click on
            // compress.
            main.onRequestPermissionsResult(code, permissions, new int[]{PackageManager.PERMISSION_GRANTED});
            assertEquals(ProcessingActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }
}
