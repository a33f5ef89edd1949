/*
 * Carries a player id and a playback position given as a fraction of the duration, as
 * HypnoAudioPlayer sends with audioPlaybackProgress, for example 0.25 a quarter of the way
 * through.
 */
package com.lanvofen.app.model;

public class PlaybackProgress {

    public interface ProgressStatus {
        String finished = "FINISHED";
        String playing = "PLAYING";
        String error = "ERROR";
    }

    private String playerId;
    private float playbackTime;

    public PlaybackProgress(String playerId, float playbackTime) {
        this.playerId = playerId;
        this.playbackTime = playbackTime;
    }

    public String getPlayerId() {
        return playerId;
    }

    public float getPlaybackTime() {
        return playbackTime;
    }
}
