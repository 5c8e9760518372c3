/*
 * Tests NativeCompressor.compressFd on real files made with the ffmpeg command-line tool, and
 * reads the results back through RunApp.probe. Every progress callback is recorded in stages as
 * "percent stage", which lets the tests check the order of stages and how far a failed or
 * cancelled job got. The static clip builders are shared with MainActivityTest and
 * ProcessingActivityTest.
 */
package com.vallavel.kcompressor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class NativeCompressorTest {
    /** Makes a clip with the ffmpeg command once, into target/clips. */
    static File clip(String name, String... ffmpegArgs) throws Exception {
        // Files are cached by name: an existing file is reused as it is, so new arguments for an
        // existing name only take effect after the file is deleted.
        File file = new File("target/clips", name);
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            // -y lets ffmpeg overwrite its output, and -loglevel error keeps what exec puts in its
            // failure message down to errors; the output path goes last, after all options.
            List<String> command = new ArrayList<>(Arrays.asList("ffmpeg", "-y", "-loglevel", "error"));
            command.addAll(Arrays.asList(ffmpegArgs));
            command.add(file.getPath());
            RunApp.exec(command.toArray(new String[0]));
        }
        return file;
    }

    /** 480×270 shown as portrait (rotation 90), with stereo AAC audio. */
    static File rotatedClip() throws Exception {
        // Two generated inputs, a 480×270 test pattern at 15 fps and noise at 44.1 kHz, are cut to
        // 2 seconds and encoded as H.264 with stereo AAC.
        File plain = clip("plain.mp4", "-f", "lavfi", "-i", "testsrc=size=480x270:rate=15", "-f", "lavfi",
                "-i", "anoisesrc=r=44100:a=0.3", "-t", "2", "-ac", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "aac");
        // Stream copy leaves the pictures untouched and only adds rotate=90 metadata to the first
        // video stream. That is why MainActivityTest reports this clip as portrait 270×480.
        return clip("rotated.mp4", "-i", plain.getPath(), "-c", "copy", "-metadata:s:v:0", "rotate=90");
    }

    /** A file that claims to be a video but holds text. */
    static File notAVideo() throws Exception {
        File file = new File("target/clips/not-a-video.mp4");
        file.getParentFile().mkdirs();
        // Rewritten on every call, so the content is always this text, whatever an earlier run
        // left behind.
        Files.writeString(file.toPath(), "bukan video\n");
        return file;
    }

    static File longClip() throws Exception {
        // 20 seconds at 30 fps is 600 frames with no audio, long enough that a cancel lands in the
        // middle of encoding.
        return clip("long.mp4", "-f", "lavfi", "-i", "testsrc=size=640x360:rate=30", "-t", "20",
                "-c:v", "libx264", "-preset", "ultrafast", "-pix_fmt", "yuv420p");
    }

    /**
     * Starts empty for each test, because JUnit creates a new instance for every test method.
     */
    private final List<String> stages = new ArrayList<>();

    /** Calls compressFd on descriptors opened as ProcessingActivity opens them. */
    private int compress(File input, File output, int targetShort, int rotation, String encoder, String audioMode,
                         NativeCompressor.ProgressCallback extra) throws Exception {
        // "rwt" opens for read and write and truncates, so output left by an earlier run cannot
        // survive under the new data. try-with-resources closes both descriptors after compressFd
        // returns.
        try (ParcelFileDescriptor in = ParcelFileDescriptor.open(input, ParcelFileDescriptor.MODE_READ_ONLY);
             ParcelFileDescriptor out = ParcelFileDescriptor.open(output, ParcelFileDescriptor.parseMode("rwt"))) {
            // The trailing arguments are the same in every test; only size, rotation, encoder and
            // audio mode vary. The extra callback runs after each stage has been recorded.
            return NativeCompressor.compressFd(in.getFd(), out.getFd(), targetShort, rotation, 30, encoder, "veryfast",
                    audioMode, 128, (percent, stage) -> {
                        stages.add(percent + " " + stage);
                        if (extra != null) extra.onProgress(percent, stage);
                    });
        }
    }

    private static File output(String name) {
        return new File("target/clips/out-" + name + ".mp4");
    }

    @Test
    public void scalesRotatedClipWithX264AndAac() throws Exception {
        File out = output("x264");
        // A return of 0 means success. With a short side of 128, the stored 480×270 frame becomes
        // 128 × 480 / 270 ≈ 227.6, which rounds to 228 × 128. The rotation of 90 is kept as side
        // data, not applied to the pixels.
        assertEquals(0, compress(rotatedClip(), out, 128, 90, "libx264", "aac", null));

        Map<String, String> info = RunApp.probe(out);
        assertEquals("h264", info.get("streams.stream.0.codec_name"));
        assertEquals("228", info.get("streams.stream.0.width"));
        assertEquals("128", info.get("streams.stream.0.height"));
        assertEquals("90", info.get("streams.stream.0.side_data_list.side_data.0.rotation"));
        assertEquals("aac", info.get("streams.stream.1.codec_name"));
        int audioBitrate = Integer.parseInt(info.get("streams.stream.1.bit_rate"));
        // A range and not an exact value, because the encoder only aims for the requested audio
        // rate.
        assertTrue("audio bit rate " + audioBitrate, audioBitrate > 100_000 && audioBitrate < 150_000);

        // The three setup stages all report 0 percent; after them the encoding updates carry a
        // percentage, and the last report is "100 done".
        assertEquals(Arrays.asList("0 open input", "0 prepare output", "0 start transcode"), stages.subList(0, 3));
        assertTrue(stages.get(3).endsWith("%") && stages.get(3).contains(" encoding "));
        assertEquals("100 done", stages.get(stages.size() - 1));
    }

    @Test
    public void x265WithMuteKeepsSizeAndDropsAudio() throws Exception {
        File out = output("x265");
        // A target of 0 keeps the 480×270 size, and "mute" leaves the output with only stream 0.
        assertEquals(0, compress(rotatedClip(), out, 0, 0, "libx265", "mute", null));

        Map<String, String> info = RunApp.probe(out);
        assertEquals("hevc", info.get("streams.stream.0.codec_name"));
        assertEquals("480", info.get("streams.stream.0.width"));
        assertEquals("270", info.get("streams.stream.0.height"));
        assertFalse(info.containsKey("streams.stream.1.codec_type"));
    }

    @Test
    public void copyKeepsTheSourceAudioCodec() throws Exception {
        // MP3 audio shows that "copy" passes the source codec through instead of re-encoding it to
        // AAC.
        File mp3 = clip("mp3.mp4", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=15", "-f", "lavfi",
                "-i", "sine=r=44100", "-t", "2", "-c:v", "libx264", "-pix_fmt", "yuv420p", "-c:a", "libmp3lame");
        File out = output("copy");
        assertEquals(0, compress(mp3, out, 0, 0, "libx264", "copy", null));
        assertEquals("mp3", RunApp.probe(out).get("streams.stream.1.codec_name"));
    }

    @Test
    public void sourceWithoutAudioGivesNoAudioTrack() throws Exception {
        File silent = clip("silent.mp4", "-f", "lavfi", "-i", "testsrc=size=320x180:rate=15", "-t", "1",
                "-c:v", "libx264", "-pix_fmt", "yuv420p");
        File out = output("silent");
        // Asking for AAC from a source with no audio still succeeds and just writes no audio
        // track.
        assertEquals(0, compress(silent, out, 0, 0, "libx264", "aac", null));
        assertFalse(RunApp.probe(out).containsKey("streams.stream.1.codec_type"));
    }

    @Test
    public void fileThatIsNotAVideoFails() throws Exception {
        assertNotEquals(0, compress(notAVideo(), output("text"), 0, 0, "libx264", "copy", null));
        // The job fails while opening the input, before any later stage is reported.
        assertEquals(Arrays.asList("0 open input"), stages);
    }

    @Test
    public void cancelFromAnotherThreadStopsTheJob() throws Exception {
        int result = compress(longClip(), output("cancel"), 0, 0, "libx264", "copy", (percent, stage) -> {
            // Four entries means three setup stages plus the first encoding update, so the cancel
            // fires once, near the start. Joining the thread puts the cancel in place before the
            // callback returns to the encoder.
            if (stage.startsWith("encoding") && stages.size() == 4) {
                Thread canceller = new Thread(NativeCompressor::cancelCurrentJob);
                canceller.start();
                try {
                    canceller.join();
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
        });
        assertNotEquals(0, result);
        // The job stops within a few frames of the cancel: still at a low percent.
        String last = stages.get(stages.size() - 1);
        // The first word of the last stage is the percent, so "2 canceled" passes and "40
        // canceled" fails.
        assertTrue(last, last.endsWith(" canceled") && Integer.parseInt(last.split(" ")[0]) < 5);
    }
}
