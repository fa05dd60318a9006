/*
 * Serves as the system listener for one music owner's focus request. Each callback is wrapped with
 * that owner and the shared holders into a FocusChangeTask and posted to the handler. The task
 * then does all filtering and reporting. The relay keeps no state beyond what it was constructed
 * with.
 */
package app.audiofocus;

import android.media.AudioManager;
import android.os.Handler;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

public final class FocusChangeRelay implements AudioManager.OnAudioFocusChangeListener {
    public final Handler handler;
    public final Ref.ObjectRef musicSlot;
    /**
     * Fixed when the relay is created. A later acquire creates a new relay, and tasks from this
     * one are dropped once musicSlot holds a different owner.
     */
    public final String owner;
    public final Ref.BooleanRef focusFlag;
    public final boolean restoreFocus;
    public final Ref.BooleanRef activeFlag;
    public final AudioSwitchManager switchManager;
    /**
     * Only forwarded to the task.
     */
    public final Ref.ObjectRef voiceSlot;
    public final Ref.ObjectRef eventSlot;
    public final Ref.ObjectRef eventOwnerSlot;
    public final MethodChannel eventSink;

    public FocusChangeRelay(
            Handler handler,
            Ref.ObjectRef musicSlot,
            String owner,
            Ref.BooleanRef focusFlag,
            boolean restoreFocus,
            Ref.BooleanRef activeFlag,
            AudioSwitchManager switchManager,
            Ref.ObjectRef voiceSlot,
            Ref.ObjectRef eventSlot,
            Ref.ObjectRef eventOwnerSlot,
            MethodChannel eventSink) {
        this.handler = handler;
        this.musicSlot = musicSlot;
        this.owner = owner;
        this.focusFlag = focusFlag;
        this.restoreFocus = restoreFocus;
        this.activeFlag = activeFlag;
        this.switchManager = switchManager;
        this.voiceSlot = voiceSlot;
        this.eventSlot = eventSlot;
        this.eventOwnerSlot = eventOwnerSlot;
        this.eventSink = eventSink;
    }

    @Override
    public final void onAudioFocusChange(final int focusChange) {
        // Every focus code is posted, including those the task ignores. The callback itself reads
        // and writes no shared state.
        handler.post(new FocusChangeTask(
                musicSlot,
                owner,
                focusChange,
                focusFlag,
                restoreFocus,
                activeFlag,
                switchManager,
                voiceSlot,
                eventSlot,
                eventOwnerSlot,
                eventSink));
    }
}
