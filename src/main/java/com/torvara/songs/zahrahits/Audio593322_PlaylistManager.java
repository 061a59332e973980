/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the shared current playlist in a static field and reports each outcome through local
 * broadcasts. Every step records a PlaylistStatus both in a volatile field and in private shared
 * preferences, so other components can poll progress through the static helpers even while the
 * service is not running. A cancel request is caught in onStartCommand on the main thread: it sets
 * a flag, cancels the active store or builder and stops the service, and the worker thread then
 * sees the flag or the cancelled object and reports a cancelled status. Expanding works on the
 * playlist a previous load or setCurrentPlaylist made current, so one of those must come first.
 */
package com.torvara.songs.zahrahits;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>
 * An {@link android.app.IntentService} subclass that loads, expands and saves playlists
 * on its worker thread and reports the results through local broadcasts.
 */
public class Audio593322_PlaylistManager extends IntentService {

  /**
   * The playlist most recently loaded or expanded; the worker thread sets it before sending the
   * matching broadcast, so receivers calling getCurrentPlaylist see the new one.
   */
  private static Playlist currentPlaylist;

  /*
   * Constants
   * ---------------------------------------------------------------
   */

  // Shared Preferences for this class
  final static String    PREF_PLAYLIST_MANAGER      = "com.torvara.songs.zahrahits.Audio593322.PlaylistManager";

  /**
   * Prefix for intent and broadcast actions; the extra keys below are built from a different fixed
   * prefix.
   */
  public static String getActionPrefix() { return "com.torvara.songs.zahrahits.Audio593322.PlaylistManager."; }

  // Preference keys
  final static String    PREF_KEY_STATUS            = "STATUS";

  // Intent actions
  final static String    ACTION_LOAD              = getActionPrefix()+"action.LOAD";
  /**
   * Needs a current playlist and the resource ids of four string arrays; it may save the result
   * afterwards when a non-empty filename and the save flag are given.
   */
  final static String    ACTION_EXPAND             = getActionPrefix()+"action.EXPAND";
  final static String    ACTION_SAVE              = getActionPrefix()+"action.SAVE";
  /**
   * Acted on in onStartCommand rather than in the worker queue, so it can interrupt work already
   * in progress.
   */
  final static String    ACTION_CANCEL              = getActionPrefix()+"action.CANCEL";

  // Broadcast actions
  final static String    BROADCAST_PLAYLIST_LOADED       = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
  /**
   * Sent with the status name and filename when a load ends without a playlist, for example when
   * the stored copy is stale or missing.
   */
  final static String    BROADCAST_PLAYLIST_NOT_LOADED        = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
  final static String    BROADCAST_PLAYLIST_EXPANDED      = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
  final static String    BROADCAST_PLAYLIST_SAVED      = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
  /**
   * Carries the status name plus the filename or playlist id when known; receivers tell the kind
   * of failure from the status.
   */
  final static String    BROADCAST_ERROR                 = getActionPrefix()+"broadcast.ERROR";

  // Intent/broadcast extras
  final static String    EXTRA_FILENAME                  = "com.torvara.songs.zahrahits.PlaylistManager.extra.FILENAME";
  final static String    EXTRA_FILES_RES_ID              = "com.torvara.songs.zahrahits.PlaylistManager.extra.FILES_RES_ID";
  final static String    EXTRA_TITLES_RES_ID             = "com.torvara.songs.zahrahits.PlaylistManager.extra.TITLES_RES_ID";
  final static String    EXTRA_DESCRIPTIONS_RES_ID       = "com.torvara.songs.zahrahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  final static String    EXTRA_TRACK_TYPES_RES_ID        = "com.torvara.songs.zahrahits.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  final static String    EXTRA_SAVE_AFTER_EXPANDING      = "com.torvara.songs.zahrahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  final static String    EXTRA_STATUS                    = "com.torvara.songs.zahrahits.PlaylistManager.extra.STATUS";
  /**
   * Long extra; zero or a negative value disables the age check, and onHandleIntent uses one day
   * when the extra is absent.
   */
  final static String    EXTRA_MAX_AGE_MILLISECS         = "com.torvara.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS";
  final static String    EXTRA_PLAYLIST_ID               = "com.torvara.songs.zahrahits.PlaylistManager.extra.PLAYLIST_ID";

  /*
   * Private fields and methods
   */

  private volatile PlaylistStatus    status = PlaylistStatus.UNKNOWN;

  /**
   * Set only by a cancel request on the main thread and never reset, so it affects all later work
   * of this service instance; volatile because the worker thread reads it.
   */
  private volatile boolean                        cancelled;

  /**
   * Store and builder of the running operation are written on the worker thread and cancelled from
   * the main thread in onStartCommand and onDestroy, hence volatile.
   */
  private volatile Playlist.PlaylistStore          playlistStore;

  private volatile Playlist.PlaylistBuilder        playlistBuilder;

  /**
   * Assigned in onCreate, which runs before any intent reaches onHandleIntent.
   */
  private LocalBroadcastManager   broadcastManager;

  /**
   * @brief Creates an Intent to load a playlist.
   * @param context the context
   * @param filename the base filename of the playlist
   * @return the Intent
   */

  static Intent createLoadIntent( Context context, String filename ) {
    Intent intent = new Intent( ACTION_LOAD, null, context, Audio593322_PlaylistManager.class );
    intent.putExtra( EXTRA_FILENAME, filename );
    // With age 0 the staleness check is skipped; without this extra onHandleIntent would default
    // to one day.
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L );  // 0: age is not checked
    return intent;
  } // method createLoadIntent(...)

  /*
   * Constructors
   * ------------------------------------------------------------
   */

  public Audio593322_PlaylistManager() {
    // Name passed to IntentService for its worker thread.
    super( "Audio593322_PlaylistManager" );
  }

  /*
   * Miscellaneous
   * -----------------------------------------------------------
   */

  /**
   * @brief Loads a playlist from persistent storage
   * @param filename the filename of the playlist to load
   * @param maxAgeMillis  Maximum age in milliseconds. If <= 0, age is ignored
   * @return the loaded playlist
   */
  private Playlist loadPlaylist( String filename, long maxAgeMillis ) {
    Playlist playlist = null;
    // A new store for each load, kept in the field so that onDestroy or a cancel request can mark
    // it CANCELLED while the load runs.
    playlistStore  = new Playlist.PlaylistStore();

    if ( playlistStore != null ) {
      try {
        // Taken before loading, so the time spent reading does not count toward the age.
        long timestamp = System.currentTimeMillis();
        playlistStore.  load( this, filename );

        // On cancellation or a failed load the status is left as the caller set it and null is
        // returned; onHandleIntent decides what to report.
        if (    !playlistStore.  isCancelled()
             && playlistStore.state != Playlist.PlaylistStore.LoadState.FAILED ) {
          // Example: maxAgeMillis 86,400,000 and a playlist saved 90,000,000 ms ago give ageMillis
          // 90,000,000, above the limit, so the status becomes STALE and null is returned; a
          // negative age, meaning a save time later than now, is also treated as out of limits.
          long ageMillis = timestamp - playlistStore.savedAt;

          // Now apply the age criteria ...

          if (    maxAgeMillis <= 0L     // <= 0 means ignore age
               || !(ageMillis < 0L || ageMillis > maxAgeMillis)
                  // Age within limits
               )
          {
            playlist =
                new Playlist(playlistStore, this);

            setStatus( PlaylistStatus.FRESH );
            // AudioService is told about the playlist here, before onHandleIntent sends the loaded
            // broadcast.
            AudioService.playlistLoaded( playlist );
          }
          else { // Age outside of limits
            // Report the stored playlist as stale; nothing is returned.
            setStatus( PlaylistStatus.STALE );
          } // age outside of limits
        }
      } // try
      catch (FileNotFoundException e) {
        // FileNotFoundException must be caught ahead of IOException, its superclass; Java rejects
        // the reverse order as an unreachable catch.
        setStatus( PlaylistStatus.NOT_FOUND );
      } // try/catch
      catch (IOException e) {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      } // try/catch
    } // if

    return playlist;
  } // loadPlaylist


  /**
   * Reads the persisted status, so any component can call it without a service instance; it
   * returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs =
        contextWrapper.getSharedPreferences(PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE );

    if ( prefs != null ) {
      if ( prefs.contains(PREF_KEY_STATUS) ) {
        status =
            PlaylistStatus.valueOf( prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()) );
      }
    }

    return status;
  } // getStatus

  /**
   * Updates the field used in broadcasts and persists the same value, keeping the two in step.
   */
  private void setStatus( PlaylistStatus newStatus ) {
    status = newStatus;
    saveStatus( PREF_KEY_STATUS, newStatus );
  } // setStatus


  private void broadcastError( String playlistFilename, String playlistId ) {
    Intent intent = new Intent();

    intent.setAction( BROADCAST_ERROR );
    intent.addCategory( Intent.CATEGORY_DEFAULT );
    // The status name tells receivers which failure occurred, such as NOT_FOUND, CANCELLED_LOADING
    // or ERROR_SAVING.
    intent.putExtra( EXTRA_STATUS, status.name() );
    if ( playlistFilename != null ) {
      intent.putExtra( EXTRA_FILENAME, playlistFilename );
    }

    if ( playlistId != null ) {
      intent.putExtra( EXTRA_PLAYLIST_ID, playlistId );
    }
    broadcastManager.sendBroadcast( intent );
  }

  private void   broadcastPlaylistSaved( String playlistFilename ) {
    Intent intent = new Intent();
    intent.setAction( BROADCAST_PLAYLIST_SAVED );
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra( EXTRA_FILENAME, playlistFilename );
    broadcastManager.sendBroadcast( intent );
  } // broadcastPlaylistSaved

  /**
   * commit writes synchronously, which blocks only the worker thread, and the new value is stored
   * before any broadcast that follows the status change.
   */
  private void saveStatus( String prefKey, PlaylistStatus statusToSave ) {
    SharedPreferences prefs =
        getSharedPreferences( PREF_PLAYLIST_MANAGER, Context.MODE_PRIVATE );
    if ( prefs != null ) {
      SharedPreferences.Editor editor = prefs.edit();
      if ( editor != null ) {
        editor.putString(prefKey, statusToSave.name() );
        editor.  commit();
      }
    }
  } // saveStatus

  /**
   * Saves only a non-null playlist with a non-empty filename; every other path, including an
   * IOException, falls through to ERROR_SAVING and an error broadcast, while success returns early
   * to skip it.
   */
  private void savePlaylist( Playlist newPlaylist, String playlistFilename ) {
    if (    newPlaylist != null
         && playlistFilename != null
         && !"".equals(playlistFilename) )
    {
      setStatus( PlaylistStatus.SAVING );
      // Kept in the field like a loading store; onDestroy leaves the store alone while the status
      // is SAVING, so a save in progress is not marked cancelled.
      playlistStore = new Playlist.PlaylistStore( newPlaylist );

      if ( playlistStore != null ) {
        try {
          playlistStore.save(this, playlistFilename);
          setStatus(PlaylistStatus.SAVED);
          broadcastPlaylistSaved( playlistFilename );
          return;
        }
        catch (IOException e) {
          e.printStackTrace();
        }
      }
    }

    setStatus( PlaylistStatus.ERROR_SAVING );
    broadcastError( playlistFilename, null );
  }

  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  static void setCurrentPlaylist( Playlist playlist ) {
    Audio593322_PlaylistManager.currentPlaylist = playlist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper) {
    return getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
  }

  /**
   * These helpers read the persisted status, which keeps the last value written, not a live check
   * of the service.
   */
  static boolean isBusy(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus( contextWrapper );
    return    status == PlaylistStatus.LOADING
           || status == PlaylistStatus.SAVING
           || status == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus( contextWrapper );
    return    status == PlaylistStatus.LOADING
           || status == PlaylistStatus.EXPANDING;
  }

  static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
    PlaylistStatus status = getStatus( contextWrapper );
    return    status == PlaylistStatus.SAVING
              || status == PlaylistStatus.EXPANDING;
  }

  /*
   * Service methods
   * ---------------------------------------------------
   */

  @Override
  public void onCreate() {
    super.onCreate();
    // Local broadcasts stay inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance( this );
  }

  @Override
  public void onDestroy() {

     // While saving, the store is left untouched; otherwise a load still pending or running is
     // marked CANCELLED.
     if ( status != PlaylistStatus.SAVING )
     {
        if (    playlistStore != null
             && (   playlistStore.state == Playlist.PlaylistStore.LoadState.PENDING
                 || playlistStore.state == Playlist.PlaylistStore.LoadState.RUNNING)
           ) {
          playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }
     }

    if (     playlistBuilder != null
         && (   playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.PENDING
             || playlistBuilder.state == Playlist.PlaylistBuilder.BuildState.RUNNING) ) {
      playlistBuilder.cancel();
    }

    super.onDestroy();
  }

  /*
   * IntentService methods.
   * ---------------------------------------------------
   */

  @Override
  protected void onHandleIntent( Intent intent ) {
    // Runs on the worker thread, one queued intent at a time in arrival order.
    if ( intent != null ) {
      final String action = intent.  getAction();

      if ( ACTION_LOAD.equals( action ) ) {
        // LOADING is persisted before any work, so isBusy and isLoadingOrExpanding report it
        // during the load.
        setStatus( PlaylistStatus.LOADING );
        final String playlistFilename = intent.getStringExtra( EXTRA_FILENAME );

        final long maxAge = intent.getLongExtra( EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS );

        if ( playlistFilename != null && !"".equals(playlistFilename) ) {
          Playlist newPlaylist = loadPlaylist(playlistFilename, maxAge);

          // All three cancel signals are checked because a cancel may arrive at any point while
          // loadPlaylist runs; cancellation wins over a playlist that did load.
          if ( cancelled ||
                  (playlistStore != null && playlistStore.isCancelled()) ||
                  (playlistBuilder != null && playlistBuilder.isCancelled()) ) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(playlistFilename, null);
          } else if (newPlaylist != null) {
            if (newPlaylist != null) {
              Intent broadcastIntent = new Intent();

              broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = newPlaylist;
              broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
              broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);

              broadcastManager.sendBroadcast(broadcastIntent);
            }
          } else {
            // Reached when the playlist is missing, stale or unreadable; the status extra carries
            // which of these applied.
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
            broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);

            broadcastManager.sendBroadcast(broadcastIntent);
          }
        } else {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(playlistFilename, null);
        }
      }
      else if ( ACTION_EXPAND.equals(action) ) {
        setStatus( PlaylistStatus.EXPANDING );

        Playlist          newPlaylist = null;
        String            playlistFilename = null;
        boolean           savePlaylist = false;
        Resources         resources = null;
        // A local copy, so the same playlist is used for the id, the caches and the AudioService
        // call through the whole step.
        Playlist oldPlaylist  = currentPlaylist;

        if ( oldPlaylist == null ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );
          return;
        }

        String            playlistId        =
            oldPlaylist.id;

        // Each resource id is 0 when its extra is absent.
        int               filesResId          =
            intent.  getIntExtra( EXTRA_FILES_RES_ID, 0 );

        int               titlesResId         =
            intent.  getIntExtra( EXTRA_TITLES_RES_ID, 0 );

        int               descriptionsResId   =
            intent.  getIntExtra( EXTRA_DESCRIPTIONS_RES_ID, 0 );

        int               trackTypesResId     =
            intent.  getIntExtra( EXTRA_TRACK_TYPES_RES_ID, 0 );

        playlistFilename = intent.  getStringExtra(EXTRA_FILENAME);

        // The save is requested only when the flag is true and the filename is not the empty
        // string.
        if (   !"".equals(playlistFilename)

            && intent.  getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) )
        {
          savePlaylist = true;
        }

        if ( cancelled ) {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, oldPlaylist.id );
          return;
        }
        else if (oldPlaylist != null ) {
          resources = getResources();
          if ( resources == null ) {
            newPlaylist = null;
          }
          else {
            playlistBuilder      = new Playlist.PlaylistBuilder(  oldPlaylist.id,
                                                                         oldPlaylist.name );

            if ( playlistBuilder != null ) {

              // Read the source arrays from the resources.
              // --------------------------------------------------------------

              String[] files     =
                  resources.  getStringArray( filesResId );

              String[] titles    =
                  resources.  getStringArray( titlesResId );

              String[] desc      =
                  resources.  getStringArray( descriptionsResId );

              String[] trackTypes =
                  resources.  getStringArray( trackTypesResId );

              // The builder takes the old playlist's cache references, so the expanded playlist
              // reuses them instead of starting empty.
              playlistBuilder.fileCache   = oldPlaylist.fileCache;
              playlistBuilder.descriptionCache = oldPlaylist.descriptionCache;
              playlistBuilder.titleCache   = oldPlaylist.titleCache;
              playlistBuilder.trackTypeCache = oldPlaylist.trackTypeCache;

              newPlaylist =
                  playlistBuilder.  expand(  files, titles, desc, trackTypes )
                                            . build();
            } // if
          } // else
        }

        // A cancel during expansion takes precedence over the result, even if build returned a
        // playlist.
        if (     playlistBuilder != null
             &&  playlistBuilder.isCancelled() )
        {
          setStatus( PlaylistStatus.CANCELLED_EXPANDING );
          broadcastError( null, playlistId );
        }
        else if ( newPlaylist != null ) {
          setStatus( PlaylistStatus.EXPANDED );
          AudioService.playlistExpanded( oldPlaylist );

          if ( newPlaylist != null ) {
            Intent broadcastIntent = new Intent();

            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before the broadcast so receivers calling getCurrentPlaylist see the
            // expanded playlist.
            currentPlaylist     = newPlaylist;
            broadcastIntent.putExtra( EXTRA_PLAYLIST_ID, newPlaylist.id );

            broadcastManager.sendBroadcast( broadcastIntent );
          }

          // Saving runs after the EXPANDED broadcast, so receivers get that first and then a saved
          // or error broadcast.
          if ( savePlaylist ) {
            savePlaylist( newPlaylist, playlistFilename );
          }
        }
        else {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, playlistId );
        }
      }
      else if ( ACTION_SAVE.equals(action) ) {
        // Uses whatever playlist is current; savePlaylist reports ERROR_SAVING if there is none or
        // the filename is empty.
        setStatus( PlaylistStatus.SAVING );
        String newPlaylistFilename = intent.getStringExtra( EXTRA_FILENAME );
        savePlaylist( currentPlaylist, newPlaylistFilename );
      }
      else if ( ACTION_CANCEL.equals(action) ) {
        // Handled in onStartCommand so that the service can be stopped immediately
      }
    }
  } // onHandleIntent

  @Override
  public int onStartCommand( Intent intent, int flags, int startId ) {
    if ( intent!= null ) {
      final String action = intent.getAction();
      // IntentService hands intents to a single worker in order, so a cancel handled in
      // onHandleIntent would wait behind the job it should stop; here it takes effect at once on
      // the main thread.
      if ( ACTION_CANCEL.equals(action) ) {
        cancelled       = true;

        if ( playlistStore != null ) {
          playlistStore.state = Playlist.PlaylistStore.LoadState.CANCELLED;
        }

        if ( playlistBuilder != null ) {
          playlistBuilder.cancel();
        }

        // Stopping the service runs onDestroy, which again cancels a pending or running load or
        // build.
        stopSelf();
      }
    }
    // The cancel intent is still queued to the worker, where onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  } // onStartCommand

}
