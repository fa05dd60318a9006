/*
 * Relays system audio focus changes to whoever holds the voice slot. Each callback turns the three
 * loss codes into "lost" and a plain gain into "gained". It then posts a FocusRestoreTask on the
 * handler, which decides on that thread whether to report the event. Any other code posts nothing.
 */
package app.audiofocus;

import android.media.AudioManager;
import android.os.Handler;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;

import io.flutter.plugin.common.MethodChannel;

import kotlin.jvm.internal.Ref;

public final class AudioFocusListener implements AudioManager.OnAudioFocusChangeListener {
	public final Ref.ObjectRef voiceSlot;
	public final Handler handler;
	public final Ref.BooleanRef activeFlag;
	public final AudioSwitchManager switchManager;
	public final Ref.ObjectRef musicSlot;
	public final Ref.ObjectRef eventSlot;
	public final Ref.ObjectRef eventOwnerSlot;
	public final MethodChannel eventSink;
	public final boolean restoreFocus;

	public AudioFocusListener(

			final Ref.ObjectRef voiceSlot,

			final Handler handler,

			final Ref.BooleanRef activeFlag,

			final AudioSwitchManager switchManager,

			final Ref.ObjectRef musicSlot,

			final Ref.ObjectRef eventSlot,

			final Ref.ObjectRef eventOwnerSlot,

			final MethodChannel eventSink,

			final boolean restoreFocus) {

		this.voiceSlot = voiceSlot;

		this.handler = handler;

		this.activeFlag = activeFlag;

		this.switchManager = switchManager;

		this.musicSlot = musicSlot;

		this.eventSlot = eventSlot;

		this.eventOwnerSlot = eventOwnerSlot;

		this.eventSink = eventSink;

		this.restoreFocus = restoreFocus;
	}

	@Override
	public final void onAudioFocusChange(final int focusChange) {

		// The owner is read when the callback fires, not when the task runs. The task checks that
		// the slot still holds it, so if voice is released in between, the event is dropped.
		final String owner = (String) voiceSlot.element;

		String focusEvent;

		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_LOSS:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				focusEvent = "lost";
				break;
			case AudioManager.AUDIOFOCUS_GAIN:
				focusEvent = "gained";
				break;
			// Codes outside the four listed, such as a transient gain, leave focusEvent null and
			// skip posting.
			default:
				focusEvent = null;
		}

		if (focusEvent != null) {

			// Posting moves slot checks and event sending off the callback's thread and onto the
			// handler's thread.
			handler
					.post(new FocusRestoreTask(
							activeFlag,
							switchManager,
							owner,
							voiceSlot,
							focusEvent,
							musicSlot,
							eventSlot,
							eventOwnerSlot,
							eventSink,
							restoreFocus));
		}
	}
}
