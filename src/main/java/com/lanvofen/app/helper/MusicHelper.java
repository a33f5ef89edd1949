/*
 * Singleton that starts and binds MusicService for an activity, then forwards playback calls to
 * the service once the binding delivers it. musicService stays null until onServiceConnected runs,
 * so playMusic and stopAudio only log before then. startMusicService records the activity that
 * unbind later uses. onResume and onPause switch the service's inBackground flag and its
 * notification with the activity lifecycle. A map handed to setMusicServiceData is held here until
 * it is read or cleared, and the two getAudioDuration methods measure a file with a throwaway
 * MediaPlayer.
 */
package com.lanvofen.app.helper;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

import com.lanvofen.app.model.HypnoAudioPlayer;
import com.lanvofen.app.model.MediaStoreSong;
import com.lanvofen.app.service.MusicService;

import java.io.IOException;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class MusicHelper {

    private static MusicHelper instance;

    /**
     * Activity given to startMusicService; unbind unbinds through it and then sets it to null, so
     * a second unbind does nothing.
     */
    private Activity activity;

    private Intent playIntent;

    /**
     * Set only in onServiceConnected and null until the bind completes; every forwarding method
     * checks it except getMediaPlayers.
     */
    private MusicService musicService;

    /**
     * Map stored by setMusicServiceData; null means nothing is stored, which hasMusicServiceData
     * tests and clearMusicServiceData restores.
     */
    private Map<String, HypnoAudioPlayer> _mediaPlayers;

    //connect to the service
    private ServiceConnection musicConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast assumes the bound service is MusicService, whose binder hands back the
            // running service instance.
            MusicService.MusicBinder binder = (MusicService.MusicBinder) service;
            //get service
            musicService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only logs; musicService keeps its last value after a disconnect.
            Log.e("HYPNOBOX", "Music Service disconnected");
        }
    };

    public static MusicHelper getInstance() {
        if (instance == null) {
            instance = new MusicHelper();
        }
        return instance;
    }

    private MusicHelper() {
    }

    public void setMusicServiceData(Map<String, HypnoAudioPlayer> audioPlayers) {
        _mediaPlayers = audioPlayers;
    }

    public boolean hasMusicServiceData() {
        return _mediaPlayers != null;
    }

    public Map<String, HypnoAudioPlayer> getMusicServiceData() {
        return this._mediaPlayers;
    }

    public void clearMusicServiceData() {
        this._mediaPlayers = null;
    }

    public void startMusicService(Activity _activity) {
        this.activity = _activity;

        // When the service is already bound, nothing is started or bound again; only the activity
        // field is replaced.
        if (musicService == null) {
            //start and bind the service
            playIntent = new Intent(activity, MusicService.class);
            // Starting as well as binding lets the service outlive the binding, since a started
            // service runs until it is stopped.
            activity.startService(playIntent);
            activity.bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        } else {
            Log.d(EventBus.TAG, "Music service already running, stopping notification");
        }
    }

    public void onResume(Activity _activity) {
        // Binds again on every resume with the given activity, but the activity field is not
        // updated here, so unbind still uses the one from startMusicService.
        playIntent = new Intent(_activity, MusicService.class);
        _activity.bindService(playIntent, musicConnection, Context.BIND_AUTO_CREATE);
        if (musicService != null) {
            // Back in the foreground: clear the flag and let the service drop its notification.
            musicService.inBackground = false;
            musicService.removeNotificationIfNecessary();
        }
    }

    public void onPause() {
        if (musicService != null) {
            // Marked as in the background so the service may show its notification.
            musicService.inBackground = true;
            musicService.showNotificationIfNecessary();
        }
    }

    public void unbind() {
        if (this.activity != null) {
            activity.unbindService(musicConnection);
            if (musicService != null) {
                musicService.inBackground = false;
                musicService.removeNotificationIfNecessary();
            }
            this.activity = null;
        }
    }

    public Map<String, HypnoAudioPlayer>  getMediaPlayers() {
        // No null check here, so this needs the service already connected.
        return musicService.getMediaPlayers();
    }

    public void playMusic(Uri _fileuri, boolean _isLoop, double _startPosition, String _uniqueID, float _volume) {
        if (musicService != null) {
            musicService.playSong(_fileuri, _isLoop, _startPosition, _uniqueID, _volume);
        } else {
            Log.d(EventBus.TAG, "music service is null, service not initialized");
        }
    }

    public boolean stopAudio(String _uniqueID) {
        if (musicService != null) {
            return musicService.stopAudio(_uniqueID);
        } else {
            Log.d(EventBus.TAG, "music service is null, service not initialized");
        }

        return false;
    }

    // stop all players and clear it
    public void stopAndClearMusicPlayers() {
        if (musicService != null) {
            // Each player is stopped before the map is cleared, so none is dropped from the map
            // while still playing.
            for (Map.Entry<String, HypnoAudioPlayer> mediaPlayerEntry : musicService.getMediaPlayers().entrySet()) {
                mediaPlayerEntry.getValue().stop();
            }
            musicService.removeNotificationIfNecessary();
            musicService.getMediaPlayers().clear();
        }
    }

    public int getAudioDuration(Uri _uri, Context context) {
        // Player used only to read the duration; it is released before returning, both on success
        // and after an IOException.
        MediaPlayer mp = new MediaPlayer();
        // -1 is returned when every attempt fails.
        int duration = -1;
        try {
            // First try passes the URI as a plain string; if that throws, the Context-based
            // overload below resolves the URI through the content resolver.
            mp.setDataSource(_uri.toString());
            mp.prepare();
            duration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();

            try {
                // The failed attempt may have left the player initialized; setDataSource needs Idle.
                mp.reset();
                mp.setAudioAttributes(new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                        .setUsage(AudioAttributes.USAGE_MEDIA)
                        .build());
                mp.setDataSource(context, _uri);
                mp.prepare();
                duration = mp.getDuration();
            } catch (IOException e2) {
                e2.printStackTrace();
            }

        }
        mp.release();
        return duration;
    }

    public int getAudioDuration(MediaStoreSong _song, Context context) {
        // Same measurement with a single attempt, going straight to the Context-based source with
        // the song's content URI.
        MediaPlayer mp = new MediaPlayer();
        int duration = -1;
        try {
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .build());
            mp.setDataSource(context, _song.getContentUri());
            mp.prepare();
            duration = mp.getDuration();
        } catch (IOException e) {
            e.printStackTrace();

        }
        mp.release();
        return duration;
    }

}
