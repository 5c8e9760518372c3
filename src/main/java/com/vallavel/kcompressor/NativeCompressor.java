/*
 * Declares the JNI entry points of the native library "kcompressor", which is loaded once when the
 * class initializes; compression runs on open file descriptors and reports progress through a
 * callback.
 */
package com.vallavel.kcompressor;

public final class NativeCompressor {
    static {
        System.loadLibrary("kcompressor");
    }

    private NativeCompressor() {
    }

    /**
     * Returns an int status; the activity treats 0 as success and any other value as a failure
     * code.
     */
    public static native int compressFd(
            int inputFd,
            int outputFd,
            int targetShortSide,
            int rotationDegrees,
            int crf,
            String encoderName,
            String preset,
            String audioMode,
            int audioBitrateKbps,
            ProgressCallback callback
    );

    public static native void cancelCurrentJob();

    public interface ProgressCallback {
        void onProgress(int percent, String stage);
    }
}
