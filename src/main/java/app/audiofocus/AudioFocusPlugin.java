/*
 * Serves channel calls that arbitrate between one voice owner and one music owner through mutable
 * holders shared with the listeners and tasks. acquireMusic makes the system focus request through
 * a FocusChangeRelay, and that relay handles later system callbacks. acquireVoice drops any music
 * request and only records the owner. release clears whichever slot the owner holds, and getState
 * returns MainActivity.buildState's snapshot. Events go out through MainActivity.sendFocusEvent.
 * Unknown or null method names answer notImplemented.
 */
package app.audiofocus;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.regex.Pattern;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Method channel handler for focus ownership. musicSlot holds the "music:" owner whose system
 * request "acquireMusic" made; voiceSlot holds the "voice:" owner recorded by "acquireVoice".
 * Music is refused while voiceSlot is set, and voice is refused while voiceSlot holds a different
 * owner.
 */
public final class AudioFocusPlugin implements MethodChannel.MethodCallHandler {
    /**
     * Holds the voice owner string or null. Writes here are seen by AudioFocusListener and
     * FocusRestoreTask, which share the holder.
     */
    public final Ref.ObjectRef voiceSlot;
    public final Ref.ObjectRef musicSlot;
    /**
     * True while the current music request is granted. It is set from the request result here and
     * updated by FocusChangeTask on later loss or gain.
     */
    public final Ref.BooleanRef focusFlag;
    /**
     * Holds the FocusChangeRelay of the current music request, or null after a refused request.
     */
    public final Ref.ObjectRef listenerSlot;
    public final Handler handler;
    /**
     * Holds the AudioFocusRequest, which is only built here on API 26 and later.
     */
    public final Ref.ObjectRef requestSlot;
    public final AudioManager audioManager;
    public final Ref.ObjectRef eventSlot;
    public final Ref.ObjectRef eventOwnerSlot;
    /**
     * Passed unchanged to canRequestFocus, sendFocusEvent, buildState and every relay this class
     * creates.
     */
    public final boolean restoreFocus;
    public final Ref.BooleanRef activeFlag;
    public final AudioSwitchManager switchManager;
    public final MethodChannel eventSink;

    public AudioFocusPlugin(
            Ref.ObjectRef voiceSlot,
            Ref.ObjectRef musicSlot,
            Ref.BooleanRef focusFlag,
            Ref.ObjectRef listenerSlot,
            Handler handler,
            Ref.ObjectRef requestSlot,
            AudioManager audioManager,
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager,
            MethodChannel eventSink) {
        this.voiceSlot = voiceSlot;
        this.musicSlot = musicSlot;
        this.focusFlag = focusFlag;
        this.listenerSlot = listenerSlot;
        this.handler = handler;
        this.requestSlot = requestSlot;
        this.audioManager = audioManager;
        this.eventSlot = eventSlot;
        this.eventOwnerSlot = eventOwnerSlot;
        this.restoreFocus = restoreFocus;
        this.activeFlag = activeFlag;
        this.switchManager = switchManager;
        this.eventSink = eventSink;
    }

    @Override
    public final void onMethodCall(MethodCall methodCall, MethodChannel.Result result) {
        // A missing argument gives null and so fails ownerValid. A valid owner is a 6-character
        // prefix plus a 36-character UUID, 42 characters in all, so the 96 limit only spares the
        // regex on long input.
        String owner = methodCall.argument("owner");

        // Owners are "voice:" or "music:" followed by a version 4 UUID.
        boolean ownerValid = owner != null
                && owner.length() <= 96
                && Pattern.compile("(voice|music):[a-f0-9]{8}-[a-f0-9]{4}-4[a-f0-9]{3}-[89ab][a-f0-9]{3}-[a-f0-9]{12}")
                        .matcher(owner).matches();

        String method = methodCall.method;
        if (method != null) {
            switch (method) {
                case "acquireMusic":
                    // Every refusal answers success(false) rather than an error, so callers only
                    // ever see a boolean, or null after an exception.
                    if (!MainActivity.canRequestFocus(restoreFocus, activeFlag, switchManager)
                            || !ownerValid
                            || !owner.startsWith("music:") || voiceSlot.element != null) {
                        result.success(false);
                        return;
                    }

                    // A repeat acquire by the current owner while focus is granted returns true
                    // without making a new system request.
                    if (Intrinsics.areEqual(musicSlot.element, owner) && focusFlag.element) {
                        result.success(true);
                        return;
                    }

                    // Any earlier music request is dropped before a new one is made. If that
                    // fails, the call answers false and owner is never recorded.
                    if (!MainActivity.resetFocus(
                            musicSlot,
                            requestSlot,
                            audioManager,
                            listenerSlot,
                            focusFlag)) {
                        result.success(false);
                        return;
                    }

                    // The owner is set before requesting, so a FocusChangeTask posted by this
                    // relay finds musicSlot equal to its owner.
                    musicSlot.element = owner;

                    // The relay is bound to this owner. Tasks it posts act only while musicSlot
                    // still holds that owner, so relays from earlier requests go quiet.
                    FocusChangeRelay focusListener = new FocusChangeRelay(
                            handler,
                            musicSlot,
                            owner,
                            focusFlag,
                            restoreFocus,
                            activeFlag,
                            switchManager,
                            voiceSlot,
                            eventSlot,
                            eventOwnerSlot,
                            eventSink);

                    listenerSlot.element = focusListener;

                    Integer focusResult;
                    try {
                        // API 26 and later needs an AudioFocusRequest carrying the listener and
                        // handler. Older levels pass the listener and STREAM_MUSIC directly.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                                    .setAudioAttributes(
                                            new AudioAttributes.Builder()
                                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                                                    .build())
                                    .setOnAudioFocusChangeListener(
                                            focusListener,
                                            handler)
                                    .build();

                            requestSlot.element = focusRequest;
                            focusResult = audioManager.requestAudioFocus(focusRequest);
                        } else {
                            focusResult = audioManager.requestAudioFocus(
                                    focusListener,
                                    AudioManager.STREAM_MUSIC,
                                    AudioManager.AUDIOFOCUS_GAIN);
                        }
                    } catch (RuntimeException e) {
                        // A RuntimeException from the request is recorded as a null result instead
                        // of propagating.
                        focusResult = null;
                    }

                    // focusResult is checked for null before the comparison unboxes it.
                    boolean acquired = focusResult != null
                            && focusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;

                    focusFlag.element = acquired;

                    // Only a code returned without a grant clears the three slots. After an
                    // exception they keep this owner and its relay while focusFlag is false.
                    if (focusResult != null && !acquired) {
                        musicSlot.element = null;
                        requestSlot.element = null;
                        listenerSlot.element = null;
                    }

                    if (acquired) {
                        MainActivity.sendFocusEvent(
                                eventSlot,
                                eventOwnerSlot,
                                eventSink,
                                restoreFocus,
                                activeFlag,
                                switchManager,
                                "gained",
                                owner);
                    }

                    // The reply is null after an exception and otherwise the grant, so a refused
                    // request answers false.
                    result.success(focusResult == null ? null : focusFlag.element);
                    return;

                case "acquireVoice":
                    if (!MainActivity.canRequestFocus(restoreFocus, activeFlag, switchManager)
                            || !ownerValid
                            || !owner.startsWith("voice:")
                            || (voiceSlot.element != null
                            && !voiceSlot.element.equals(owner))) {

                        result.success(false);
                        return;
                    }

                    // The music owner is captured before resetFocus so it can still be told it
                    // yielded.
                    String oldMusicOwner = (String) musicSlot.element;

                    // Voice takes no system focus here; it only releases any music request. If
                    // that release fails, voiceSlot is left untouched.
                    if (!MainActivity.resetFocus(
                            musicSlot,
                            requestSlot,
                            audioManager,
                            listenerSlot,
                            focusFlag)) {
                        result.success(false);
                        return;
                    }

                    // A re-acquire by the same voice owner passes the check above and simply
                    // rewrites the slot.
                    voiceSlot.element = owner;

                    if (oldMusicOwner != null) {
                        // "musicYield" goes to the displaced music owner, and only when one
                        // existed.
                        MainActivity.sendFocusEvent(
                                eventSlot,
                                eventOwnerSlot,
                                eventSink,
                                restoreFocus,
                                activeFlag,
                                switchManager,
                                "musicYield",
                                oldMusicOwner);
                    }

                    result.success(true);
                    return;

                case "release":
                    if (!ownerValid) {
                        result.success(false);
                        return;
                    }

                    // Voice is checked before music. Its release sends "unknown" with a null
                    // owner.
                    if (Intrinsics.areEqual(voiceSlot.element, owner)) {
                        voiceSlot.element = null;

                        MainActivity.sendFocusEvent(
                                eventSlot,
                                eventOwnerSlot,
                                eventSink,
                                restoreFocus,
                                activeFlag,
                                switchManager,
                                "unknown",
                                null);

                        result.success(true);
                        return;
                    }

                    if (Intrinsics.areEqual(musicSlot.element, owner)) {
                        // Releasing the music owner answers with resetFocus's own result.
                        result
                                .success(MainActivity.resetFocus(
                                        musicSlot,
                                        requestSlot,
                                        audioManager,
                                        listenerSlot,
                                        focusFlag));
                        return;
                    }

                    // An owner that holds neither slot gets true only if nothing is held. For
                    // example, releasing an old music owner while a voice owner is set answers
                    // false.
                    result
                            .success(
                                    voiceSlot.element == null
                                            && musicSlot.element == null);
                    return;

                case "getState":
                    // Reading state changes no slot or flag.
                    result
                            .success(
                                    MainActivity.buildState(
                                            eventSlot,
                                            eventOwnerSlot,
                                            restoreFocus,
                                            activeFlag,
                                            switchManager));
                    return;
            }
        }

        result.notImplemented();
    }
}
