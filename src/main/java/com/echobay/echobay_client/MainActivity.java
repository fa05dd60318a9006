/*
 * Wires the app's audio focus handling into the Flutter engine and undoes it when the engine is
 * cleaned up. configureFlutterEngine must run first. It builds the shared holders and installs the
 * channel handler. Only when a WebRTC manager already exists does it also install the call
 * listener. It then keeps a teardown that cleanUpFlutterEngine runs later. The static helpers keep
 * no state of their own and read or write only the holders passed to them, so every class handed
 * the same holders works on one shared state.
 */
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
    /**
     * Both ends must use the same name; the tests open their Dart end with this same constant.
     */
    public static final String CHANNEL = "app.audiofocus/focus";

    /**
     * Set in configureFlutterEngine, so cleanUpFlutterEngine relies on configureFlutterEngine
     * having run first.
     */
    private AudioStateNotifier teardown;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);

        MethodChannel channel = new MethodChannel(flutterEngine.getDartExecutor(), CHANNEL);
        // Bound to the main looper, so anything posted through it runs on the main thread; the
        // tests idle that looper to let such work run.
        Handler handler = new Handler(Looper.getMainLooper());
        AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        // Read only once here, so a manager created later is not taken over, and restoreFocus
        // stays fixed for this engine.
        AudioSwitchManager switchManager = AudioSwitchManager.instance;
        boolean restoreFocus = switchManager != null;

        // A Ref is a mutable box passed by reference, so every class that stores one sees each
        // write the others make.
        Ref.ObjectRef musicSlot = new Ref.ObjectRef();
        Ref.ObjectRef voiceSlot = new Ref.ObjectRef();
        Ref.BooleanRef focusFlag = new Ref.BooleanRef();
        Ref.ObjectRef listenerSlot = new Ref.ObjectRef();
        Ref.ObjectRef requestSlot = new Ref.ObjectRef();
        Ref.ObjectRef eventSlot = new Ref.ObjectRef();
        // Starts as "unknown" so the first state already carries an event; the owner starts as
        // null.
        eventSlot.element = "unknown";
        Ref.ObjectRef eventOwnerSlot = new Ref.ObjectRef();
        // Cleared by the teardown alone.
        Ref.BooleanRef activeFlag = new Ref.BooleanRef();
        activeFlag.element = true;

        // The holders are all raw ObjectRefs of one type, so swapping two arguments still compiles
        // and silently mixes their state; keep the order in step with the constructor.
        channel.setMethodCallHandler(new AudioFocusPlugin(
                voiceSlot,
                musicSlot,
                focusFlag,
                listenerSlot,
                handler,
                requestSlot,
                audioManager,
                eventSlot,
                eventOwnerSlot,
                restoreFocus,
                activeFlag,
                switchManager,
                channel));

        AudioFocusListener focusListener = null;
        AudioManager.OnAudioFocusChangeListener previousListener = null;
        if (restoreFocus) {
            focusListener = new AudioFocusListener(
                    voiceSlot,
                    handler,
                    activeFlag,
                    switchManager,
                    musicSlot,
                    eventSlot,
                    eventOwnerSlot,
                    channel,
                    restoreFocus);
            // Kept so the teardown can hand it back; the tests show it does so only while
            // focusListener is still the one installed.
            previousListener = switchManager.audioFocusChangeListener;
            switchManager.audioFocusChangeListener = focusListener;
        }

        teardown = new AudioStateNotifier(
                activeFlag,
                channel,
                restoreFocus,
                switchManager,
                focusListener,
                previousListener,
                musicSlot,
                requestSlot,
                audioManager,
                listenerSlot,
                focusFlag,
                eventSlot,
                eventOwnerSlot);
    }

    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        // Runs before the superclass cleanup, while the channel can still carry the teardown's
        // final state to Dart.
        teardown.invoke();
        super.cleanUpFlutterEngine(flutterEngine);
    }

    /** True while the engine is up and, with restoreFocus, while switchManager is the instance. */
    public static boolean canRequestFocus(
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager) {
        // With restoreFocus false, only activeFlag counts. With it true, constructing a second
        // AudioSwitchManager replaces instance, so this turns false while activeFlag is still
        // true, and it stays false unless instance is set back to switchManager.
        return activeFlag.element && (!restoreFocus || AudioSwitchManager.instance == switchManager);
    }

    /**
     * Releases the music request. On a grant, or when nothing was held, the holders are cleared
     * and true is returned; on a refusal nothing changes and false is returned.
     */
    public static boolean resetFocus(
            Ref.ObjectRef musicSlot,
            Ref.ObjectRef requestSlot,
            AudioManager audioManager,
            Ref.ObjectRef listenerSlot,
            Ref.BooleanRef focusFlag) {
        int result = AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
        // The SDK level alone picks the holder: from O the request is abandoned, before it the
        // listener; the other holder is cleared without being abandoned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (requestSlot.element != null) {
                result = audioManager.abandonAudioFocusRequest((AudioFocusRequest) requestSlot.element);
            }
        } else if (listenerSlot.element != null) {
            result = audioManager.abandonAudioFocus(
                    (AudioManager.OnAudioFocusChangeListener) listenerSlot.element);
        }
        // A refusal leaves every holder as it was, so the focus still counts as held and the
        // caller may retry.
        if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            return false;
        }
        musicSlot.element = null;
        requestSlot.element = null;
        listenerSlot.element = null;
        focusFlag.element = false;
        return true;
    }

    /** Records the event and its owner and sends the new state to the Dart side as "changed". */
    public static void sendFocusEvent(
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            MethodChannel channel,
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager,
            String event,
            String owner) {
        // Stored before sending so buildState, and any later getState, read this event and owner.
        eventSlot.element = event;
        eventOwnerSlot.element = owner;
        // No callback is given, so the Dart side's answer is not awaited.
        channel.invokeMethod(
                "changed",
                buildState(eventSlot, eventOwnerSlot, restoreFocus, activeFlag, switchManager),
                null);
    }

    /** The state that getState answers and "changed" carries. */
    public static Map<String, Object> buildState(
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager) {
        // A new map on each call, so a state already sent is not changed by later writes to the
        // holders.
        Map<String, Object> state = new HashMap<>();
        state.put("event", eventSlot.element);
        state.put("owner", eventOwnerSlot.element);
        state.put("canRequestFocus", canRequestFocus(restoreFocus, activeFlag, switchManager));
        return state;
    }
}
