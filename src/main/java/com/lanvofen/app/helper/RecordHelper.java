/*
 * Records microphone audio into a file in the app's private files directory, using one
 * MediaRecorder created by init. recordAudio first proves the microphone can be opened with a
 * short AudioRecord probe, then configures, prepares and starts the recorder. stopCurrentRecording
 * stops it, and init must run before recordAudio.
 */
package com.lanvofen.app.helper;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;

public class RecordHelper {

    private static RecordHelper instance;

    private Context context;
    private  MediaRecorder recorder;

    public static RecordHelper getInstance() {
        if (instance == null) {
            instance = new RecordHelper();
        }
        return instance;
    }

    private RecordHelper() {

    }

    public void init(Context _context) {
        context = _context;
        // One recorder is created here and reused; after stop it returns to its initial state, so
        // recordAudio can configure it again.
        recorder = new MediaRecorder();
    }

    public void recordAudio(String fileName) throws Exception {
        final String file = context.getFilesDir() + "/" + fileName;
        // The probe runs first, so a busy microphone throws before the recorder is touched.
        validateMicAvailability();
        // MediaRecorder needs the source, then the format, then the encoder and output settings,
        // then prepare; calling them out of order throws IllegalStateException.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        // API 10 and later get AAC in MPEG-4 at 44.1 kHz and 96 kbit/s; older versions get
        // narrowband AMR in 3GP.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD_MR1) {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setAudioSamplingRate(44100);
            recorder.setAudioEncodingBitRate(96000);

        } else {
            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        }
        recorder.setOutputFile(file);
        recorder.prepare();
        recorder.start();
    }


    public void stopCurrentRecording(){
        if(recorder != null){
            recorder.stop();
        }
    }

    // throws if the microphone cannot be opened or is held by another app
    private void validateMicAvailability() throws Exception {
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, 44100, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_DEFAULT, 44100);
        try {
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_STOPPED) {
                throw new Exception("Mic didn't successfully initialized");
            }
            recorder.startRecording();
            // If recording did not begin, the microphone is taken to be in use by something else.
            if (recorder.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
                recorder.stop();
                throw new Exception("Mic is in use and can't be accessed");
            }
            recorder.stop();
        } finally {
            // Released in finally, so the probe frees the microphone on every path, including the
            // throwing ones.
            recorder.release();
        }
    }

}
