package app.audiofocus;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

/**
 * Runs on the handler thread and delivers one focus event, but only if the state that produced it
 * still holds.
 */
public final class FocusRestoreTask implements Runnable {
    public final Ref.BooleanRef focusFlag;
    public final AudioSwitchManager switchManager;
    public final String owner;
    public final Ref.ObjectRef ownerSlot;
    public final String focusEvent;
    public final Ref.ObjectRef musicSlot;
    public final Ref.ObjectRef voiceSlot;
    public final MethodChannel eventSink;
    public final boolean restoreFocus;

    public FocusRestoreTask(
            Ref.BooleanRef focusFlag,
            AudioSwitchManager switchManager,
            String owner,
            Ref.ObjectRef ownerSlot,
            String focusEvent,
            Ref.ObjectRef activeSlot,
            Ref.ObjectRef musicSlot,
            Ref.ObjectRef voiceSlot,
            MethodChannel eventSink,
            boolean restoreFocus) {
        this.focusFlag = focusFlag;
        this.switchManager = switchManager;
        this.owner = owner;
        this.ownerSlot = ownerSlot;
        this.focusEvent = focusEvent;
        this.musicSlot = musicSlot;
        this.voiceSlot = voiceSlot;
        this.eventSink = eventSink;
        this.restoreFocus = restoreFocus;
    }

    @Override
    public final void run() {
        // Dropped once focus is no longer held or the switch manager singleton has been replaced,
        // so a late callback from an earlier session is not reported.
        if (!focusFlag.element || AudioSwitchManager.instance != switchManager)
            return;

        // A null owner, or one that no longer matches the slot, means the session changed after
        // the callback fired.
        if (owner == null || !Intrinsics.areEqual(ownerSlot.element, owner))
            return;

        MainActivity.sendFocusEvent(
                musicSlot,
                voiceSlot,
                eventSink,
                restoreFocus,
                focusFlag,
                switchManager,
                focusEvent,
                owner);
    }
}
