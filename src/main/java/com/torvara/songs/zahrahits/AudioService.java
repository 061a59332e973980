/*
 * Runs one MediaPlayer for the current playlist. Intents to onStartCommand carry play, pause,
 * stop, previous and next. Bound clients use the public methods, and the playlist manager reaches
 * the running service through the static instance. play builds a fresh player per track and
 * prepares it asynchronously; onPrepared starts it, onCompletion advances the playlist and onError
 * ends in fail. Every state change is copied into the playlist and broadcast, and a PLAY for a
 * playlist not yet loaded waits in pendingPlaylistId until playlistLoaded delivers it.
 */
package com.torvara.songs.zahrahits;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;

/**
 * Plays the tracks of a playlist with MediaPlayer: bundled tracks from the assets, remote tracks
 * from the audio cache when downloaded there, else from the network. Reports its state to the
 * activity through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum State {
        Stopped,
        Preparing,
        Playing,
        Paused
    }

    private static final String ACTION = "com.torvara.songs.zahrahits.audio.action.";
    private static final String BROADCAST = "com.torvara.songs.zahrahits.broadcast.";
    private static final String EXTRA = "com.torvara.songs.zahrahits.extra.";
    /**
     * Only the map registered under this name is consulted by cachedPath.
     */
    private static final String CACHE_FILENAME = "audio_cache.dat";

    /** The running service, for the playlist manager's static calls. */
    private static volatile AudioService instance;

    /** Start offset in milliseconds for the next play. */
    public int startPosition;

    private Handler handler;
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    /**
     * Starts Stopped and changes only through setState, so broadcasts and the playlist stay in
     * step.
     */
    private State state = State.Stopped;
    /**
     * Set only in onPrepared and cleared by release; it guards the position, duration and seek
     * calls.
     */
    private boolean prepared;
    private boolean streaming;
    /**
     * When false, setPlaylist only stores the list and starts nothing.
     */
    private boolean autoPlay;
    /**
     * Set by playlistExpanded, then used and cleared by the next setPlaylist.
     */
    private boolean keepPlace;
    /**
     * Taken from the PLAY intent and echoed in every STATE_CHANGED broadcast.
     */
    private int playerType;
    /**
     * Non-null while a PLAY waits for its playlist; pendingIndex holds the track to start then.
     */
    private String pendingPlaylistId;
    private int pendingIndex;

    /**
     * The playlist manager loaded a playlist: a PLAY that waits for it plays now.
     */
    public static void playlistLoaded(final Playlist loaded) {
        final AudioService service = instance;
        if (service != null) {
            // Posted to the handler made in onCreate, so the check runs on the service's thread in
            // order with onStartCommand.
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // A load that finishes after another PLAY replaced the pending id is ignored.
                    if (service.pendingPlaylistId != null && service.pendingPlaylistId.equals(loaded.id)) {
                        service.pendingPlaylistId = null;
                        service.setPlaylist(loaded);
                        service.play(service.pendingIndex);
                    }
                }
            });
        }
    }

    /**
     * The playlist manager expanded oldPlaylist: when it is the one playing, the expanded playlist
     * that is set next keeps the track that plays as its current track.
     */
    public static void playlistExpanded(final Playlist oldPlaylist) {
        final AudioService service = instance;
        if (service != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // Only records the request; nothing changes until the expanded list is handed
                    // over, and with nothing playing it stays false.
                    service.keepPlace = service.currentItem != null && oldPlaylist.isSamePlaylist(service.playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        handler = new Handler();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        // Published after handler and broadcastManager are set, since the static calls post to the
        // handler.
        instance = this;
    }

    @Override
    public void onDestroy() {
        release();
        // A newer instance may already have replaced this one, so only this service's own
        // reference is cleared.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (getActionPlay().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", 0);
            // Without a TRACK_INDEX the playlist's current track plays; with no playlist it is -1,
            // which play turns into 0.
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : -1);
            String id = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            // Needs both the id and the load intent and a different id; otherwise the current
            // playlist plays, even if the id names another.
            if (id != null && load != null && (playlist == null || !id.equals(playlist.id))) {
                // Another playlist: its manager loads it and hands it over in playlistLoaded.
                pendingPlaylistId = id;
                pendingIndex = index;
                try {
                    load.send();
                } catch (PendingIntent.CanceledException e) {
                    // A cancelled load intent leaves nothing pending, so this PLAY is dropped.
                    pendingPlaylistId = null;
                }
            } else {
                play(index);
            }
        } else if (getActionPause().equals(action)) {
            // Pausing while Preparing, Paused or Stopped does nothing.
            if (state == State.Playing) {
                player.pause();
                setState(State.Paused);
            }
        } else if (getActionStop().equals(action)) {
            stop();
        } else if (getActionPrevious().equals(action)) {
            // previous and next move the playlist's index and return false when there is no track
            // there; playback is then left as it is.
            if (playlist != null && playlist.previous()) {
                play(playlist.getCurrentIndex());
            }
        } else if (getActionNext().equals(action)) {
            if (playlist != null && playlist.next(Playlist.Trigger.MANUAL)) {
                play(playlist.getCurrentIndex());
            }
        }
        // If the process is killed, the service is not restarted to redeliver a command.
        return START_NOT_STICKY;
    }

    /**
     * Plays the track at index (the first for -1), or resumes it when it is the paused one.
     */
    private void play(int index) {
        if (playlist == null) {
            return;
        }
        if (index == -1) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        if (item == null) {
            return;
        }
        playlist.setCurrentIndex(index);
        // Resumes the paused player in place; since equals compares every field, the same uri with
        // a changed title starts over.
        if (state == State.Paused && item.equals(currentItem)) {
            player.start();
            setState(State.Playing);
            return;
        }
        // Releasing first keeps at most one MediaPlayer and resets the prepared and streaming
        // flags.
        release();
        currentItem = item;
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            if (item.isRemote()) {
                // A remote track plays from its cached file when the cache holds one; otherwise it
                // streams and isStreaming turns true.
                String path = cachedPath(item.uri);
                streaming = path == null;
                player.setDataSource(streaming ? item.uri : path);
            } else {
                String folder = playlist.folder;
                AssetFileDescriptor fd = getAssets().openFd(
                        folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // MediaPlayer duplicates the descriptor in setDataSource, so closing it once that
                // call returns does not affect playback.
                fd.close();
            }
            player.prepareAsync();
        } catch (Exception e) {
            fail();
            return;
        }
        // Reached only after prepareAsync was issued; onPrepared later moves the state to Playing.
        setState(State.Preparing);
        send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT", item.title));
        send(new Intent(BROADCAST + "TRACK_CHANGED"));
    }

    /**
     * The file of a remote track that the current audio cache holds as downloaded, when present.
     */
    private static String cachedPath(String uri) {
        AudioCacheMap map = AudioCacheService.getCacheMap(CACHE_FILENAME);
        if (map != null && map.isCached(uri)) {
            String path = map.getPath(uri);
            // If a cached file was deleted outside the map, the track streams instead.
            if (new File(path).exists()) {
                return path;
            }
        }
        return null;
    }

    private void stop() {
        release();
        currentItem = null;
        setState(State.Stopped);
        // Ends the started service; a client still bound keeps it alive until it unbinds.
        stopSelf();
    }

    /**
     * Stops, then reports that the current track cannot be played.
     */
    private void fail() {
        // The title is read before stop clears currentItem; with no current item the message gets
        // an empty title.
        String title = currentItem != null ? currentItem.title : "";
        stop();
        send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE",
                getString(R.string.error_unable_to_play, title)));
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
        streaming = false;
    }

    private void setState(State newState) {
        state = newState;
        if (playlist != null) {
            // The playlist carries the state too, so code holding only the playlist sees what the
            // player does.
            playlist.playerState = newState;
        }
        send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", newState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType));
    }

    private void send(Intent intent) {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pending startPosition applies once and is reset to 0, so later tracks start from the
        // beginning.
        if (startPosition > 0) {
            mp.seekTo(startPosition);
            startPosition = 0;
        }
        mp.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // AUTOMATIC tells the playlist the track ended by itself rather than by NEXT; when next
        // returns false, the service stops.
        if (playlist != null && playlist.next(Playlist.Trigger.AUTOMATIC)) {
            play(playlist.getCurrentIndex());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }

    public String getActionPlay() {
        return ACTION + "PLAY";
    }

    public String getActionPause() {
        return ACTION + "PAUSE";
    }

    public String getActionStop() {
        return ACTION + "STOP";
    }

    public String getActionPrevious() {
        return ACTION + "PREVIOUS";
    }

    public String getActionNext() {
        return ACTION + "NEXT";
    }

    public State getState() {
        return state;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Hands the service a playlist; it starts playing its current track only with auto play.
     */
    public void setPlaylist(Playlist newList) {
        // Example: if "b.mp3" played at index 1 and the expanded list holds it at index 4, the new
        // list's current index becomes 4. The match uses isSameItem, ignoring case.
        if (keepPlace && newList != null && newList.isSamePlaylist(playlist)) {
            for (int i = 0; i < newList.size(); i++) {
                if (AudioItem.isSameItem(newList.getItem(i), currentItem)) {
                    newList.setCurrentIndex(i);
                    break;
                }
            }
        }
        // Cleared whether or not it applied, so an expansion affects only the next playlist set.
        keepPlace = false;
        playlist = newList;
        if (newList != null) {
            // The new list gets the service's current state even when autoPlay does not start it.
            newList.playerState = state;
            if (autoPlay) {
                play(newList.getCurrentIndex());
            }
        }
    }

    public void setAutoPlay(boolean autoPlay) {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition() {
        // Stays -1 until the player is prepared, including while Stopped or Preparing.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration() {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPlaying() {
        return state == State.Playing;
    }

    public boolean isPaused() {
        return state == State.Paused;
    }

    public boolean isStopped() {
        return state == State.Stopped;
    }

    public boolean isPrepared() {
        return prepared;
    }

    /** True while the track plays from the network. */
    public boolean isStreaming() {
        return streaming;
    }

    public void seekTo(int position) {
        if (prepared) {
            // Seeks before preparation are ignored; clients learn of an accepted seek from
            // POSITION_CHANGED.
            player.seekTo(position);
            send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
        }
    }

    public String getNowPlayingText() {
        return currentItem != null ? currentItem.title : "";
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public Playlist.RepeatMode getRepeatMode() {
        // With no playlist this reports OFF, getShuffleMode reports SEQUENTIAL, and setRepeatMode
        // does nothing.
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
