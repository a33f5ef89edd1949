/*
 * Wraps one MediaPlayer for one audio Uri and reports what happens to it over EventBus as
 * MessageEvents tagged with callbackId. The constructor creates and resets the player. play() sets
 * the source, prepares synchronously, seeks to a fractional start and starts playback, and then a
 * Handler runs a self-reposting Runnable each second that sends progress. pause, resumePlaying and
 * stop drive the player and the timer together. stop releases the player, so later calls only log.
 * The completion and error callbacks stop the timer and post finished or error events.
 */
package com.lanvofen.app.model;

import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.PowerManager;
import android.util.Log;

import com.lanvofen.app.helper.ActivityHelper;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;

public class HypnoAudioPlayer implements MediaPlayer.OnErrorListener, MediaPlayer.OnCompletionListener {

    private MediaPlayer mediaPlayer;
    /**
     * Delay in milliseconds between progress updates.
     */
    private final int UPDATE_TIMER =  1_000;
    private Uri audioUri;
    private boolean loop;
    /**
     * A fraction of the track, not a time, because play multiplies it by the duration.
     */
    private double startPosition;
    private String callbackId;

    private Handler feedbackTimer;
    private Runnable updateRunnable;

    public HypnoAudioPlayer(Uri audioUri, boolean loop, double startPosition, String callbackId){
        this.audioUri = audioUri;
        this.loop = loop;
        this.startPosition = startPosition;
        this.callbackId = callbackId;

        // A Handler made without a Looper binds to the calling thread's Looper, so the constructor
        // must run on a thread that has one, and the progress ticks then run on that thread.
        feedbackTimer = new Handler();
        updateRunnable = getUpdateRunnable();

        initPlayer();
    }

    public boolean isDownloadDummy(){
        return audioUri.getPath().contains("dummy_download.mp3");
    }

    private  void initPlayer(){
        mediaPlayer = new MediaPlayer();
        // Holds a partial wake lock during playback so the CPU keeps running with the screen off.
        // This line needs an Activity from ActivityHelper when the object is built.
        mediaPlayer.setWakeMode(ActivityHelper.getInstance().getActivity().getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Reset leaves the player idle, which is the state in which setDataSource is allowed.
        mediaPlayer.reset();
    }

    public void play() {
        try {
            // The Uri is first tried as a path or URL string. On IOException, the Context-and-Uri
            // overload is tried instead, with music attributes set.
            mediaPlayer.setDataSource(audioUri.toString());
        } catch (IOException e) {
            AudioAttributes audioAttributes = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build();
            mediaPlayer.setAudioAttributes(audioAttributes);
            try {
                mediaPlayer.setDataSource(ActivityHelper.getInstance().getActivity().getApplicationContext(), audioUri);

            } catch (IOException ex) {
                ex.printStackTrace();
                // When both source calls fail, only playAudioFailed is posted and the timer never
                // starts.
                EventBus.getDefault().post(new MessageEvent(EventType.playAudioFailed, callbackId));
                return;
            }
        }

        try {

            // prepare blocks the calling thread until the source is ready.
            mediaPlayer.prepare();

            mediaPlayer.setLooping(loop);
            // Example: a startPosition of 0.25 on a 200000 ms track seeks to 50000 ms, and the int
            // cast truncates any remainder.
            int seekPosition = (int)(startPosition*mediaPlayer.getDuration());
            mediaPlayer.seekTo(seekPosition);
            mediaPlayer.start();

            // The first progress event arrives one UPDATE_TIMER after start, not at once.
            startUpdateTimer();

            EventBus.getDefault().post(new MessageEvent(EventType.playAudioSuccess, callbackId));
        } catch (IOException e) {
            e.printStackTrace();
            EventBus.getDefault().post(new MessageEvent(EventType.playAudioFailed, callbackId));
        }
    }

    public boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    private void startUpdateTimer(){
        // A running chain is dropped first, so there is only ever one self-reposting chain.
        stopUpdateTimer();
        feedbackTimer.postDelayed(updateRunnable, UPDATE_TIMER);
    }

    private void update(){
        if(mediaPlayer != null){
            float duration = mediaPlayer.getDuration();

            if(duration > 0){
                // Current position over duration gives a fraction from 0 to 1, for example 30000 /
                // 120000 = 0.25. The float duration keeps the division from truncating to zero.
                float playbackTime = mediaPlayer.getCurrentPosition()/duration;

                final PlaybackProgress playbackProgress = new PlaybackProgress(callbackId, playbackTime);

                EventBus.getDefault().post(new MessageEvent(EventType.audioPlaybackProgress, playbackProgress));
            } else {
                Log.d(EventBus.TAG, "duration was 0");
            }
        } else {
            stopUpdateTimer();
        }
    }

    private void stopUpdateTimer(){
        feedbackTimer.removeCallbacks(updateRunnable);
    }

    public void pause(){
        // The timer stops before the player pauses, so no progress is sent for a paused track.
        stopUpdateTimer();
        if(mediaPlayer != null){
            mediaPlayer.pause();
        } else {
            Log.d(EventBus.TAG, "pause(): Player was null. Check your code!");
        }
    }

    public void resumePlaying(){
        if(mediaPlayer != null){
            mediaPlayer.start();
            // Restarting the timer makes the ticks resume one interval after playback resumes.
            startUpdateTimer();
        } else {
            Log.d(EventBus.TAG, "resumePlaying(): Player was null. Check your code!");
        }
    }

    public void stop(){
        if(mediaPlayer != null){
            stopUpdateTimer();
            mediaPlayer.stop();
            // After release the field is set to null, and from then on pause, resumePlaying, stop
            // and setVolume only log.
            mediaPlayer.release();
            mediaPlayer = null;
        } else {
            Log.d(EventBus.TAG, "stop(): Player was null. Check your code!");
        }
    }

    public void setVolume(float volume){
        if(mediaPlayer != null){
            // The same level goes to the left and right channels, and MediaPlayer takes levels
            // from 0.0 to 1.0.
            mediaPlayer.setVolume(volume, volume);
        } else {
            Log.d(EventBus.TAG, "setVolume(): Player was null. Check your code!");
        }
    }

    private Runnable getUpdateRunnable(){
        return new Runnable() {
            @Override
            public void run() {
                update();
                // The Runnable reposts itself after each update, so it repeats until
                // removeCallbacks removes it.
                feedbackTimer.postDelayed(this, UPDATE_TIMER);
            }
        };
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        stopUpdateTimer();
        EventBus.getDefault().post(new MessageEvent(EventType.audioPlaybackFinished, callbackId));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stopUpdateTimer();
        EventBus.getDefault().post(new MessageEvent(EventType.audioPlaybackError, callbackId));
        // Returning false makes MediaPlayer call onCompletion as well, so an error is followed by
        // audioPlaybackFinished.
        return false;
    }
}
