/*
 * Plays a text script against MainActivity and prints each line and what it caused, so focus
 * sequences can be tried by hand. Blank lines and lines starting with # are skipped. "system N"
 * delivers focus change N to the last system request's listener. "call N" delivers it to whatever
 * listener the WebRTC manager holds. Any other line is a method name, with an optional owner, sent
 * from the Dart side. The main looper is idled after each line, so posted work prints under that
 * line, and after the script the activity is destroyed and one more change shows which listener
 * the manager kept.
 */
package app.audiofocus;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;

import com.cloudwebrtc.webrtc.audio.AudioSwitchManager;
import com.echobay.echobay_client.MainActivity;

import io.flutter.plugin.common.MethodChannel;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

/**
 * The README's start: runs MainActivity in its host and plays the OS, the WebRTC plugin and the
 * Dart side from the script that -Dsession names.
 */
@RunWith(RobolectricTestRunner.class)
public class FocusSession {

    @Test
    public void run() throws Exception {
        // Made before the activity configures its engine, as the WebRTC plugin does.
        AudioSwitchManager manager = new AudioSwitchManager();
        manager.audioFocusChangeListener =
                focusChange -> System.out.println("  webrtc's own listener <- " + focusChange);

        ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
        MethodChannel dart =
                new MethodChannel(host.get().getFlutterEngine().getDartExecutor().peer, MainActivity.CHANNEL);
        dart.setMethodCallHandler((call, result) -> System.out.println("  dart <- " + call.method + " " + call.arguments));
        ShadowAudioManager audio = shadowOf((AudioManager) host.get().getSystemService(Context.AUDIO_SERVICE));
        MethodChannel.Result printAnswer = new MethodChannel.Result() {
            public void success(Object result) {
                System.out.println("  answer " + result);
            }

            public void notImplemented() {
                System.out.println("  answer notImplemented");
            }
        };

        // The path comes from the session system property; without -Dsession, Paths.get receives
        // null and the run fails.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("session")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // Split on runs of whitespace; words[1] is the focus change code or the owner, and any
            // further words are ignored.
            String[] words = line.split("\\s+");
            if (words[0].equals("system")) {
                // Only "system" needs this guard; "call" relies on the manager this test always
                // creates first.
                if (audio.getLastAudioFocusRequest() == null) {
                    System.out.println("  no system focus request yet");
                } else {
                    audio.getLastAudioFocusRequest().listener.onAudioFocusChange(Integer.parseInt(words[1]));
                }
            } else if (words[0].equals("call")) {
                AudioSwitchManager.instance.audioFocusChangeListener.onAudioFocusChange(Integer.parseInt(words[1]));
            } else {
                dart.invokeMethod(words[0],
                        words.length > 1 ? Collections.singletonMap("owner", words[1]) : null, printAnswer);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("> (end of script: the activity is destroyed)");
        host.destroy();
        System.out.println("> call 1 (after teardown, to whichever listener the manager now holds)");
        // Shows whether the teardown handed back the printing listener made at the start.
        manager.audioFocusChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    }
}
