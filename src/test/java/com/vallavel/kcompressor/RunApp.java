/*
 * Holds the helpers that the other tests use to act as user and system, plus one run() test that
 * prints each screen for a video named on the command line. A typical flow is offer, pick, choose,
 * startProcessing and then runUntilDone. exec and probe run the ffmpeg and ffprobe command-line
 * tools on the host.
 */
package com.vallavel.kcompressor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.vallavel.kcompressor.stubs.MediaStoreProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

/**
 * Starts the app under Robolectric as a user runs it, playing the host's part: the media store
 * stand-in, the system picker and the media readers. Options (system properties): video, codec,
 * resolution, preset, audio (labels as shown), crf (a number) and cancel=true.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {
    @Test
    public void run() throws Exception {
        MediaStoreProvider store = MediaStoreProvider.register();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        printScreen("Layar utama", main);
        String video = System.getProperty("video");
        // Without the video property only the first screen is printed, so an ordinary test run
        // passes here.
        if (video == null) return;

        pick(main, offer(store, new File(video)));
        choose(main, R.id.spCodec, System.getProperty("codec"));
        choose(main, R.id.spResolution, System.getProperty("resolution"));
        choose(main, R.id.spPreset, System.getProperty("preset"));
        choose(main, R.id.spAudio, System.getProperty("audio"));
        String crf = System.getProperty("crf");
        // The seek bar holds the CRF minus 18, so crf=30 sets progress 12. A value that is not a
        // number throws NumberFormatException.
        if (crf != null) ((SeekBar) main.findViewById(R.id.seekCrf)).setProgress(Integer.parseInt(crf) - 18);
        // Lets queued spinner and seek bar callbacks run, so the printed screen shows the new
        // choices.
        shadowOf(Looper.getMainLooper()).idle();
        printScreen("Video dipilih", main);

        ProcessingActivity processing = startProcessing(main);
        // Boolean.getBoolean is true only when the property equals "true", ignoring case.
        boolean cancel = Boolean.getBoolean("cancel");
        runUntilDone(processing, status -> {
            System.out.println("Status: " + status);
            // Skips the first status, so the cancel lands after the job has started, and then
            // confirms the dialog.
            if (cancel && !status.equals("Memulai...") && processing.findViewById(R.id.btnCancel).isEnabled()) {
                processing.findViewById(R.id.btnCancel).performClick();
                ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            }
        });
        printScreen("Layar proses", processing);
        Uri output = ReflectionHelpers.getField(processing, "outputUri");
        // fileOf gives null when the row has no file, for example after a failure or a cancel.
        File file = output == null ? null : store.fileOf(output);
        System.out.println("Output: " + (file == null ? "(tidak ada)" : file.getAbsolutePath()));
        // isShown is true only when the button and all its parents are visible, which is the case
        // after a successful job.
        if (processing.findViewById(R.id.btnShareVideo).isShown()) {
            for (int id : new int[]{R.id.btnShareVideo, R.id.btnShareDoc}) {
                processing.findViewById(id).performClick();
                Intent chooser = shadowOf(processing).getNextStartedActivity();
                Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
                System.out.println("Share: " + chooser.getAction() + " \"" + chooser.getStringExtra(Intent.EXTRA_TITLE)
                        + "\" " + send.getAction() + " " + send.getType() + " "
                        + send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class));
            }
        }
    }

    /** Runs a command and returns what it printed. */
    static String exec(String... command) throws IOException, InterruptedException {
        // Merging stderr into stdout lets one read collect all output, so no unread pipe can fill
        // and block the process. The output is read to the end before waitFor.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // A non-zero exit throws with the command and its output, so a failing ffmpeg or ffprobe
        // call fails the test with the tool's own message.
        if (process.waitFor() != 0) throw new IOException(String.join(" ", command) + ": " + out);
        return out;
    }

    /** Reads a file's streams and format with ffprobe, as flat keys such as "format.duration". */
    static Map<String, String> probe(File file) throws IOException, InterruptedException {
        Map<String, String> values = new HashMap<>();
        String out = exec("ffprobe", "-v", "error", "-of", "flat", "-show_format", "-show_streams", file.getPath());
        for (String line : out.split("\n")) {
            int eq = line.indexOf('=');
            // The flat format prints lines such as streams.stream.0.codec_name="h264". The split
            // is at the first '=', so values may contain '='; quotes are dropped, and lines
            // without a key are skipped.
            if (eq > 0) values.put(line.substring(0, eq), line.substring(eq + 1).replace("\"", ""));
        }
        return values;
    }

    /**
     * Adds the file to the media store stand-in and primes the media readers with what ffprobe
     * reads from it, as the system would; returns the content URI that the picker hands back.
     */
    static Uri offer(MediaStoreProvider store, File file) throws IOException, InterruptedException {
        Uri uri = store.addExisting(file, "video/mp4");
        // Metadata is keyed by this URI, so the shadows answer the activity's reads of the same
        // URI.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), uri);
        Map<String, String> info = probe(file);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_MIMETYPE, "video/mp4");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION,
                String.valueOf(Math.round(Double.parseDouble(info.get("format.duration")) * 1000)));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, info.get("format.bit_rate"));
        // Streams are numbered from 0 without gaps, so the loop ends at the first index that has
        // no codec_type.
        for (int i = 0; info.containsKey("streams.stream." + i + ".codec_type"); i++) {
            String key = "streams.stream." + i + ".";
            String codec = info.get(key + "codec_name");
            MediaFormat format;
            if ("video".equals(info.get(key + "codec_type"))) {
                format = MediaFormat.createVideoFormat(mimeOf(codec), Integer.parseInt(info.get(key + "width")),
                        Integer.parseInt(info.get(key + "height")));
                String[] rate = info.get(key + "r_frame_rate").split("/");
                // r_frame_rate is a fraction: 15/1 gives 15, and 30000/1001 ≈ 29.97 rounds to 30.
                format.setInteger(MediaFormat.KEY_FRAME_RATE, Math.round(Float.parseFloat(rate[0]) / Float.parseFloat(rate[1])));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, info.get(key + "width"));
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, info.get(key + "height"));
                // A missing rotation counts as 0, and the value is brought into 0..359, so -90
                // becomes 270.
                String rotation = info.getOrDefault(key + "side_data_list.side_data.0.rotation", "0");
                ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION,
                        String.valueOf((Integer.parseInt(rotation) % 360 + 360) % 360));
            } else {
                // Missing sample rate or channel count becomes 0 instead of a parse error.
                format = MediaFormat.createAudioFormat(mimeOf(codec), Integer.parseInt(info.getOrDefault(key + "sample_rate", "0")),
                        Integer.parseInt(info.getOrDefault(key + "channels", "0")));
            }
            // The track carries no sample data; only its format is read when the video info is
            // built.
            ShadowMediaExtractor.addTrack(source, format, new byte[0]);
        }
        return uri;
    }

    private static String mimeOf(String codec) {
        switch (codec) {
            case "h264": return "video/avc";
            case "hevc": return "video/hevc";
            case "aac": return "audio/mp4a-latm";
            case "mp3": return "audio/mpeg";
            // An unknown codec name is passed through unchanged as its MIME type.
            default: return codec;
        }
    }

    /** Taps "pick" and answers the picker with the given URI. */
    static void pick(MainActivity main, Uri uri) {
        main.findViewById(R.id.btnPick).performClick();
        // Taking the pending picker request supplies the request code that receiveResult answers.
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
    }

    /** Selects the spinner entry whose label starts with the given text; null leaves it. */
    static void choose(MainActivity main, int spinnerId, String label) {
        if (label == null) return;
        Spinner spinner = main.findViewById(spinnerId);
        for (int i = 0; i < spinner.getCount(); i++) {
            // The first entry that starts with the label wins, so "H.265" matches "H.265 / HEVC"
            // and "AAC 128" matches "AAC 128 kbps".
            if (String.valueOf(spinner.getItemAtPosition(i)).startsWith(label)) {
                spinner.setSelection(i);
                return;
            }
        }
        // A label with no matching entry throws, so a misspelt option fails instead of leaving the
        // default in place.
        throw new IllegalArgumentException("Tidak ada pilihan \"" + label + "\"");
    }

    /** Taps compress and opens the ProcessingActivity that MainActivity asked for. */
    static ProcessingActivity startProcessing(MainActivity main) {
        main.findViewById(R.id.btnCompress).performClick();
        // The intent is rebuilt as a Robolectric activity, because a recorded started activity is
        // not launched by itself.
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(ProcessingActivity.class, intent).setup().get();
    }

    /** Runs the main looper until the worker thread has ended, passing on each new status. */
    static void runUntilDone(ProcessingActivity processing, Consumer<String> onStatus) throws InterruptedException {
        TextView status = processing.findViewById(R.id.txtStatus);
        String last = null;
        // Read once, right after setup, so the worker thread must already be started by then.
        Thread worker = ReflectionHelpers.getField(processing, "workerThread");
        do {
            // Waits up to 20 ms for the worker, then runs whatever it posted to the main thread.
            // The loop body runs at least once, even if the worker has already ended.
            worker.join(20);
            shadowOf(Looper.getMainLooper()).idle();
            String now = status.getText().toString();
            // onStatus sees only changes, so the same status shown twice in a row is reported
            // once.
            if (!now.equals(last)) {
                last = now;
                onStatus.accept(now);
            }
        } while (worker.isAlive());
        // A last drain runs updates the worker posted just before it ended, and the final status
        // is passed on if it is new.
        shadowOf(Looper.getMainLooper()).idle();
        if (!status.getText().toString().equals(last)) onStatus.accept(status.getText().toString());
    }

    static void printScreen(String title, Activity activity) {
        System.out.println("== " + title + " ==");
        printViews(activity.getWindow().getDecorView());
    }

    private static void printViews(View view) {
        // Hidden views, whether GONE or INVISIBLE, are skipped together with their children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof Spinner) {
            Spinner spinner = (Spinner) view;
            StringBuilder line = new StringBuilder("[");
            for (int i = 0; i < spinner.getCount(); i++) {
                String item = String.valueOf(spinner.getItemAtPosition(i));
                // Marks the selected entry with asterisks, for example [Original (270p) | *256p*].
                line.append(i > 0 ? " | " : "").append(i == spinner.getSelectedItemPosition() ? "*" + item + "*" : item);
            }
            System.out.println(line.append("]"));
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printViews(((ViewGroup) view).getChildAt(i));
        }
    }
}
