/*
 * Starts MainActivity under Robolectric as the host does, then plays the Dart side from the
 * channel's peer end, recording every "changed" map it receives. System focus changes go through
 * the ShadowAudioManager's last recorded request, and call focus changes go through the
 * AudioSwitchManager's listener. Work posted to the main thread runs only when the tests idle its
 * looper. AudioSwitchManager.instance is static, so it is cleared after each test to keep one
 * test's manager out of the next.
 */
package app.audiofocus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/** Each job through MainActivity as the host starts it, played from the Dart side of the channel. */
@RunWith(RobolectricTestRunner.class)
public class AudioFocusJobsTest {
    /**
     * Owners have the form kind:UUID, in lowercase with a third group that begins with 4; the
     * malformed-owner test breaks each part of this form.
     */
    static final String MUSIC = "music:0b7e9c1a-3f2d-4e8a-9c4b-1d2e3f4a5b6c";
    static final String MUSIC_2 = "music:5a6b7c8d-9e0f-4a1b-8c2d-3e4f5a6b7c8d";
    static final String VOICE = "voice:1c2d3e4f-5a6b-4c7d-8e9f-0a1b2c3d4e5f";
    static final String VOICE_2 = "voice:9f8e7d6c-5b4a-4392-a1b0-c9d8e7f6a5b4";
    /**
     * No real answer equals this marker; it is stored when the handler reports notImplemented.
     */
    static final Object NOT_IMPLEMENTED = "notImplemented";

    /**
     * Every map the Dart side receives, in order; assertLast reads the newest one.
     */
    final List<Map<?, ?>> changed = new ArrayList<>();
    /**
     * Does nothing; tests compare it by identity to learn whether the teardown handed it back to
     * the manager.
     */
    final AudioManager.OnAudioFocusChangeListener callListener = focusChange -> { };
    ActivityController<MainActivity> host;
    MethodChannel dart;
    ShadowAudioManager audio;

    @After
    public void clearManager() {
        AudioSwitchManager.instance = null;
    }

    void start() {
        host = Robolectric.buildActivity(MainActivity.class).setup();
        // The peer end plays Dart: its handler receives what MainActivity's channel sends, and
        // calls made on it reach MainActivity's handler.
        dart = new MethodChannel(host.get().getFlutterEngine().getDartExecutor().peer, MainActivity.CHANNEL);
        // Every incoming call is taken as a state map, whatever its method name.
        dart.setMethodCallHandler((call, result) -> changed.add((Map<?, ?>) call.arguments));
        audio = shadowOf((AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE));
    }

    AudioSwitchManager startInCall() {
        // Created before start() so the activity finds it as instance and takes its listener over;
        // a manager created after start is never taken over.
        AudioSwitchManager manager = new AudioSwitchManager();
        manager.audioFocusChangeListener = callListener;
        start();
        return manager;
    }

    Object call(String method, String owner) {
        // The stub messenger runs the handler inside invokeMethod, so answer[0] is already set
        // when it is read.
        Object[] answer = new Object[1];
        // A null owner sends no arguments at all rather than a map holding null.
        dart.invokeMethod(method, owner == null ? null : Collections.singletonMap("owner", owner),
                new MethodChannel.Result() {
                    public void success(Object result) {
                        answer[0] = result;
                    }

                    public void notImplemented() {
                        answer[0] = NOT_IMPLEMENTED;
                    }
                });
        return answer[0];
    }

    void systemChange(int focusChange) {
        // A request must already have been made, since getLastAudioFocusRequest is null otherwise;
        // the looper is then idled so posted work runs before the test checks.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(focusChange);
        shadowOf(Looper.getMainLooper()).idle();
    }

    void assertLast(String event, String owner) {
        // Throws when nothing has been sent yet.
        Map<?, ?> last = changed.get(changed.size() - 1);
        assertEquals(event, last.get("event"));
        assertEquals(owner, last.get("owner"));
    }

    @Test
    public void startOpensChannelAndTakesOverCallFocus() {
        AudioSwitchManager manager = startInCall();
        assertTrue(manager.audioFocusChangeListener instanceof AudioFocusListener);
        assertNotNull(call("getState", null));
    }

    @Test
    public void acquireMusicRequestsFocusAndReportsGained() {
        start();
        assertEquals(true, call("acquireMusic", MUSIC));
        // A recorded AudioFocusRequest shows the path for O and later was taken, with GAIN as its
        // duration hint.
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, audio.getLastAudioFocusRequest().durationHint);
        assertNotNull(audio.getLastAudioFocusRequest().audioFocusRequest);
        assertLast("gained", MUSIC);
    }

    @Test
    public void acquireVoiceReleasesMusicAndTellsItsOwner() {
        start();
        call("acquireMusic", MUSIC);
        assertEquals(true, call("acquireVoice", VOICE));
        // The abandoned request is the music request itself, compared by identity; it is still the
        // last request, which shows acquiring voice made no new system request.
        assertSame(audio.getLastAudioFocusRequest().audioFocusRequest, audio.getLastAbandonedAudioFocusRequest());
        assertLast("musicYield", MUSIC);
    }

    @Test
    public void releaseHasThreeOutcomes() {
        start();
        // Nothing is held yet, so the release succeeds.
        assertEquals(true, call("release", MUSIC));
        call("acquireMusic", MUSIC);
        // An owner cannot release focus that another owner holds.
        assertEquals(false, call("release", MUSIC_2));
        // A refused abandon changes nothing: the owner still holds focus.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(false, call("release", MUSIC));
        // MUSIC still holds focus after the refused abandon, so acquiring again answers true.
        assertEquals(true, call("acquireMusic", MUSIC));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        assertEquals(true, call("release", MUSIC));
        // With nothing held, any well-formed owner's release succeeds, as at the start.
        assertEquals(true, call("release", MUSIC_2));
        call("acquireVoice", VOICE);
        assertEquals(true, call("release", VOICE));
        // Releasing voice sends the reset state: event "unknown" and no owner, the same values the
        // holders start with.
        assertLast("unknown", null);
    }

    @Test
    public void getStateAnswersAndUnknownMethodsAreNotImplemented() {
        start();
        call("acquireMusic", MUSIC);
        Map<?, ?> state = (Map<?, ?>) call("getState", null);
        assertEquals("gained", state.get("event"));
        assertEquals(MUSIC, state.get("owner"));
        assertEquals(true, state.get("canRequestFocus"));
        // An unknown method name and a null name both fall through to notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("seek", MUSIC));
        assertEquals(NOT_IMPLEMENTED, call(null, null));
    }

    @Test
    public void systemFocusChangesReachTheMusicOwner() {
        start();
        call("acquireMusic", MUSIC);
        // A transient loss is reported as plain "lost"; after the regain MUSIC still holds focus,
        // so acquiring again answers true.
        systemChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertLast("lost", MUSIC);
        systemChange(AudioManager.AUDIOFOCUS_GAIN);
        assertLast("gained", MUSIC);
        assertEquals(true, call("acquireMusic", MUSIC));
    }

    @Test
    public void callFocusChangesReachTheVoiceOwnerWhileStillCurrent() {
        AudioSwitchManager manager = startInCall();
        call("acquireVoice", VOICE);
        manager.audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("lost", VOICE);

        // The owner changes before the task runs.
        manager.audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // The release runs before the queued gain task; when that task runs, VOICE is no longer
        // the owner, so it sends nothing and the release's reset state stays last.
        call("release", VOICE);
        shadowOf(Looper.getMainLooper()).idle();
        assertLast("unknown", null);

        // The manager is replaced.
        call("acquireVoice", VOICE_2);
        int sent = changed.size();
        AudioManager.OnAudioFocusChangeListener ours = manager.audioFocusChangeListener;
        // The constructor makes the new manager the instance, so canRequestFocus turns false: our
        // listener's change is dropped and VOICE_2's repeat acquire is refused.
        new AudioSwitchManager();
        ours.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, changed.size());
        assertEquals(false, call("acquireVoice", VOICE_2));
    }

    @Test
    public void teardownReleasesReportsOnceDetachesAndHandsBackTheListener() {
        AudioSwitchManager manager = startInCall();
        call("acquireMusic", MUSIC);
        AudioManager.OnAudioFocusChangeListener ours = manager.audioFocusChangeListener;
        int sent = changed.size();
        host.destroy();
        assertNotNull(audio.getLastAbandonedAudioFocusRequest());
        assertEquals(sent + 1, changed.size());
        // The teardown's single state, sent after activeFlag went false.
        assertEquals(false, changed.get(sent).get("canRequestFocus"));
        // The teardown removed the channel handler, so the stub messenger answers notImplemented.
        assertEquals(NOT_IMPLEMENTED, call("getState", null));
        assertSame(callListener, manager.audioFocusChangeListener);

        // Changes after teardown send nothing.
        ours.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        systemChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(sent + 1, changed.size());
    }

    @Test
    public void teardownLeavesAListenerInstalledLaterInPlace() {
        AudioSwitchManager manager = startInCall();
        AudioManager.OnAudioFocusChangeListener later = focusChange -> { };
        // Our listener is no longer the installed one, so the teardown must leave this one in
        // place.
        manager.audioFocusChangeListener = later;
        host.destroy();
        assertSame(later, manager.audioFocusChangeListener);
    }

    @Test
    public void everyBranchRefusesAMissingOrMalformedOwner() {
        start();
        // Each entry breaks one rule: no owner, uppercase hex, an unknown kind, a 5 where the
        // third group must begin with 4, and 60 extra characters.
        String[] owners = {
                null,
                "music:0B7E9C1A-3F2D-4E8A-9C4B-1D2E3F4A5B6C",
                "audio:0b7e9c1a-3f2d-4e8a-9c4b-1d2e3f4a5b6c",
                "music:0b7e9c1a-3f2d-5e8a-9c4b-1d2e3f4a5b6c",
                MUSIC + "x".repeat(60)};
        for (String owner : owners) {
            assertEquals(false, call("acquireMusic", owner));
            // Only the prefix is swapped, so each voice owner keeps the same flaw; the "audio:"
            // entry has no "music:" to swap and stays as it is.
            assertEquals(false, call("acquireVoice", owner == null ? null : owner.replace("music:", "voice:")));
            assertEquals(false, call("release", owner));
        }
        // Every refusal came before any system request, since none was ever recorded.
        assertNull(audio.getLastAudioFocusRequest());
    }

    @Test
    public void acquireMusicRules() {
        start();
        // A delayed grant counts as refused and clears the holders, so a retry starts clean.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_DELAYED);
        assertEquals(false, call("acquireMusic", MUSIC));
        assertEquals(true, call("release", MUSIC));
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);

        // A repeated call by the holder makes no new request.
        assertEquals(true, call("acquireMusic", MUSIC));
        ShadowAudioManager.AudioFocusRequest first = audio.getLastAudioFocusRequest();
        assertEquals(true, call("acquireMusic", MUSIC));
        // Identity shows that the repeat call made no second request to the AudioManager.
        assertSame(first, audio.getLastAudioFocusRequest());

        // Refused while a voice owner is set.
        call("acquireVoice", VOICE);
        assertEquals(false, call("acquireMusic", MUSIC_2));
    }

    @Test
    public void acquireVoiceIsRefusedWhileAnotherVoiceOwnerHoldsIt() {
        start();
        call("acquireVoice", VOICE);
        // Only a different owner is refused; the current voice owner may acquire again.
        assertEquals(false, call("acquireVoice", VOICE_2));
        assertEquals(true, call("acquireVoice", VOICE));
    }

    @Test
    public void changesForAReplacedMusicOwnerAreDropped() {
        start();
        call("acquireMusic", MUSIC);
        // The listener of the first request, kept after its owner releases.
        AudioManager.OnAudioFocusChangeListener replaced = audio.getLastAudioFocusRequest().listener;
        call("release", MUSIC);
        call("acquireMusic", MUSIC_2);
        int sent = changed.size();
        // A change on a replaced request's listener sends nothing and leaves the event at
        // MUSIC_2's "gained".
        replaced.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(sent, changed.size());
        assertEquals("gained", ((Map<?, ?>) call("getState", null)).get("event"));
    }
}
