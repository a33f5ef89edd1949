/*
 * Checks the audio commands. Playback answers and progress replies go to the callback "onPlay";
 * the controls answer per player; durations come from JsGetAudioInfo. It also checks the music
 * service's foreground notification and the media-library query behind the storage permission.
 * AppHost.media registers a source with its length in milliseconds, and AppHost.noMedia registers
 * one that cannot be played. local turns an internal file name into the file URI that those
 * registrations must match.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.Uri;

import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.host.AppHost;
import com.lanvofen.app.host.HostMediaStore;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowService;

public class AudioTest extends AppTest {

    private static final String TRACK_URL = "https://cdn.webapp.example/track.mp3";

    private static String local(String fileName) {
        return Uri.fromFile(FileHelper.getInstance().getInternalFile(fileName)).toString();
    }

    private static String play(AppHost host, String player, String id, String type) {
        // Sends player id, source id, false, source type and 0, and returns the first answer.
        host.send(command("JsPlayAudio", "onPlay", player, id, false, type, 0));
        return host.reply("onPlay").params.toString();
    }

    @Test
    public void playedAudioReportsProgressEachSecondThenFinishes() throws Exception {
        AppHost host = AppHost.launch();
        AppHost.media(local("intro.mp3"), 3000);

        assertEquals("[\"p1\",true]", play(host, "p1", "intro.mp3", "LOCAL_STORAGE"));
        // One second into a 3000 ms track gives PLAYING with the fraction 1000/3000, about 0.33.
        host.advance(1000);
        AppHost.Reply progress = host.reply("onPlay");
        assertEquals("PLAYING", progress.params.getString(1));
        assertEquals(1.0 / 3, progress.params.getDouble(2), 0.01);

        // 3500 ms have now passed against 3000 ms of audio, so the next reply is FINISHED.
        host.advance(2500);
        assertEquals("[\"p1\",\"FINISHED\"]", host.reply("onPlay").params.toString());
    }

    @Test
    public void playAnswersForUrlsAndMediaLibraryAndRefusesABusyPlayer() {
        AppHost host = AppHost.launch();
        AppHost.media(TRACK_URL, 60_000);
        AppHost.media("content://media/external/audio/media/42", 60_000);

        assertEquals("[\"p1\",true]", play(host, "p1", TRACK_URL, "URL"));
        // For MEDIA_LIBRARY the id 42 plays the source registered under the media content URI
        // ending in 42.
        assertEquals("[\"p2\",true]", play(host, "p2", "42", "MEDIA_LIBRARY"));
        // A player id that is still playing is refused.
        assertEquals("[\"p1\",false]", play(host, "p1", TRACK_URL, "URL"));
    }

    @Test
    public void aPlayerThatFailedCanPlayAgain() {
        AppHost host = AppHost.launch();
        AppHost.noMedia(local("later.mp3"));
        // The failed play answers false, and the same player id is then free for the next play.
        assertEquals("[\"p1\",false]", play(host, "p1", "later.mp3", "LOCAL_STORAGE"));

        AppHost.media(TRACK_URL, 60_000);
        assertEquals("[\"p1\",true]", play(host, "p1", TRACK_URL, "URL"));
    }

    @Test
    public void controlsAnswerTrueForAPlayingPlayerAndFalseForAnUnknownOne() {
        AppHost host = AppHost.launch();
        AppHost.media(TRACK_URL, 60_000);
        play(host, "p1", TRACK_URL, "URL");

        assertEquals("[\"p1\",true]", answer(host, "JsPauseAudio", "p1"));
        assertEquals("[\"p1\",true]", answer(host, "JsResumeAudio", "p1"));
        assertEquals("[\"p1\",true]", answer(host, "JsSetAudioVolume", "p1", "", 0.5));
        for (String method : new String[] {"JsPauseAudio", "JsResumeAudio", "JsStopAudio"}) {
            assertEquals(method, "[\"nope\",false]", answer(host, method, "nope"));
        }
        assertEquals("[\"nope\",false]", answer(host, "JsSetAudioVolume", "nope", "", 0.5));

        assertEquals("[\"p1\",true]", answer(host, "JsStopAudio", "p1"));
        // Stopping removes the player, so a second stop answers false.
        assertEquals("[\"p1\",false]", answer(host, "JsStopAudio", "p1"));
    }

    @Test
    public void audioInfoAnswersEachDurationOrMinusOne() {
        AppHost host = AppHost.launch();
        AppHost.media(local("intro.mp3"), 3000);
        AppHost.noMedia(local("missing.mp3"));

        // Each entry is [id, file, type]. A missing file and the unknown type OTHER both answer
        // -1.
        host.send(command("JsGetAudioInfo", "cb", new Object[] {"a", "intro.mp3", "LOCAL_STORAGE"},
                new Object[] {"b", "missing.mp3", "LOCAL_STORAGE"}, new Object[] {"c", "x", "OTHER"}));

        assertEquals("[[\"a\",3000],[\"b\",-1],[\"c\",-1]]", host.reply("cb").params.toString());
    }

    @Test
    public void musicServiceNotifiesWhileTheAppIsInTheBackgroundAndAudioPlays() {
        AppHost host = AppHost.launch();
        ShadowService service = shadowOf(host.musicService.get());
        AppHost.media(TRACK_URL, 60_000);

        // Going to the background with no audio playing shows no foreground notification.
        host.controller.pause();
        assertNull(service.getLastForegroundNotification());
        host.controller.resume();

        play(host, "p1", TRACK_URL, "URL");
        host.controller.pause();
        // With audio playing, the background shows a notification and keeps the service in the
        // foreground until the app resumes.
        assertNotNull(service.getLastForegroundNotification());
        assertFalse(service.isForegroundStopped());

        host.controller.resume();
        assertTrue(service.isForegroundStopped());
    }

    @Test
    public void mediaLibrarySongsAfterStoragePermission() {
        HostMediaStore.install()
                .add(42, "Night", "Luna", "Moon Song", "/sdcard/Music/moon.mp3")
                .add(43, "<unknown>", "<unknown>", "Untitled", "/sdcard/Music/untitled.mp3")
                .add(44, "<unknown>", "Sol", "No Path", null);
        AppHost host = AppHost.launch();

        host.send(command("JsQueryMediaLibrarySongs", "cb"));
        // The query first asks for READ_MEDIA_AUDIO and nothing else.
        assertEquals(Arrays.asList(Manifest.permission.READ_MEDIA_AUDIO),
                Arrays.asList(shadowOf(host.activity).getLastRequestedPermission().requestedPermissions));
        host.answerPermissionRequest(false);
        // A refused permission answers false with PERMISSION_DENIED.
        assertEquals("[false,\"PERMISSION_DENIED\"]", host.reply("cb").params.toString());

        host.send(command("JsQueryMediaLibrarySongs", "cb"));
        host.answerPermissionRequest(true);
        // In the expected list, "<unknown>" becomes an empty string for song 43 but is kept for
        // song 44, whose path is null.
        String songs = "[true,[[\"42\",\"Night\",\"Luna\",\"Moon Song\"],[\"43\",\"\",\"\",\"Untitled\"],"
                + "[\"44\",\"<unknown>\",\"Sol\",\"No Path\"]]]";
        assertEquals(songs, host.reply("cb").params.toString());
        // A second query answers the same list without a new request.
        assertEquals(songs, answer(host, "JsQueryMediaLibrarySongs"));
    }
}
