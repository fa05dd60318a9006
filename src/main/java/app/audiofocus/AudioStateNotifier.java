/*
 * Tears down a focus session when invoked as a Kotlin Function0 and returns Unit. It drops any
 * music request, marks the session inactive and pushes a final "changed" state on the channel. It
 * then clears the channel's call handler and, if this session's AudioFocusListener is still
 * installed, restores the listener it replaced.
 */
package app.audiofocus;

import android.media.AudioManager;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

public final class AudioStateNotifier implements Function0<Object> {
	public final Ref.BooleanRef activeFlag;
	public final MethodChannel eventSink;
	public final boolean restoreFocus;
	public final AudioSwitchManager switchManager;
	/**
	 * The listener this session installed, compared by identity to tell whether it is still in
	 * place.
	 */
	public final AudioFocusListener focusListener;
	/**
	 * The listener that was installed before this session. When it is null, nothing is restored.
	 */
	public final AudioManager.OnAudioFocusChangeListener previousListener;
	public final Ref.ObjectRef musicSlot;
	public final Ref.ObjectRef requestSlot;
	public final AudioManager audioManager;
	public final Ref.ObjectRef listenerSlot;
	public final Ref.BooleanRef focusFlag;
	public final Ref.ObjectRef eventSlot;
	public final Ref.ObjectRef eventOwnerSlot;

	public AudioStateNotifier(Ref.BooleanRef activeFlag,

			final MethodChannel eventSink,

			final boolean restoreFocus,

			final AudioSwitchManager switchManager,

			final AudioFocusListener focusListener,

			final AudioManager.OnAudioFocusChangeListener previousListener,

			final Ref.ObjectRef musicSlot,

			final Ref.ObjectRef requestSlot,

			final AudioManager audioManager,

			final Ref.ObjectRef listenerSlot,

			final Ref.BooleanRef focusFlag,

			final Ref.ObjectRef eventSlot,

			final Ref.ObjectRef eventOwnerSlot) {

		this.activeFlag = activeFlag;

		this.eventSink = eventSink;

		this.restoreFocus = restoreFocus;

		this.switchManager = switchManager;

		this.focusListener = focusListener;

		this.previousListener = previousListener;

		this.musicSlot = musicSlot;

		this.requestSlot = requestSlot;

		this.audioManager = audioManager;

		this.listenerSlot = listenerSlot;

		this.focusFlag = focusFlag;

		this.eventSlot = eventSlot;

		this.eventOwnerSlot = eventOwnerSlot;
	}

	@Override
	public final Object invoke() {

		// The boolean result is ignored, so teardown carries on even if dropping the music request
		// fails.
		MainActivity.resetFocus(
				musicSlot,
				requestSlot,
				audioManager,
				listenerSlot,
				focusFlag);

		// Cleared before buildState, which receives this flag, so the reported state already shows
		// that focus can no longer be requested.
		activeFlag.element = false;

		// Report the final state, then detach the call handler from the channel.
		eventSink.invokeMethod(
				"changed",
				MainActivity.buildState(
						eventSlot,
						eventOwnerSlot,
						restoreFocus,
						activeFlag,
						switchManager),
				null);

		// After this, method calls arriving on the channel find no handler.
		eventSink.setMethodCallHandler(null);

		// Hand focus callbacks back to the replaced listener while ours is still installed.
		if (restoreFocus
				&& AudioSwitchManager.instance == switchManager
				&& switchManager.audioFocusChangeListener == focusListener
				&& previousListener != null) {

			switchManager.audioFocusChangeListener = previousListener;
		}

		return Unit.INSTANCE;
	}
}
