/*
 * Lets the user pick a video, reads its metadata to show details and offer smaller target
 * resolutions, gathers encoding settings (codec, preset, CRF, resolution, audio), and starts
 * ProcessingActivity with those settings as Intent extras. onCreate builds the spinners and the
 * CRF slider from values saved in SharedPreferences. A picker result runs readVideoInfo
 * (MediaMetadataRetriever, then MediaExtractor), which feeds both the resolution list and the info
 * text. The compress button checks the write permission below API 29 before
 * openProcessingActivity. Settings are saved on each spinner selection, on each slider release and
 * again right before launch.
 */
package com.vallavel.kcompressor;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

public class MainActivity extends Activity {
    /**
     * Keys for the extras that openProcessingActivity writes; the receiving activity gets the
     * values only by reading these same strings.
     */
    static final String EXTRA_INPUT_URI = "input_uri";
    static final String EXTRA_TARGET_SHORT = "target_short";
    static final String EXTRA_VIDEO_ROTATION = "video_rotation";
    static final String EXTRA_RESOLUTION_LABEL = "resolution_label";
    static final String EXTRA_CRF = "crf";
    static final String EXTRA_ENCODER_NAME = "encoder_name";
    static final String EXTRA_CODEC_LABEL = "codec_label";
    static final String EXTRA_PRESET = "preset";
    static final String EXTRA_AUDIO_MODE = "audio_mode";
    static final String EXTRA_AUDIO_BITRATE = "audio_bitrate";
    static final String EXTRA_AUDIO_LABEL = "audio_label";

    /**
     * Request codes that let onActivityResult and onRequestPermissionsResult tell their own
     * results apart from any others.
     */
    private static final int REQ_PICK_VIDEO = 1001;
    private static final int REQ_WRITE_PERMISSION = 1002;

    /**
     * Codec, preset and audio are stored as spinner positions, so reordering those lists changes
     * what a saved value means. The resolution is stored as a short-side pixel value instead,
     * because its list is rebuilt for every video and positions would not carry over.
     */
    private static final String PREF_NAME = "kcompressor_settings";
    private static final String KEY_CRF = "crf";
    private static final String KEY_CODEC_INDEX = "codec_index";
    private static final String KEY_PRESET_INDEX = "preset_index";
    private static final String KEY_TARGET_SHORT = "target_short";
    private static final String KEY_AUDIO_INDEX = "audio_index";

    /**
     * The SeekBar starts at 0, so its progress is the CRF minus CRF_MIN: progress 0..22 maps to
     * CRF 18..40, and the default 26 is progress 8.
     */
    private static final int CRF_MIN = 18;
    private static final int CRF_MAX = 40;
    private static final int DEFAULT_CRF = 26;

    private TextView txtSelected;
    private TextView txtVideoInfo;
    private TextView txtProgress;
    private Button btnPick;
    private Button btnCompress;
    private View layoutCompressionSettings;
    private Spinner spCodec;
    private Spinner spResolution;
    private Spinner spPreset;
    private Spinner spAudio;
    private SeekBar seekCrf;
    private TextView txtCrfValue;
    private TextView txtCompressionSummary;
    private TextView txtSettingsToggle;
    private View layoutAdvancedSettings;
    /**
     * Mirrors whether layoutAdvancedSettings is visible; only setSettingsExpanded changes it, and
     * the toggle click flips it.
     */
    private boolean settingsExpanded = false;

    /**
     * Kept as a field because setResolutionOptions clears and refills it for each picked video.
     */
    private ArrayAdapter<ResolutionOption> resolutionAdapter;

    private ArrayAdapter<AudioOption> audioAdapter;

    /**
     * inputUri stays null until a pick returns a URI; the compress click and the visibility logic
     * in onActivityResult check it. currentVideoInfo holds zeros or nulls for anything that could
     * not be read.
     */
    private Uri inputUri;
    private VideoInfo currentVideoInfo;
    private SharedPreferences prefs;

    /**
     * toString returns the label because ArrayAdapter shows each item's toString text; encoderName
     * is the value forwarded as EXTRA_ENCODER_NAME.
     */
    private static final class CodecOption {
        final String label;
        final String encoderName;

        CodecOption(String label, String encoderName) {
            this.label = label;
            this.encoderName = encoderName;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * A targetShortSide of 0 stands for keeping the original size, both in the list and in the
     * saved preference.
     */
    private static final class ResolutionOption {
        final String label;
        final int targetShortSide;

        ResolutionOption(String label, int targetShortSide) {
            this.label = label;
            this.targetShortSide = targetShortSide;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * mode is "copy", "aac" or "mute" as built in setupSpinners; bitrate is in bits per second and
     * is 0 for copy and mute.
     */
    private static final class AudioOption {
        final String label;
        final String mode;
        final int bitrate;

        AudioOption(String label, String mode, int bitrate) {
            this.label = label;
            this.mode = mode;
            this.bitrate = bitrate;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /**
     * Filled by readVideoInfo. Coded sizes are as stored in the stream; display sizes swap them
     * for 90 or 270 degree rotation. Zero or null means the value could not be read.
     */
    private static final class VideoInfo {
        int codedWidth;
        int codedHeight;
        int rotation;
        int displayWidth;
        int displayHeight;
        int shortSide;
        int longSide;
        long durationMs;
        long fileSizeBytes;
        int bitrate;
        int trackCount;
        float frameRate;
        boolean hasAudio;
        String containerMime;
        String videoMime;
        String audioMime;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Uses a layout resource name from the app's resources; every findViewById below must
        // match ids in that layout.
        setContentView(R.layout.activity_main_amoled);

        // Must be assigned before setupSpinners and setupCrfSlider, since both read saved values
        // from it.
        prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);

        txtSelected = findViewById(R.id.txtSelected);
        txtVideoInfo = findViewById(R.id.txtVideoInfo);
        txtProgress = findViewById(R.id.txtProgress);
        txtCrfValue = findViewById(R.id.txtCrfValue);
        txtCompressionSummary = findViewById(R.id.txtCompressionSummary);
        txtSettingsToggle = findViewById(R.id.txtSettingsToggle);
        layoutCompressionSettings = findViewById(R.id.layoutCompressionSettings);
        layoutAdvancedSettings = findViewById(R.id.layoutAdvancedSettings);

        btnPick = findViewById(R.id.btnPick);
        btnCompress = findViewById(R.id.btnCompress);

        // The compress button and settings stay hidden until onActivityResult receives a video.
        btnCompress.setEnabled(false);
        btnCompress.setVisibility(View.GONE);
        layoutCompressionSettings.setVisibility(View.GONE);

        spCodec = findViewById(R.id.spCodec);
        spResolution = findViewById(R.id.spResolution);
        spPreset = findViewById(R.id.spPreset);
        spAudio = findViewById(R.id.spAudio);
        seekCrf = findViewById(R.id.seekCrf);

        // The slider is set up after the spinners, and the summary is refreshed last, so it shows
        // the restored CRF, preset and audio together.
        setupSpinners();
        setupCrfSlider();
        setSettingsExpanded(false);
        updateCompressionSummary();

        btnPick.setOnClickListener(v -> openVideoPicker());
        txtSettingsToggle.setOnClickListener(v -> setSettingsExpanded(!settingsExpanded));

        // Below API 29 the write permission is needed; if it is missing, the request is made and
        // the click ends, and onRequestPermissionsResult resumes the launch once it is granted.
        btnCompress.setOnClickListener(v -> {
            if (inputUri == null) {
                toast("Pilih video dulu");
                return;
            }

            if (Build.VERSION.SDK_INT < 29 && checkSelfPermissionCompat(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQ_WRITE_PERMISSION);
                return;
            }

            openProcessingActivity();
        });

        txtProgress.setText("Developed by Vexlor");
    }

    /**
     * Wraps ArrayAdapter so both the closed spinner view and the dropdown rows get white text on a
     * fixed dark background. The casts to TextView hold because the platform simple_spinner
     * layouts have a TextView as their root.
     */
    private <T> ArrayAdapter<T> makeDarkAdapter(ArrayList<T> items) {
        return new ArrayAdapter<T>(this, android.R.layout.simple_spinner_item, items) {
            @Override
            public View getView(int position, View convertView, android.view.ViewGroup parent) {
                TextView v = (TextView) super.getView(position, convertView, parent);
                v.setTextColor(Color.WHITE);
                // setTextSize with one argument uses sp, while setPadding values are raw pixels.
                v.setTextSize(15);
                v.setPadding(18, 0, 18, 0);
                return v;
            }

            @Override
            public View getDropDownView(int position, View convertView, android.view.ViewGroup parent) {
                TextView v = (TextView) super.getDropDownView(position, convertView, parent);
                v.setTextColor(Color.WHITE);
                v.setBackgroundColor(0xFF111827);
                v.setPadding(24, 18, 24, 18);
                return v;
            }
        };
    }

    /**
     * Each restored position is clamped into the list's range, so a stale stored index cannot
     * reach setSelection; for example, a stored codec index of 5 with two codecs becomes 1. One
     * shared listener saves and refreshes the summary for all four spinners.
     */
    private void setupSpinners() {
        ArrayList<CodecOption> codecs = new ArrayList<>();
        codecs.add(new CodecOption("H.264 / AVC", "libx264"));
        codecs.add(new CodecOption("H.265 / HEVC", "libx265"));
        ArrayAdapter<CodecOption> codecAdapter = makeDarkAdapter(codecs);
        codecAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCodec.setAdapter(codecAdapter);
        spCodec.setSelection(clamp(prefs.getInt(KEY_CODEC_INDEX, 0), 0, codecs.size() - 1));

        ArrayList<String> presets = new ArrayList<>();
        presets.add("medium");
        presets.add("slow");
        presets.add("fast");
        presets.add("veryfast");
        ArrayAdapter<String> presetAdapter = makeDarkAdapter(presets);
        presetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spPreset.setAdapter(presetAdapter);
        spPreset.setSelection(clamp(prefs.getInt(KEY_PRESET_INDEX, 0), 0, presets.size() - 1));

        // The adapter starts empty; setResolutionOptions(null) gives it the single "Original"
        // entry until a video is picked.
        resolutionAdapter = makeDarkAdapter(new ArrayList<ResolutionOption>());
        resolutionAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spResolution.setAdapter(resolutionAdapter);
        setResolutionOptions(null);

        ArrayList<AudioOption> audios = new ArrayList<>();
        // The list order is what KEY_AUDIO_INDEX refers to, so new entries belong at the end.
        audios.add(new AudioOption("Original / Copy", "copy", 0));
        audios.add(new AudioOption("AAC 128 kbps", "aac", 128_000));
        audios.add(new AudioOption("AAC 160 kbps", "aac", 160_000));
        audios.add(new AudioOption("AAC 192 kbps", "aac", 192_000));
        audios.add(new AudioOption("Mute / No Audio", "mute", 0));
        audioAdapter = makeDarkAdapter(audios);
        audioAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spAudio.setAdapter(audioAdapter);
        spAudio.setSelection(clamp(prefs.getInt(KEY_AUDIO_INDEX, 0), 0, audios.size() - 1));

        AdapterView.OnItemSelectedListener saveListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                saveSettingsOnly();
                updateCompressionSummary();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
        spCodec.setOnItemSelectedListener(saveListener);
        spPreset.setOnItemSelectedListener(saveListener);
        spResolution.setOnItemSelectedListener(saveListener);
        spAudio.setOnItemSelectedListener(saveListener);
    }

    /**
     * The saved CRF is clamped before use, so a stored value such as 50 becomes 40 (progress 22).
     * Dragging only updates the text; preferences are written once, when the touch is released.
     */
    private void setupCrfSlider() {
        int savedCrf = prefs.getInt(KEY_CRF, DEFAULT_CRF);
        savedCrf = clamp(savedCrf, CRF_MIN, CRF_MAX);
        seekCrf.setMax(CRF_MAX - CRF_MIN);
        seekCrf.setProgress(savedCrf - CRF_MIN);
        updateCrfText(savedCrf);

        seekCrf.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progressValue, boolean fromUser) {
                updateCrfText(progressValue + CRF_MIN);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                saveSettingsOnly();
                updateCompressionSummary();
            }
        });
    }

    /**
     * Three hint bands: 18 to 22, 23 to 28, and 29 to 40. The text is refreshed for every progress
     * change, and the summary is updated with it.
     */
    private void updateCrfText(int crf) {
        String hint;
        if (crf <= 22) hint = "Kualitas tinggi";
        else if (crf <= 28) hint = "Seimbang";
        else hint = "Ukuran kecil";
        txtCrfValue.setText("CRF " + crf + " (default " + DEFAULT_CRF + ") • " + hint);
        updateCompressionSummary();
    }

    /**
     * The null checks keep this callable even if the layout lacks either view.
     */
    private void setSettingsExpanded(boolean expanded) {
        settingsExpanded = expanded;
        if (layoutAdvancedSettings != null) {
            layoutAdvancedSettings.setVisibility(expanded ? View.VISIBLE : View.GONE);
        }
        if (txtSettingsToggle != null) {
            txtSettingsToggle.setText(expanded ? "Pengaturan lanjutan ▲" : "Pengaturan lanjutan ▼");
        }
    }

    /**
     * Called from updateCrfText during setup, so every view is null-checked and missing values
     * fall back to the defaults (medium, CRF 26, Original / Copy).
     */
    private void updateCompressionSummary() {
        if (txtCompressionSummary == null) return;

        String presetLabel = spPreset != null && spPreset.getSelectedItem() != null ? String.valueOf(spPreset.getSelectedItem()) : "medium";
        int crf = seekCrf != null ? seekCrf.getProgress() + CRF_MIN : DEFAULT_CRF;
        String audioLabel = "Original / Copy";
        Object audioItem = spAudio != null ? spAudio.getSelectedItem() : null;
        if (audioItem instanceof AudioOption) audioLabel = ((AudioOption) audioItem).label;

        txtCompressionSummary.setText("Lanjutan: CRF " + crf + " • Preset " + presetLabel + " • Audio " + audioLabel);
    }

    /**
     * With no info or an unknown short side, only "Original" (0) is offered. Otherwise "Original
     * (…)" comes first, followed by each common size strictly below the video's short side. For a
     * 1080 short side that gives Original (1080p), 720p, 480p, 360p and 256p. The saved target is
     * matched by value; if it is missing from the list, for instance a saved 720 on a 480p video,
     * the selection falls back to index 0.
     */
    private void setResolutionOptions(VideoInfo info) {
        resolutionAdapter.clear();

        if (info == null || info.shortSide <= 0) {
            resolutionAdapter.add(new ResolutionOption("Original", 0));
            resolutionAdapter.notifyDataSetChanged();
            spResolution.setSelection(0);
            return;
        }

        resolutionAdapter.add(new ResolutionOption("Original (" + formatResolutionName(info.shortSide) + ")", 0));

        int[] commonShortSides = new int[]{2160, 1440, 1080, 720, 480, 360, 256};
        for (int target : commonShortSides) {
            if (target < info.shortSide) {
                resolutionAdapter.add(new ResolutionOption(formatResolutionName(target), target));
            }
        }
        resolutionAdapter.notifyDataSetChanged();

        int savedTarget = prefs.getInt(KEY_TARGET_SHORT, 0);
        int selectedIndex = 0;
        for (int i = 0; i < resolutionAdapter.getCount(); i++) {
            ResolutionOption opt = resolutionAdapter.getItem(i);
            if (opt != null && opt.targetShortSide == savedTarget) {
                selectedIndex = i;
                break;
            }
        }
        spResolution.setSelection(selectedIndex);
    }

    /**
     * Sizes are bucketed by lower bound: 2160 and up gets the 4K label, 1440 to 2159 gets the 2K /
     * 1440p label, and anything smaller prints as is, e.g. 720 gives "720p".
     */
    private String formatResolutionName(int shortSide) {
        if (shortSide >= 2160) return "4K / 2160p";
        if (shortSide >= 1440) return "2K / 1440p";
        return shortSide + "p";
    }

    private void openVideoPicker() {
        Intent intent;
        if (Build.VERSION.SDK_INT >= 33) {
            intent = new Intent(MediaStore.ACTION_PICK_IMAGES);
            intent.setType("video/*");
        } else {
            intent = new Intent(Intent.ACTION_PICK, MediaStore.Video.Media.EXTERNAL_CONTENT_URI);
            intent.setType("video/*");
        }
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            startActivityForResult(intent, REQ_PICK_VIDEO);
        } catch (Exception e) {
            toast("Media picker tidak tersedia");
        }
    }

    /**
     * Results for other request codes are ignored. On success, the info is read, the resolution
     * list is rebuilt and the settings are shown. On cancel, an earlier selection stays in place,
     * and the UI is hidden only when no video has been chosen yet.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQ_PICK_VIDEO) return;

        if (resultCode == RESULT_OK && data != null) {
            inputUri = data.getData();
            if (inputUri != null) {
                currentVideoInfo = readVideoInfo(inputUri);
                setResolutionOptions(currentVideoInfo);
                txtSelected.setText("Video dipilih");
                txtVideoInfo.setText(makeVideoInfoText(currentVideoInfo, inputUri));
                layoutCompressionSettings.setVisibility(View.VISIBLE);
                btnCompress.setVisibility(View.VISIBLE);
                btnCompress.setEnabled(true);
            } else {
                layoutCompressionSettings.setVisibility(View.GONE);
                btnCompress.setVisibility(View.GONE);
                btnCompress.setEnabled(false);
            }
        } else if (inputUri == null) {
            layoutCompressionSettings.setVisibility(View.GONE);
            btnCompress.setVisibility(View.GONE);
            btnCompress.setEnabled(false);
        }
    }

    /**
     * Dimensions, rotation, duration, bitrate and container MIME come from MediaMetadataRetriever,
     * the size from the content resolver, and track details from readMediaExtractorInfo. Any throw
     * resets every field to zero or null, except size and container MIME, which are re-read from
     * the resolver, so half-filled values are never mixed in. The retriever is released in finally
     * on every path.
     */
    private VideoInfo readVideoInfo(Uri uri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        VideoInfo info = new VideoInfo();
        try {
            retriever.setDataSource(this, uri);
            info.codedWidth = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH), 0);
            info.codedHeight = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT), 0);
            info.rotation = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION), 0);
            info.durationMs = parseLongSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION), 0);
            info.bitrate = parseIntSafe(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE), 0);
            // Prefers the retriever's MIME type, then the content resolver's type, and otherwise
            // an empty string.
            info.containerMime = safeString(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_MIMETYPE), getContentResolver().getType(uri));
            info.fileSizeBytes = readOriginalFileSize(uri);

            // Rotated videos display with width and height swapped
            if (info.rotation == 90 || info.rotation == 270) {
                info.displayWidth = info.codedHeight;
                info.displayHeight = info.codedWidth;
            } else {
                info.displayWidth = info.codedWidth;
                info.displayHeight = info.codedHeight;
            }
            // Example: coded 1920×1080 with rotation 90 gives display 1080×1920, a short side of
            // 1080 and a long side of 1920.
            info.shortSide = Math.min(info.displayWidth, info.displayHeight);
            info.longSide = Math.max(info.displayWidth, info.displayHeight);
            readMediaExtractorInfo(uri, info);
        } catch (Throwable ignored) {
            info.codedWidth = 0;
            info.codedHeight = 0;
            info.rotation = 0;
            info.displayWidth = 0;
            info.displayHeight = 0;
            info.shortSide = 0;
            info.longSide = 0;
            info.durationMs = 0;
            info.fileSizeBytes = readOriginalFileSize(uri);
            info.bitrate = 0;
            info.trackCount = 0;
            info.frameRate = 0f;
            info.hasAudio = false;
            info.containerMime = safeString(null, getContentResolver().getType(uri));
            info.videoMime = null;
            info.audioMime = null;
        } finally {
            try {
                retriever.release();
            } catch (Throwable ignored) {
            }
        }
        return info;
    }

    /**
     * Returns a single fallback line when the display size is unknown. Otherwise optional lines
     * (codec, audio, bitrate, FPS, container, tracks) are added only when their value was read.
     */
    private String makeVideoInfoText(VideoInfo info, Uri uri) {
        if (info == null || info.displayWidth <= 0 || info.displayHeight <= 0) {
            return "Info video tidak terbaca";
        }

        // Uses >=, so a square video is labelled Portrait.
        String orientation = info.displayHeight >= info.displayWidth ? "Portrait" : "Landscape";
        String duration = formatDuration(info.durationMs);
        StringBuilder out = new StringBuilder();
        out.append(orientation)
                .append(" • ")
                .append(info.displayWidth)
                .append("×")
                .append(info.displayHeight)
                .append(" • Rotasi ")
                .append(info.rotation)
                .append("°");
        out.append("\nDurasi: ").append(duration);
        out.append("\nUkuran original: ").append(formatFileSize(info.fileSizeBytes));

        String videoCodec = formatCodecName(info.videoMime);
        if (videoCodec.length() > 0) {
            out.append("\nCodec original: ").append(videoCodec);
        }
        if (info.audioMime != null && info.audioMime.length() > 0) {
            out.append("\nAudio: ").append(formatCodecName(info.audioMime));
        } else if (info.hasAudio) {
            out.append("\nAudio: Ada");
        }
        if (info.bitrate > 0) {
            out.append("\nBitrate: ").append(formatBitrate(info.bitrate));
        }
        if (info.frameRate > 0f) {
            out.append("\nFPS: ").append(String.format(Locale.US, "%.2f", info.frameRate));
        }
        if (info.containerMime != null && info.containerMime.length() > 0) {
            out.append("\nContainer: ").append(info.containerMime);
        }
        if (info.trackCount > 0) {
            out.append("\nTrack: ").append(info.trackCount);
        }
        return out.toString();
    }

    /**
     * Keeps the MIME of the first video track and the first audio track only. Frame rate and
     * bitrate come from the video track, and the bitrate only when the retriever gave none.
     * getInteger is wrapped because it throws when the key holds a non-integer value. A failure
     * partway leaves any fields already set, and the extractor is always released.
     */
    private void readMediaExtractorInfo(Uri uri, VideoInfo info) {
        android.media.MediaExtractor extractor = new android.media.MediaExtractor();
        try {
            extractor.setDataSource(this, uri, null);
            info.trackCount = extractor.getTrackCount();
            for (int i = 0; i < info.trackCount; i++) {
                android.media.MediaFormat format = extractor.getTrackFormat(i);
                if (!format.containsKey(android.media.MediaFormat.KEY_MIME)) continue;
                String mime = format.getString(android.media.MediaFormat.KEY_MIME);
                if (mime == null) continue;
                if (mime.startsWith("video/") && info.videoMime == null) {
                    info.videoMime = mime;
                    if (format.containsKey(android.media.MediaFormat.KEY_FRAME_RATE)) {
                        try { info.frameRate = format.getInteger(android.media.MediaFormat.KEY_FRAME_RATE); } catch (Throwable ignored) {}
                    }
                    if (info.bitrate <= 0 && format.containsKey(android.media.MediaFormat.KEY_BIT_RATE)) {
                        try { info.bitrate = format.getInteger(android.media.MediaFormat.KEY_BIT_RATE); } catch (Throwable ignored) {}
                    }
                } else if (mime.startsWith("audio/") && info.audioMime == null) {
                    info.hasAudio = true;
                    info.audioMime = mime;
                }
            }
        } catch (Throwable ignored) {
        } finally {
            try { extractor.release(); } catch (Throwable ignored) {}
        }
    }

    /**
     * Reads OpenableColumns.SIZE from the first row, and returns 0 when there is no row, the
     * column is missing or null, or the query throws. The cursor is closed in finally.
     */
    private long readOriginalFileSize(Uri uri) {
        Cursor cursor = null;
        try {
            cursor = getContentResolver().query(uri, new String[]{OpenableColumns.SIZE}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(OpenableColumns.SIZE);
                if (idx >= 0 && !cursor.isNull(idx)) return cursor.getLong(idx);
            }
        } catch (Throwable ignored) {
        } finally {
            if (cursor != null) {
                try { cursor.close(); } catch (Throwable ignored) {}
            }
        }
        return 0;
    }

    /**
     * Returns the first non-empty of the two strings, otherwise "", so callers never get null.
     */
    private String safeString(String value, String fallback) {
        if (value != null && value.length() > 0) return value;
        if (fallback != null && fallback.length() > 0) return fallback;
        return "";
    }

    /**
     * Known MIME types get a readable name with the raw MIME in brackets, and unknown ones are
     * returned unchanged. Null or empty gives "", which makeVideoInfoText uses to skip the codec
     * line.
     */
    private String formatCodecName(String mime) {
        if (mime == null || mime.length() == 0) return "";
        if ("video/avc".equalsIgnoreCase(mime)) return "H.264 / AVC (" + mime + ")";
        if ("video/hevc".equalsIgnoreCase(mime)) return "H.265 / HEVC (" + mime + ")";
        if ("video/x-vnd.on2.vp8".equalsIgnoreCase(mime)) return "VP8 (" + mime + ")";
        if ("video/x-vnd.on2.vp9".equalsIgnoreCase(mime)) return "VP9 (" + mime + ")";
        if ("video/av01".equalsIgnoreCase(mime)) return "AV1 (" + mime + ")";
        if ("audio/mp4a-latm".equalsIgnoreCase(mime)) return "AAC (" + mime + ")";
        if ("audio/mpeg".equalsIgnoreCase(mime)) return "MP3 (" + mime + ")";
        if ("audio/opus".equalsIgnoreCase(mime)) return "Opus (" + mime + ")";
        return mime;
    }

    /**
     * Divides by 1024 until the value is below 1024 or the unit is GB. Example: 5,242,880 bytes
     * becomes 5120 KB and then "5.00 MB". Plain bytes print with no decimals, and 0 or less prints
     * "-".
     */
    private String formatFileSize(long bytes) {
        if (bytes <= 0) return "-";
        double value = bytes;
        String[] units = new String[]{"B", "KB", "MB", "GB"};
        int unit = 0;
        while (value >= 1024.0 && unit < units.length - 1) {
            value = value / 1024.0;
            unit++;
        }
        if (unit == 0) return String.format(Locale.US, "%.0f %s", value, units[unit]);
        return String.format(Locale.US, "%.2f %s", value, units[unit]);
    }

    /**
     * Uses decimal units: 2,500,000 gives "2.50 Mbps" and 800,000 gives "800 Kbps".
     */
    private String formatBitrate(int bitrate) {
        if (bitrate <= 0) return "-";
        double mbps = bitrate / 1_000_000.0;
        if (mbps >= 1.0) return String.format(Locale.US, "%.2f Mbps", mbps);
        return String.format(Locale.US, "%.0f Kbps", bitrate / 1000.0);
    }

    /**
     * Requires inputUri to be non-null; both callers reach this only after the compress click has
     * checked it. Every selection has a fallback in case a spinner has no selected item, and the
     * settings are saved before launch so they persist even if the user leaves.
     */
    private void openProcessingActivity() {
        int targetShortSide = getSelectedTargetShortSide();
        int crf = seekCrf.getProgress() + CRF_MIN;
        CodecOption codec = (CodecOption) spCodec.getSelectedItem();
        String encoderName = codec != null ? codec.encoderName : "libx264";
        String codecLabel = codec != null ? codec.label : "H.264 / AVC";
        String preset = String.valueOf(spPreset.getSelectedItem());
        ResolutionOption selectedRes = (ResolutionOption) spResolution.getSelectedItem();
        String resolutionLabel = selectedRes != null ? selectedRes.label : "Original";
        AudioOption audioOption = (AudioOption) spAudio.getSelectedItem();
        String audioMode = audioOption != null ? audioOption.mode : "copy";
        String audioLabel = audioOption != null ? audioOption.label : "Original / Copy";
        int audioBitrate = audioOption != null ? audioOption.bitrate : 0;

        saveSettings(targetShortSide, crf);

        Intent intent = new Intent(this, ProcessingActivity.class);
        intent.putExtra(EXTRA_INPUT_URI, inputUri.toString());
        intent.putExtra(EXTRA_TARGET_SHORT, targetShortSide);
        // The rotation is forwarded from the probed metadata, or 0 when nothing was read.
        intent.putExtra(EXTRA_VIDEO_ROTATION, currentVideoInfo != null ? currentVideoInfo.rotation : 0);
        intent.putExtra(EXTRA_RESOLUTION_LABEL, resolutionLabel);
        intent.putExtra(EXTRA_CRF, crf);
        intent.putExtra(EXTRA_ENCODER_NAME, encoderName);
        intent.putExtra(EXTRA_CODEC_LABEL, codecLabel);
        intent.putExtra(EXTRA_PRESET, preset);
        intent.putExtra(EXTRA_AUDIO_MODE, audioMode);
        intent.putExtra(EXTRA_AUDIO_LABEL, audioLabel);
        intent.putExtra(EXTRA_AUDIO_BITRATE, audioBitrate);
        startActivity(intent);
    }

    /**
     * Codec, preset and audio are written as positions, and the resolution as its pixel value.
     * apply writes asynchronously.
     */
    private void saveSettings(int targetShortSide, int crf) {
        prefs.edit()
                .putInt(KEY_CODEC_INDEX, spCodec.getSelectedItemPosition())
                .putInt(KEY_PRESET_INDEX, spPreset.getSelectedItemPosition())
                .putInt(KEY_CRF, crf)
                .putInt(KEY_TARGET_SHORT, targetShortSide)
                .putInt(KEY_AUDIO_INDEX, spAudio != null ? spAudio.getSelectedItemPosition() : 0)
                .apply();
    }

    /**
     * Derives the CRF and target the same way openProcessingActivity does, so live saves and the
     * launch save store identical values.
     */
    private void saveSettingsOnly() {
        saveSettings(getSelectedTargetShortSide(), seekCrf.getProgress() + CRF_MIN);
    }

    /**
     * Returns 0, meaning original size, when nothing is selected or the item is not a
     * ResolutionOption.
     */
    private int getSelectedTargetShortSide() {
        Object item = spResolution.getSelectedItem();
        if (item instanceof ResolutionOption) return ((ResolutionOption) item).targetShortSide;
        return 0;
    }

    /**
     * Calls the Activity method directly; that method exists only from API 23.
     */
    private int checkSelfPermissionCompat(String permission) {
        return checkSelfPermission(permission);
    }

    /**
     * Only one permission is requested, so the first result decides. On a grant the launch that
     * the click paused continues; otherwise a toast is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQ_WRITE_PERMISSION) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openProcessingActivity();
            } else {
                toast("Izin tulis storage ditolak");
            }
        }
    }

    /**
     * Null or non-numeric text returns the fallback; for example, "90" gives 90 and "abc" gives
     * the fallback.
     */
    private int parseIntSafe(String value, int fallback) {
        try {
            return value != null ? Integer.parseInt(value) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Same as parseIntSafe but for long values such as the duration in milliseconds.
     */
    private long parseLongSafe(String value, long fallback) {
        try {
            return value != null ? Long.parseLong(value) : fallback;
        } catch (Throwable ignored) {
            return fallback;
        }
    }

    /**
     * Example: clamp(45, 18, 40) gives 40 and clamp(10, 18, 40) gives 18.
     */
    private int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    /**
     * Minutes are not wrapped into hours and the seconds are truncated, so 3,725,400 ms gives 3725
     * s and prints "62:05". 0 or less prints "-".
     */
    private String formatDuration(long durationMs) {
        if (durationMs <= 0) return "-";
        return String.format(Locale.US, "%02d:%02d", (durationMs / 1000) / 60, (durationMs / 1000) % 60);
    }

    /**
     * Uses the short duration for all messages in this activity.
     */
    private void toast(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }
}
