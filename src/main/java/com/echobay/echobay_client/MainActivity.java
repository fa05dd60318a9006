package com.echobay.echobay_client;

import android.content.Context;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.audiofocus.AudioFocusListener;
import app.audiofocus.AudioFocusPlugin;
import app.audiofocus.AudioStateNotifier;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.internal.Ref;

/**
 * The app's activity. It opens the focus channel with AudioFocusPlugin as its handler and, while a
 * WebRTC AudioSwitchManager exists, takes over that manager's focus callbacks. The shared state
 * lives in Ref holders created here and handed to each class by position.
 */
public class MainActivity extends FlutterActivity {
    public static final String CHANNEL = "app.audiofocus/focus";

    private AudioStateNotifier teardown;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        Handler handler = new Handler(Looper.getMainLooper());
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        AudioSwitchManager switchManager = AudioSwitchManager.instance;
        boolean restoreFocus = switchManager != null;

        Ref.ObjectRef musicOwner = new Ref.ObjectRef();
        Ref.ObjectRef voiceOwner = new Ref.ObjectRef();
        Ref.BooleanRef holdsFocus = new Ref.BooleanRef();
        Ref.ObjectRef musicListener = new Ref.ObjectRef();
        Ref.ObjectRef focusRequest = new Ref.ObjectRef();
        Ref.ObjectRef lastEvent = new Ref.ObjectRef();
        lastEvent.element = "unknown";
        Ref.ObjectRef lastOwner = new Ref.ObjectRef();
        // Cleared by the teardown alone.
        Ref.BooleanRef active = new Ref.BooleanRef();
        active.element = true;

        channel.setMethodCallHandler(new AudioFocusPlugin(
                voiceOwner,
                musicOwner,
                holdsFocus,
                musicListener,
                handler,
                focusRequest,
                audioManager,
                lastEvent,
                lastOwner,
                restoreFocus,
                active,
                switchManager,
                channel));

        AudioFocusListener focusListener = null;
        AudioManager.OnAudioFocusChangeListener previousListener = null;
        if (restoreFocus) {
            focusListener = new AudioFocusListener(
                    voiceOwner,
                    handler,
                    active,
                    switchManager,
                    musicOwner,
                    lastEvent,
                    lastOwner,
                    channel,
                    restoreFocus);
            previousListener = switchManager.audioFocusChangeListener;
            switchManager.audioFocusChangeListener = focusListener;
        }

        teardown = new AudioStateNotifier(
                active,
                channel,
                restoreFocus,
                switchManager,
                focusListener,
                previousListener,
                musicOwner,
                focusRequest,
                audioManager,
                musicListener,
                holdsFocus,
                lastEvent,
                lastOwner);
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        teardown.invoke();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    /** True while the engine is up and, with restoreFocus, while switchManager is the instance. */
    public static boolean canRequestFocus(
            boolean restoreFocus,
            Ref.BooleanRef active,
            AudioSwitchManager switchManager) {
        return active.element && (!restoreFocus || AudioSwitchManager.instance == switchManager);
    }

    /**
     * Releases the music request. On a grant, or when nothing was held, the holders are cleared
     * and true is returned; on a refusal nothing changes and false is returned.
     */
    public static boolean resetFocus(
            Ref.ObjectRef musicOwner,
            Ref.ObjectRef focusRequest,
            AudioManager audioManager,
            Ref.ObjectRef musicListener,
            Ref.BooleanRef holdsFocus) {
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (focusRequest.element != null) {
                result = audioManager.abandonAudioFocusRequest((AudioFocusRequest) focusRequest.element);
            }
        } else if (musicListener.element != null) {
            result = audioManager.abandonAudioFocus(
                    (AudioManager.OnAudioFocusChangeListener) musicListener.element);
        }
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        musicOwner.element = null;
        focusRequest.element = null;
        musicListener.element = null;
        holdsFocus.element = false;
        return true;
    }

    /** Records the event and its owner and sends the new state to the Dart side as "changed". */
    public static void sendFocusEvent(
            Ref.ObjectRef lastEvent,
            Ref.ObjectRef lastOwner,
            MethodChannel channel,
            boolean restoreFocus,
            Ref.BooleanRef active,
            AudioSwitchManager switchManager,
            String event,
            String owner) {
        lastEvent.element = event;
        lastOwner.element = owner;
        channel.invokeMethod(
                "changed",
                buildState(lastEvent, lastOwner, restoreFocus, active, switchManager),
                null);
    }

    /** The state that getState answers and "changed" carries. */
    public static Map<String, Object> buildState(
            Ref.ObjectRef lastEvent,
            Ref.ObjectRef lastOwner,
            boolean restoreFocus,
            Ref.BooleanRef active,
            AudioSwitchManager switchManager) {
        Map<String, Object> state = new HashMap<>();
        state.put("event", lastEvent.element);
        state.put("owner", lastOwner.element);
        state.put("canRequestFocus", canRequestFocus(restoreFocus, active, switchManager));
        return state;
    }
}
