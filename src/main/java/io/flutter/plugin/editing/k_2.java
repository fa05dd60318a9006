package io.flutter.plugin.editing;

import android.media.AudioFocusRequest;
import android.media.AudioManager;

/**
 * API 26 helper that AudioFocusPlugin builds its focus request through, kept out of the plugin so
 * that AudioFocusRequest is only touched on API 26 and up.
 */
public final class k_2 {

    // Nothing to prepare before b(); kept for the call in AudioFocusPlugin.
    public static void n() {
    }

    // A builder for a full, lasting focus gain.
    public static AudioFocusRequest.Builder b() {
        return new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN);
    }

    // The configured builder, on which build() is then called.
    public static AudioFocusRequest.Builder w(AudioFocusRequest.Builder builder) {
        return builder;
    }
}
