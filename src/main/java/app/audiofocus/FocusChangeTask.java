/*
 * Applies one system focus change for a music owner on the handler thread. It acts only when
 * canRequestFocus allows it and the owner still holds the music slot. A loss clears focusFlag and
 * reports "lost"; a gain sets it and reports "gained". Any other code, or a stale owner, changes
 * nothing.
 */
package app.audiofocus;

import android.media.AudioManager;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FocusChangeTask implements Runnable {
    public final Ref.ObjectRef musicSlot;
    public final String owner;
    /**
     * The raw AudioManager focus code as delivered to the relay.
     */
    public final int focusChange;
    /**
     * The holder shared with AudioFocusPlugin. Its value decides whether a repeat acquireMusic by
     * the same owner short-circuits.
     */
    public final Ref.BooleanRef focusFlag;
    public final boolean restoreFocus;
    public final Ref.BooleanRef activeFlag;
    public final AudioSwitchManager switchManager;
    public final Ref.ObjectRef eventSlot;
    public final Ref.ObjectRef eventOwnerSlot;
    public final MethodChannel eventSink;

    public FocusChangeTask(
            Ref.ObjectRef musicSlot,
            String owner,
            int focusChange,
            Ref.BooleanRef focusFlag,
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager,
            Ref.ObjectRef voiceSlot,
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            MethodChannel eventSink) {
        this.musicSlot = musicSlot;
        this.owner = owner;
        this.focusChange = focusChange;
        this.focusFlag = focusFlag;
        this.restoreFocus = restoreFocus;
        this.activeFlag = activeFlag;
        this.switchManager = switchManager;
        this.eventSlot = eventSlot;
        this.eventOwnerSlot = eventOwnerSlot;
        this.eventSink = eventSink;
    }

    @Override
    public final void run() {
        // For example, if owner A's relay fires after owner B acquired music, musicSlot holds B
        // and the task returns without touching focusFlag.
        if (!MainActivity.canRequestFocus(
                restoreFocus,
                activeFlag,
                switchManager) || !Intrinsics.areEqual(musicSlot.element, owner))
            return;

        // Codes not listed, such as a transient gain, fall through with no effect.
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_LOSS:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                // All three loss kinds are handled alike. Even a duckable loss clears the flag, so
                // the owner's next acquireMusic makes a fresh request.
                focusFlag.element = false;
                MainActivity.sendFocusEvent(
                        eventSlot,
                        eventOwnerSlot,
                        eventSink,
                        restoreFocus,
                        activeFlag,
                        switchManager,
                        "lost",
                        owner);
                break;
            case AudioManager.AUDIOFOCUS_GAIN:
                focusFlag.element = true;
                MainActivity.sendFocusEvent(
                        eventSlot,
                        eventOwnerSlot,
                        eventSink,
                        restoreFocus,
                        activeFlag,
                        switchManager,
                        "gained",
                        owner);
                break;
        }
    }
}
