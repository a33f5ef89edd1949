/*
 * Tests the audio recording calls: only one recording at a time, its file in internal storage, and
 * the microphone permission prompt. recorder reads RecordHelper's private recorder field by
 * reflection so its shadow can show the output path and state.
 */
package com.lanvofen.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;

import com.lanvofen.app.helper.FileHelper;
import com.lanvofen.app.helper.RecordHelper;
import com.lanvofen.app.host.AppHost;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaRecorder;

public class RecordTest extends AppTest {

    private static ShadowMediaRecorder recorder() throws Exception {
        Field field = RecordHelper.class.getDeclaredField("recorder");
        field.setAccessible(true);
        return shadowOf((MediaRecorder) field.get(RecordHelper.getInstance()));
    }

    @Test
    public void recordingRunsOnceAtATimeIntoTheAppsFiles() throws Exception {
        AppHost host = AppHost.launch();
        shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO);

        assertEquals("[true]", answer(host, "JsStartRecordAudio", "memo.m4a"));
        // The output goes to the internal file with the given name.
        assertEquals(FileHelper.getInstance().getInternalFile("memo.m4a").getPath(), recorder().getOutputPath());
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder().getState());
        // Starting while a recording runs fails with ERR_IN_PROGRESS and leaves the running one
        // alone.
        assertEquals("[false,\"ERR_IN_PROGRESS\"]", answer(host, "JsStartRecordAudio", "other.m4a"));

        assertEquals("[true]", answer(host, "JsStopRecordAudio"));
        // Stopping twice fails the second time because nothing is running.
        assertEquals("[false,\"ERR_RECORDING_NOT_RUNNING\"]", answer(host, "JsStopRecordAudio"));
    }

    @Test
    public void recordingAsksForTheMicrophone() {
        AppHost host = AppHost.launch();

        // Without a grant the call waits for the permission prompt; denying it answers
        // PERMISSION_DENIED.
        host.send(command("JsStartRecordAudio", "cb", "memo.m4a"));
        host.answerPermissionRequest(false);
        assertEquals("[false,\"PERMISSION_DENIED\"]", host.reply("cb").params.toString());

        host.send(command("JsStartRecordAudio", "cb", "memo.m4a"));
        host.answerPermissionRequest(true);
        assertEquals("[true]", host.reply("cb").params.toString());
    }
}
