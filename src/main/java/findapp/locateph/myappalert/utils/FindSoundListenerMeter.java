/*
 * Owns at most one AudioRecord at 8 kHz, mono, 16-bit. start opens the recorder and begins
 * recording, getAmplitude reads one buffer and returns its scaled peak, and stop releases the
 * recorder so that a later start opens a fresh one.
 */
package findapp.locateph.myappalert.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

/**
 * Microphone level meter. getAmplitude() is the peak of a buffer read now, divided by 2700, so
 * full scale reads about 12; FindFlashService counts above 5 as a clap.
 */
public class FindSoundListenerMeter {
    private static final int SAMPLE_RATE = 8000;
    private AudioRecord audioRecord = null;
    private short[] buffer;

    public void start() {
        // A repeated start keeps the running recorder instead of opening a second one.
        if (audioRecord != null) {
            return;
        }
        int size = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // getMinBufferSize counts bytes and each 16-bit sample takes two, so a minimum of 1280
        // bytes gives 640 shorts.
        buffer = new short[size / 2];
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, size);
        audioRecord.startRecording();
    }

    public void stop() {
        if (audioRecord != null) {
            audioRecord.stop();
            audioRecord.release();
            audioRecord = null;
        }
    }

    public double getAmplitude() {
        if (audioRecord == null) {
            // Before start, or after stop, the meter reads as silence.
            return 0;
        }
        // Only the first read samples are scanned. A negative error count skips the loop and
        // leaves the peak at 0.
        int read = audioRecord.read(buffer, 0, buffer.length);
        int peak = 0;
        for (int i = 0; i < read; i++) {
            peak = Math.max(peak, Math.abs(buffer[i]));
        }
        // For example, samples peaking at 30000 give about 11.1.
        return peak / 2700.0;
    }
}
