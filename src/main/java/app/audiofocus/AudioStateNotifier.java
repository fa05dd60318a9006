package app.audiofocus;

import android.media.AudioManager;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Ref;

/**
 * Teardown callback. It releases focus, reports the final state once and detaches from the
 * channel. It returns Unit because it is a Kotlin no-argument function.
 */
public final class AudioStateNotifier implements Function0<Object> {
	public final Ref.BooleanRef focusFlag;
	public final MethodChannel eventSink;
	public final boolean restoreFocus;
	public final AudioSwitchManager switchManager;
	public final AudioFocusListener focusListener;
	public final AudioManager.OnAudioFocusChangeListener previousListener;
	public final Ref.ObjectRef voiceSlot;
	public final Ref.ObjectRef musicSlot;
	public final AudioManager audioManager;
	public final Ref.ObjectRef ownerSlot;
	public final Ref.BooleanRef musicFlag;
	public final Ref.ObjectRef voiceSlot2;
	public final Ref.ObjectRef activeSlot;

	public AudioStateNotifier(Ref.BooleanRef focusFlag,

			final MethodChannel eventSink,

			final boolean restoreFocus,

			final AudioSwitchManager switchManager,

			final AudioFocusListener focusListener,

			final AudioManager.OnAudioFocusChangeListener previousListener,

			final Ref.ObjectRef voiceSlot,

			final Ref.ObjectRef musicSlot,

			final AudioManager audioManager,

			final Ref.ObjectRef ownerSlot,

			final Ref.BooleanRef musicFlag,

			final Ref.ObjectRef voiceSlot2,

			final Ref.ObjectRef activeSlot) {

		this.focusFlag = focusFlag;

		this.eventSink = eventSink;

		this.restoreFocus = restoreFocus;

		this.switchManager = switchManager;

		this.focusListener = focusListener;

		this.previousListener = previousListener;

		this.voiceSlot = voiceSlot;

		this.musicSlot = musicSlot;

		this.audioManager = audioManager;

		this.ownerSlot = ownerSlot;

		this.musicFlag = musicFlag;

		this.voiceSlot2 = voiceSlot2;

		this.activeSlot = activeSlot;
	}

	@Override
	public final Object invoke() {

		MainActivity.resetFocus(
				voiceSlot,
				musicSlot,
				audioManager,
				ownerSlot,
				musicFlag);

		// Cleared before buildState, which receives this flag, so the reported state already shows
		// focus as not held.
		focusFlag.element = false;

		// Report the final state, then detach the call handler from the channel.
		eventSink.invokeMethod(
				"changed",
				MainActivity.buildState(
						voiceSlot2,
						activeSlot,
						restoreFocus,
						focusFlag,
						switchManager),
				null);

		eventSink.setMethodCallHandler(null);

		// Hand focus callbacks back to the replaced listener while ours is still installed.
		if (restoreFocus
				&& AudioSwitchManager.instance == switchManager
				&& switchManager.audioFocusChangeListener == focusListener
				&& previousListener != null) {

			// Swapped back only while the manager is still the singleton and still holds our
			// listener, so a listener installed later by other code is never overwritten. A null
			// previous listener leaves ours in place.
			switchManager.audioFocusChangeListener = previousListener;
		}

		return Unit.INSTANCE;
	}
}
