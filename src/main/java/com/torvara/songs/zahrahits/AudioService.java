package com.torvara.songs.zahrahits;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Plays the tracks of a playlist with MediaPlayer. (Skeleton: to be written.)
 */
public class AudioService extends Service {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    /** Start offset in milliseconds for the next play. */
    public int startPosition;

    public static void playlistLoaded(Playlist playlist) {
    }

    public static void playlistExpanded(Playlist oldPlaylist) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    public String getActionPlay() { throw new UnsupportedOperationException("TODO"); }
    public String getActionPause() { throw new UnsupportedOperationException("TODO"); }
    public String getActionStop() { throw new UnsupportedOperationException("TODO"); }
    public String getActionPrevious() { throw new UnsupportedOperationException("TODO"); }
    public String getActionNext() { throw new UnsupportedOperationException("TODO"); }
    public State getState() { return State.Stopped; }
    public Playlist getPlaylist() { return null; }
    public void setPlaylist(Playlist playlist) { }
    public void setAutoPlay(boolean autoPlay) { }
    public int getCurrentPosition() { return -1; }
    public int getDuration() { return -1; }
    public boolean isPlaying() { return false; }
    public boolean isPaused() { return false; }
    public boolean isStopped() { return true; }
    public boolean isPrepared() { return false; }
    public boolean isStreaming() { return false; }
    public void seekTo(int position) { }
    public String getNowPlayingText() { return ""; }
    public AudioItem getCurrentItem() { return null; }
    public Playlist.RepeatMode getRepeatMode() { return Playlist.RepeatMode.OFF; }
    public void setRepeatMode(Playlist.RepeatMode mode) { }
    public Playlist.ShuffleMode getShuffleMode() { return Playlist.ShuffleMode.SEQUENTIAL; }
}
