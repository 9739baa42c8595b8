/*
 * Reads what the audio output supports through ExoPlayer's AudioCapabilities and the AudioManager
 * output properties and renders it as one log line. getAudioSystem is the only writer of the
 * cached capabilities, so getCapabilities returns null until a call of it has got past the lookup.
 */
package ag.common.system;

import ag.common.tools.WinTools;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.util.Log;

import com.google.android.exoplayer2.audio.AudioCapabilities;

/**
 * Probes what the audio output of the device takes (channels, pass-through of AC3/E-AC3/DTS).
 * Runs once at the start, off the main thread; the result is logged and kept.
 */
public class Audio {
    private final static String TAG = Audio.class.getSimpleName();

    /**
     * Null until getAudioSystem succeeds; each later call replaces it with a fresh probe.
     */
    private static AudioCapabilities capabilities;

    public static AudioCapabilities getCapabilities() {
        return capabilities;
    }

    public static String getAudioSystem() {
        Context context = WinTools.getContext();
        // Without a context nothing is probed and the cached capabilities keep their previous
        // value.
        if (context == null) return "";
        StringBuilder info = new StringBuilder();
        try {
            capabilities = AudioCapabilities.getCapabilities(context);
            // The result reads like "channels:8 ac3:true eac3:true dts:false sampleRate:48000
            // framesPerBuffer:256".
            info.append("channels:").append(capabilities.getMaxChannelCount());
            info.append(" ac3:").append(capabilities.supportsEncoding(AudioFormat.ENCODING_AC3));
            info.append(" eac3:").append(capabilities.supportsEncoding(AudioFormat.ENCODING_E_AC3));
            info.append(" dts:").append(capabilities.supportsEncoding(AudioFormat.ENCODING_DTS));
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                info.append(" sampleRate:").append(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
                info.append(" framesPerBuffer:").append(audioManager.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
            }
        } catch (RuntimeException | LinkageError e) {
            // A failure part way still returns what was appended so far, so the text may stop
            // after any field.
            Log.i(TAG, "getAudioSystem: " + e.getMessage(), e);
        }
        Log.i(TAG, "audio: " + info);
        return info.toString();
    }
}
