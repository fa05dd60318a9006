// Stand-in for the WebRTC plugin's AudioSwitchManager: the singleton and the focus listener that
// it calls during a call, nothing of the audio routing.
package com.cloudwebrtc.webrtc.audio;

import android.media.AudioManager;

public class AudioSwitchManager {
    public static AudioSwitchManager instance;

    public AudioManager.OnAudioFocusChangeListener audioFocusChangeListener;

    /** As the plugin does when it starts, the new manager becomes the instance. */
    public AudioSwitchManager() {
        instance = this;
    }
}
