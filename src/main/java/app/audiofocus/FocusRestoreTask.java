/*
 * Reports a voice owner's focus event, as posted by AudioFocusListener, once it reaches the
 * handler thread. It sends nothing unless the session is active, the switch manager instance is
 * unchanged and the same owner still holds the voice slot. It changes no slot or flag itself.
 */
package app.audiofocus;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;

public final class FocusRestoreTask implements Runnable {
    public final Ref.BooleanRef activeFlag;
    public final AudioSwitchManager switchManager;
    /**
     * Read from voiceSlot when the system callback fired. It is null if no voice owner was set
     * then.
     */
    public final String owner;
    public final Ref.ObjectRef voiceSlot;
    /**
     * Either "lost" or "gained", as chosen by AudioFocusListener.
     */
    public final String focusEvent;
    public final Ref.ObjectRef eventSlot;
    public final Ref.ObjectRef eventOwnerSlot;
    public final MethodChannel eventSink;
    public final boolean restoreFocus;

    public FocusRestoreTask(
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager,
            String owner,
            Ref.ObjectRef voiceSlot,
            String focusEvent,
            Ref.ObjectRef musicSlot,
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            MethodChannel eventSink,
            boolean restoreFocus) {
        this.activeFlag = activeFlag;
        this.switchManager = switchManager;
        this.owner = owner;
        this.voiceSlot = voiceSlot;
        this.focusEvent = focusEvent;
        this.eventSlot = eventSlot;
        this.eventOwnerSlot = eventOwnerSlot;
        this.eventSink = eventSink;
        this.restoreFocus = restoreFocus;
    }

    @Override
    public final void run() {
        // Dropped after teardown or once the switch manager singleton has been replaced, so a late
        // callback from an earlier session is not reported.
        if (!activeFlag.element || AudioSwitchManager.instance != switchManager)
            return;

        // A null owner means no voice owner existed at callback time. A mismatch means voice was
        // released or taken over before this ran, for example by a release call queued ahead of
        // the task.
        if (owner == null || !Intrinsics.areEqual(voiceSlot.element, owner))
            return;

        // The event is tagged with the voice owner that was current at callback time.
        MainActivity.sendFocusEvent(
                eventSlot,
                eventOwnerSlot,
                eventSink,
                restoreFocus,
                activeFlag,
                switchManager,
                focusEvent,
                owner);
    }
}
