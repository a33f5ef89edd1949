/*
 * Runs and tracks audio players for bound clients, each kept in a map under its player id, and
 * keeps the service in the foreground with a notification while the app is in the background and
 * something plays. Clients bind, call getService on the binder, and then drive playback through
 * playSong and stopAudio, which in turn call the show and remove notification checks. The map
 * outlives the service: onDestroy hands a non-empty map to MusicHelper and the next onCreate takes
 * it back. The notification text depends on whether only download dummy players are playing, and
 * the kind last shown is recorded so a change forces a rebuild.
 */
package com.lanvofen.app.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.lanvofen.app.R;
import com.lanvofen.app.WebViewActivity;
import com.lanvofen.app.helper.MusicHelper;
import com.lanvofen.app.model.HypnoAudioPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Bound service that keeps one HypnoAudioPlayer per player id. It posts a foreground notification
 * only while inBackground is true and at least one player is playing.
 */
public class MusicService extends Service {

    /**
     * The same id is passed to every startForeground call, so the service only ever posts one
     * foreground notification.
     */
    private static int SERVICE_ID = 1101;

    /**
     * Stopped players are not removed, so the map can hold players that no longer play; onCreate
     * may swap in the map kept by MusicHelper.
     */
    private Map<String, HypnoAudioPlayer> mediaPlayers;
    private final IBinder musicBind = new MusicBinder();
    /**
     * Both notification checks read this flag, but setting it alone posts or removes nothing;
     * callers must follow with showNotificationIfNecessary or removeNotificationIfNecessary.
     */
    public boolean inBackground = false;
    private boolean notificationVisible = false;

    /**
     * Kind of text shown in the foreground notification; Undefined means nothing has been built
     * yet or nothing plays.
     */
    private enum NotificationType {
        Undefined,
        Download,
        Audio,
    }

    /**
     * Written only by getNotificationView and compared in notificationUpdateNecessary to decide
     * whether a visible notification must be rebuilt.
     */
    private NotificationType notificationType = NotificationType.Undefined;

    @Override
    public void onCreate() {
        super.onCreate();
        mediaPlayers = new HashMap<>();
        // Restores players left by an earlier instance's onDestroy, then clears the helper's copy
        // so a later instance does not take the same map again.
        if (MusicHelper.getInstance().hasMusicServiceData()) {
            mediaPlayers = MusicHelper.getInstance().getMusicServiceData();
            MusicHelper.getInstance().clearMusicServiceData();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only a non-empty map is handed over, and the players are not stopped, so playback can
        // carry on into the next instance.
        if (mediaPlayers.size() > 0) {
            MusicHelper.getInstance().setMusicServiceData(mediaPlayers);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets the same binder, whose getService returns this instance.
        return musicBind;
    }

    public class MusicBinder extends Binder {
        public MusicService getService() {
            return MusicService.this;
        }
    }

    /**
     * Players are keyed by player id, so a second call with the same id replaces the map entry.
     * The replaced player is stopped first.
     */
    public void playSong(Uri uri, boolean isRepeating, double startPosition, String playerId, float volume) {
        // The old player is stopped before its entry is overwritten; otherwise it would keep
        // playing with nothing left referring to it.
        if (mediaPlayers.containsKey(playerId)) {
            mediaPlayers.get(playerId).stop();
        }
        HypnoAudioPlayer mediaPlayer = new HypnoAudioPlayer(
                uri,
                isRepeating,
                startPosition,
                playerId
        );

        mediaPlayers.put(playerId, mediaPlayer);
        mediaPlayer.play();

        // Volume is applied after play starts, on the new player only.
        mediaPlayer.setVolume(volume);
        // Does nothing unless inBackground is set.
        showNotificationIfNecessary();
    }

    /**
     * Returns false when no player is kept under this id. The stopped player stays in the map
     * under its id.
     */
    public boolean stopAudio(String playerId) {
        if (mediaPlayers.containsKey(playerId)) {
            HypnoAudioPlayer mediaPlayer = mediaPlayers.get(playerId);
            // The player is stopped, not removed, so getMediaPlayers still returns it.
            mediaPlayer.stop();
            removeNotificationIfNecessary();
            return true;
        }
        return false;
    }

    /**
     * Returns the service's own map, so changes made by callers change what the service tracks.
     */
    public Map<String, HypnoAudioPlayer> getMediaPlayers() {
        return mediaPlayers;
    }

    /**
     * True when any player reports playing; the loop checks every entry rather than stopping at
     * the first match.
     */
    private boolean isMusicPlaying() {
        boolean isPlaying = false;
        Iterator<Map.Entry<String, HypnoAudioPlayer>> it = mediaPlayers.entrySet().iterator();

        while (it.hasNext()) {
            Map.Entry<String, HypnoAudioPlayer> pair = it.next();
            HypnoAudioPlayer mediaPlayer = pair.getValue();

            try {
                if (mediaPlayer.isPlaying()) {
                    isPlaying = true;
                }

            } catch (IllegalStateException e) {
                // players in an invalid state count as not playing
            }
        }
        return isPlaying;
    }

    public void showNotificationIfNecessary() {
        // In the foreground no notification is needed, so nothing is posted or changed.
        if (!inBackground) {
            return;
        }
        // Example: the notification shows the download text and a normal audio player starts;
        // necessaryNotificationType gives Audio, which differs from the recorded Download, so the
        // old notification is removed and rebuilt below.
        if (notificationVisible && notificationUpdateNecessary()) {
            removeNotification();
        }
        // Building the notification records its type through getNotificationView, which the next
        // update check compares against.
        if (mediaPlayers.size() > 0 && isMusicPlaying()) {
            startForeground(SERVICE_ID, getNotification());
            notificationVisible = true;
        }
    }

    public void removeNotificationIfNecessary() {
        if (!notificationVisible) {
            return;
        }
        // Any one of an empty map, no player playing or the app being in the foreground is enough
        // to drop the foreground state.
        if (mediaPlayers.size() == 0 || !isMusicPlaying() || !inBackground) {
            removeNotification();
            notificationVisible = false;
        }
    }

    private boolean notificationUpdateNecessary() {
        return notificationType != necessaryNotificationType();
    }

    private void removeNotification() {
        // Passing true removes the notification as well as leaving the foreground state.
        stopForeground(true);
    }

    private Notification getNotification() {
        Notification notification;

        // Android O and later need a channel; creating one that already exists again does not
        // change its importance.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "com.lanvofen.app";
            String channelName = "lanvofen foreground service";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    channelName, NotificationManager.IMPORTANCE_LOW);

            channel.setLightColor(Color.rgb(233, 94, 38));
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);

            NotificationManager service = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            service.createNotificationChannel(channel);

            notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContent(getNotificationView())
                    .setOngoing(true)
                    .build();
        } else {
            notification = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.mipmap.ic_launcher)
                    .setContent(getNotificationView())
                    .setOngoing(true)
                    .build();
        }

        return notification;
    }

    /**
     * Example: a playing dummy alone gives true, a playing dummy plus a playing song gives false,
     * and nothing playing gives false, because any playing non-dummy player returns false at once.
     */
    private boolean isOnlyDownloadDummyPlaying() {
        boolean isPlaying = false;
        boolean isDownload = false;

        Iterator<HypnoAudioPlayer> it = mediaPlayers.values().iterator();

        while (it.hasNext()) {
            HypnoAudioPlayer value = it.next();

            if (value.isDownloadDummy() && value.isPlaying()) {
                isPlaying = true;
                isDownload = true;
            } else if (value.isPlaying()) {
                return false;
            }
        }
        return isPlaying && isDownload;
    }

    private NotificationType necessaryNotificationType() {
        // With nothing playing there is no notification to show, whatever the players are.
        if (!isMusicPlaying()) {
            return NotificationType.Undefined;
        }

        if (isOnlyDownloadDummyPlaying()) {
            return NotificationType.Download;
        } else {
            return NotificationType.Audio;
        }
    }

    private RemoteViews getNotificationView() {
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.notification);
        // Tapping the notification opens WebViewActivity through the immutable pending intent.
        views.setOnClickPendingIntent(R.id.notificationView, getPendingIntent());

        // Records which text was used so notificationUpdateNecessary can later detect a change.
        if (isOnlyDownloadDummyPlaying()) {
            views.setTextViewText(R.id.notificationTextView, getString(R.string.notification_text_download));
            notificationType = NotificationType.Download;
        } else {
            views.setTextViewText(R.id.notificationTextView, getString(R.string.notification_text));
            notificationType = NotificationType.Audio;
        }
        return views;
    }

    private PendingIntent getPendingIntent() {
        return PendingIntent.getActivity(this, 0,
                getIntent(), PendingIntent.FLAG_IMMUTABLE);
    }

    private Intent getIntent() {
        // MAIN with LAUNCHER matches the way the app is started from the home screen.
        Intent intent = new Intent(this, WebViewActivity.class);
        intent.setAction("android.intent.action.MAIN");
        intent.addCategory("android.intent.category.LAUNCHER");
        return intent;
    }
}
