/*
 * Runs a playlist screen that lists tracks in a RecyclerView, drives an AudioService through
 * start-service intents, and mirrors its state in a control bar with a seek bar, time labels and a
 * blinking time display while paused. In onStart it binds the audio and cache services and
 * registers three local broadcast receivers; onStop undoes each of these, and service and cache
 * state flow back through the two connections and the receivers. The playlist is built either from
 * resource arrays or by the per-screen playlist manager service, whose loaded or expanded result
 * replaces the playlist field and is reconciled with the service's own copy. Context menu entries
 * set ringtones after permission checks, share, download, cancel or delete cached tracks, and open
 * a track-info dialog filled by background loaders. Shuffle and repeat choices are stored in
 * shared preferences and pushed to both the local and the service playlists.
 */
package com.torvara.songs.zahrahits;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Audio593322 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnItemClickListener,
		PlaylistAdapter.OnItemContextMenuListener
{
	private static boolean enabled = true;

	private static AndromoActivity.ThemeHelper themeHelper = new AndromoActivity.ThemeHelper();

	private int toolbarColor;
	/**
	 * Position of this class in the activity class-name array, found in onCreate; -1 until then or
	 * when the class is not listed. Used as the fallback share title.
	 */
	int activityIndex = -1;

	/**
	 * A ringtone request parked while a permission dialog or the settings screen is open: the type
	 * is 1, 2 or 3 as used by requestSetSound and the index is the playlist position. Both return
	 * to -1 once the request finishes or is refused.
	 */
	private int pendingSoundType = -1;
	private int pendingItemIndex = -1;
	/**
	 * Last text given to setTrackTitle, kept so it survives recreation and so the state handlers
	 * can tell whether the no-track text is showing.
	 */
	private String statusText;

	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * True from the bind request in onStart until onStop unbinds; the disconnect callback also
	 * clears it.
	 */
	private boolean cacheBound;

	private Toast toast = null;

	private int primaryColor = -536870913;
	/**
	 * Tint for the shuffle and repeat indicators while they are off; both this and primaryColor
	 * are replaced by applyToolbarColors.
	 */
	private int secondaryColor = -536870913;

	private AudioService audioService;
	protected RecyclerView recyclerView;

	private AudioServiceReceiver audioReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set and cleared by the connection callbacks, while bindRequested stays true from bindService
	 * until onStop; onStop tests bindRequested, not this flag, before unbinding.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;
	/**
	 * The visibility the blink task applies next to the current-time label; flipped on each run.
	 */
	private boolean blinkVisible = false;

	/**
	 * Created while the activity is constructed on the main thread, so runnables posted from
	 * loader callbacks run their dialog and toast work on that thread.
	 */
	private final Handler handler = new Handler();

	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was asked for before the options menu existed;
	 * onCreateOptionsMenu then expands it. Saved across recreation.
	 */
	private boolean progressStartPending;
	/**
	 * Whether the refresh action stays in the options menu; it is set only for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the track-info dialog is meant to be visible; its OK and cancel handlers clear
	 * it, and onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	private CacheSyncTask cacheSyncTask;
	private Playlist playlist;
	private CacheStatusListener cacheStatusListener;
	private View trackInfoView;
	private Dialog trackInfoDialog;

	/**
	 * Values shown by the track-info dialog. The loader callbacks or showTrackInfo fill them, and
	 * onSaveInstanceState saves them so the dialog can be refilled after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	private AudioCacheService audioCacheService;
	/**
	 * Item whose info is being fetched while the progress dialog is up. It is saved as a
	 * parcelable, and a recreated activity that finds it treats track info as being restored.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoLoader trackInfoLoader;
	/**
	 * URI of the last live stream whose metadata fetch failed, written from the fetcher callback
	 * and hence volatile. A later request for the same URI skips the fetch.
	 */
	volatile String lastBadHtml;
	private boolean playlistExpandable;
	/**
	 * Asks for track 0 to start once both the playlist and the service are ready; the connection
	 * callback or refreshAdapter consumes it.
	 */
	private boolean autoPlayPending;
	private boolean retainingConfig;
	private int displayRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none. It is cleared
	 * after the first attempt to play it.
	 */
	private int autoPlayTrack = -1;

	private LocalBroadcastManager broadcastManager;

	/**
	 * Reconciles this screen with the audio service once bound. An empty service gets this
	 * playlist, and a service already holding the same playlist has its instance adopted here, so
	 * the current index and state come from the service. Pending auto-play is started last, once
	 * both sides agree on the list.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			// The binder carries a reference to the service; a null result leaves refreshPlayerUi
			// in its no-track state and skips the playlist work below.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			refreshPlayerUi();

			if (audioService != null)
			{
				// Paused playback of this playlist shows as a blinking time label, the same as a
				// Paused state broadcast would set.
				if (isPlayingPlaylist())
				{
					if (audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}

				if (playlist != null && audioService != null)
				{
					Playlist list = audioService.getPlaylist();
					if (list == null || list.size() == 0)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);
					}
					else
					{
						// Adopting the service's instance leaves one shared Playlist object, so
						// index changes made here and by the service stay in step; a different
						// playlist in the service is left untouched.
						if (playlist.isSamePlaylist(list))
						{
							playlist = list;
							audioService.startPosition = 0;
							audioService.setAutoPlay(false);

							PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
							if (adapter != null)
							{
								adapter.setPlaylist(list);
							}
						}
					}

					// An explicit track from the launch intent takes precedence over the plain
					// auto-play request; both flags are consumed here so refreshAdapter does not
					// start playback a second time.
					if (autoPlayTrack >= 0)
					{
						playTrack(autoPlayTrack);
						autoPlayTrack = -1;
						autoPlayPending = false;
					}
					else if (autoPlayPending)
					{
						playTrack(0);
						autoPlayPending = false;
					}
				}
			}

			// The icons are refreshed last because, without a local playlist, the effective modes
			// can come from the service's playlist, which is only reachable now.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			serviceBound = false;
		}
	};

	/**
	 * Points the cache service at the shared cache file and merges this screen's own cache file
	 * into it. If the service already holds a map for another file, that map is stored and saved
	 * under its old name before switching, so its entries are kept. The second argument of
	 * switchCacheFile is true only when the service had no current file name. The sync task starts
	 * last because it reads audioCacheService, which is set at the top.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service)
		{
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;

			AudioCacheService cache = audioCacheService;

			String sharedFilename = "audio_cache.dat";

			if (sharedFilename.length() > 0)
			{
				if (cache.cacheMap != null)
				{
					if (!sharedFilename.equals(cache.currentFilename))
					{
						if (cache.currentFilename == null || cache.currentFilename.length() <= 0)
						{
							cache.switchCacheFile(sharedFilename, true);
						}
						else
						{
							AudioCacheService.putCacheMap(cache.currentFilename, cache.cacheMap);

							cache.saveCache(cache.currentFilename);

							cache.switchCacheFile(sharedFilename, false);
						}
					}
				}
				else
				{
					cache.switchCacheFile(sharedFilename, false);
				}
			}

			String cacheFilename = "Audio593322_cache.dat";

			// The per-screen file is handed to AudioCacheLoader with MERGE_AND_DELETE set; a file
			// already marked not found, or one that is already the current file, is not sent.
			if (cacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(cache, cacheFilename))
			{
				if (!cacheFilename.equals(cache.currentFilename))
				{
					Intent intent = new Intent(cache, AudioCacheLoader.class);
					intent.putExtra("com.torvara.songs.zahrahits.extra.FILENAME", cacheFilename);
					intent.putExtra("com.torvara.songs.zahrahits.extra.MERGE_AND_DELETE", true);
					cache.startService(intent);
				}
			}

			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = Audio593322.this;
			cacheSyncTask.execute();
		}

		@Override
		public final void onServiceDisconnected(ComponentName name)
		{
			cacheBound = false;
			cacheStatusListener = null;
		}
	};

	private TextView trackTitleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private SeekBar seekBar;

	// Toggles the current time label so it blinks while paused
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once a second. It reposts itself only while the
	 * service reports playing, so a pause or stop ends the loop and refreshPlayerUi starts it
	 * again.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					}
					else
					{
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying())
					{
						seekBar.postDelayed(Audio593322.this.progressUpdater, DateUtils.SECOND_IN_MILLIS);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item. With a title, any present artist, album and year are
	 * appended in brackets separated by commas, and a web URI is added after a space; without a
	 * title the URI alone is used. Example: title Song, artist Band, no album and year 1999 give
	 * Song (Band, 1999), which is then placed into the listening_to string. A null item yields
	 * that string with empty text.
	 */
	private String formatListeningText(AudioItem item)
	{
		String text = "";

		if (item != null)
		{
			String title = item.title;

			if (title != null && title.length() > 0)
			{
				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = false;
				boolean hasAlbum = false;
				boolean hasYear = false;

				if (artist != null && artist.length() > 0)
				{
					hasArtist = true;
				}

				if (album != null && album.length() > 0)
				{
					hasAlbum = true;
				}

				if (year != null && year.length() > 0)
				{
					hasYear = true;
				}

				if (hasArtist || hasAlbum || hasYear)
				{
					String s = title + " (";

					if (hasArtist)
					{
						s += artist;

						if (hasAlbum)
						{
							s += ", " + album;
						}

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasAlbum)
					{
						s += album;

						if (hasYear)
						{
							s += ", " + year;
						}
					}
					else if (hasYear)
					{
						s += year;
					}

					s += ")";

					title = s;
				}

				boolean hasUrl = false;

				if (item.hasWebUri())
				{
					hasUrl = true;
				}

				if (hasUrl)
				{
					if (title.length() > 0)
					{
						title += " ";
					}

					title += item.uri;
				}

				text = title;
			}
			else
			{
				String url = item.uri;

				if (url != null && url.length() > 0)
				{
					text = item.uri;
				}
			}
		}

		text = getString(R.string.listening_to, text);

		return text;
	}

	/**
	 * Row taps play the tapped row; negative positions, such as RecyclerView.NO_POSITION, are
	 * ignored.
	 */
	@Override
	public final void onItemClick(int position)
	{
		if (position < 0)
		{
			return;
		}

		playTrack(position);

		getEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * Builds the per-row context menu. Each entry's item id carries the row position and its group
	 * id picks the action, which onContextItemSelected decodes. The track-info entry appears only
	 * when the item exists, and the ringtone entry only on devices with phone service.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(Menu.FIRST + 5, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneMenuEnabled && hasPhoneService())
			{
				menu.add(Menu.FIRST, position, 0, R.string.audio_context_menu_ringtone);
			}

			if (notificationMenuEnabled)
			{
				menu.add(Menu.FIRST + 1, position, 0, R.string.audio_context_menu_notification_sound);
			}

			if (alarmMenuEnabled)
			{
				menu.add(Menu.FIRST + 2, position, 0, R.string.audio_context_menu_alarm_sound);
			}

			if (shareMenuEnabled)
			{
				menu.add(Menu.FIRST + 3, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Lower-cases the type name and appends a suffix, giving audio_event.
	 */
	private static String getEventName()
	{
		String eventName = "Audio";

		eventName = eventName.toLowerCase() + "_event";

		return eventName;
	}

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio593322_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Maps a RingtoneManager type to its label for the error toasts; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(int type)
	{
		int resId;

		switch (type)
		{
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}

		return getString(resId);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		// Up navigation is offered only when the material theme is available.
		return themeHelper.isThemeAvailable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Request code 50 belongs to the write-settings screen opened by
	 * requestWriteSettingsPermission. Access is re-checked with canWriteSettings rather than read
	 * from resultCode; when granted the parked ringtone request resumes, otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		switch (requestCode)
		{
		case 50:
			if (canWriteSettings())
			{
				if (pendingSoundType != -1 && pendingItemIndex != -1)
				{
					requestSetSound(pendingSoundType, pendingItemIndex);
				}
			}
			else
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * Handles the control bar. Play, pause and stop reach the service as start-service intents;
	 * prev and next move the service when it is on this playlist, and only the local selection
	 * otherwise.
	 */
	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();

			if (id == R.id.play)
			{
				// Play hands this playlist to the service and starts at the selected row, or at
				// row 0 when there is no playlist.
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;

					Intent intent = new Intent(audioService.getActionPlay(),
							null, this, audioService.getClass());
					intent.putExtra("com.torvara.songs.zahrahits.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.torvara.songs.zahrahits.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getActionPause(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getActionStop(),
							null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (id == R.id.prev)
			{
				// Without this playlist in the service, previous only moves the highlighted row
				// and redraws the list; nothing starts playing. Next below behaves the same way.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getActionPrevious(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getActionNext(),
							null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.next(Playlist.Trigger.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();

					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// Shuffle toggles between SEQUENTIAL and SHUFFLE, with a toast naming the new
				// state.
				Playlist.ShuffleMode mode = getEffectiveShuffleMode();

				if (mode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, with a toast
				// naming the new mode.
				Playlist.RepeatMode mode = getEffectiveRepeatMode();
				String text = "";

				switch (mode)
				{
				case OFF:
					mode = Playlist.RepeatMode.ONE_TRACK;
					text = getString(R.string.repeating_current_song);
					setRepeatMode(mode, text);
					break;
				case ONE_TRACK:
					mode = Playlist.RepeatMode.ALL_TRACKS;
					text = getString(R.string.repeating_all_songs);
					setRepeatMode(mode, text);
					break;
				case ALL_TRACKS:
					mode = Playlist.RepeatMode.OFF;
					text = getString(R.string.repeat_is_off);
					setRepeatMode(mode, text);
					break;
				}
			}
		}
	}

	/**
	 * Decodes a context menu choice: the item id is the row position and the group id the action.
	 * Every listed group returns true even when its guard skips the work; unknown groups and a -1
	 * id go to the base class.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		String text;

		int position = item.getItemId();
		if (position != -1)
		{
			Intent intent = null;
			AudioItem audioItem;

			switch (item.getGroupId())
			{
			// Ringtone, notification and alarm entries use codes 1, 2 and 3; without
			// write-settings access the request is parked and the settings screen is offered
			// first.
			case Menu.FIRST:
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(1, position);
					}
					else
					{
						requestWriteSettingsPermission(1, position);
					}
				}
				break;
			case Menu.FIRST + 1:
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(2, position);
					}
					else
					{
						requestWriteSettingsPermission(2, position);
					}
				}
				break;
			case Menu.FIRST + 2:
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestSetSound(3, position);
					}
					else
					{
						requestWriteSettingsPermission(3, position);
					}
				}
				break;
			case Menu.FIRST + 3:
				// Sharing falls back to the screen title when the formatted text is empty; a
				// missing item or playlist only shows a toast.
				if (shareMenuEnabled)
				{
					if (playlist != null)
					{
						audioItem = playlist.getItem(position);

						if (audioItem != null)
						{
							text = formatListeningText(audioItem);
							if (text.length() == 0)
							{
								text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, text);
						}
						else
						{
							Toast.makeText(this,
									R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}

					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
			// Track info: the item is parked and dialog 3 is shown; onPrepareDialog for that id
			// starts the actual load.
			case Menu.FIRST + 5:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						pendingTrackInfoItem = audioItem;
						showDialog(3);
					}
				}
				break;
			// Downloads a remote track that is not a live stream and plays it when done. The play
			// request travels as a PendingIntent for AudioService carrying the track index,
			// playlist id, manager prefix, optional title and a nested PendingIntent that reloads
			// the playlist JSON, so the service can rebuild the list itself.
			case Menu.FIRST + 10:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote())
					{
						boolean canCache = true;

						if (audioItem.trackType.isLiveStream())
						{
							canCache = false;
						}

						if (canCache)
						{
							// Each PendingIntent takes its own request code from
							// DownloadRequestCodes; extras do not count when the system matches
							// PendingIntents, so a shared code could return an earlier one
							// carrying another track's extras.
							int downloadId = DownloadRequestCodes.next();
							Playlist currentPlaylist = playlist;
							String title = audioItem.title;
							Intent playIntent = new Intent("com.torvara.songs.zahrahits.audio.action.PLAY",
									null, this, AudioService.class);
							playIntent.putExtra("com.torvara.songs.zahrahits.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.torvara.songs.zahrahits.extra.PLAYER_TYPE", 0);

							if (currentPlaylist != null)
							{
								playIntent.putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_ID", currentPlaylist.id);
							}

							playIntent.putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_MANAGER_PREFIX",
									Audio593322_PlaylistManager.getActionPrefix());

							if (title != null && !title.isEmpty())
							{
								playIntent.putExtra("com.torvara.songs.zahrahits.extra.TITLE", title);
							}

							Intent loadIntent = Audio593322_PlaylistManager.createLoadIntent(this,
									"Audio593322_playlist.json");
							playIntent.putExtra("com.torvara.songs.zahrahits.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(this,
											DownloadRequestCodes.next(),
											loadIntent,
											0));
							PendingIntent pendingPlayIntent = PendingIntent.getService(this, downloadId, playIntent, 0);

							if (pendingPlayIntent != null)
							{
								// A bound cache service is called directly; otherwise the same
								// download is sent as a start-service intent with the
								// PendingIntent attached.
								if (audioCacheService != null)
								{
									audioCacheService.download(audioItem.uri, false, true, pendingPlayIntent);
								}
								else
								{
									intent = new Intent("com.torvara.songs.zahrahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", audioItem.uri);

									intent.putExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", true);
									intent.putExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY_INTENT", pendingPlayIntent);

									startService(intent);
								}

								getEventName();
								getActivityTitleForAnalytics();
							}
							else
							{
								Toast.makeText(this,
										R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
				}
				break;
			// Queues a download with no auto-play, again only for remote tracks that are not live
			// streams.
			case Menu.FIRST + 11:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null && audioItem.isRemote())
					{
						boolean canCache = true;

						if (audioItem.trackType.isLiveStream())
						{
							canCache = false;
						}

						if (canCache)
						{
							if (audioCacheService == null)
							{
								intent = new Intent("com.torvara.songs.zahrahits.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", audioItem.uri);
								intent.putExtra("com.torvara.songs.zahrahits.extra.AUTOPLAY", false);

								startService(intent);
							}
							else
							{
								audioCacheService.requestDownload(audioItem.uri);
							}
						}
					}
				}
				break;
			// Cancels a download only while the cache map reports it queued or downloading; the
			// cancel intent names the URI, a timestamp and the current cache file.
			case Menu.FIRST + 12:
				if (playlist != null && audioCacheService != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						AudioCacheService service = audioCacheService;

						String data = audioItem.uri;

						if (service.cacheMap != null && data != null && data.length() > 0)
						{
							CacheItem.CacheStatus status = service.cacheMap.getStatus(data);

							if (status == CacheItem.CacheStatus.QUEUED || status == CacheItem.CacheStatus.DOWNLOADING)
							{
								Intent cancelIntent = new Intent("com.torvara.songs.zahrahits.FileDownloader.action.CANCEL",
										null, service.getApplicationContext(), FileDownloader.class);
								cancelIntent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", data);
								cancelIntent.putExtra("com.torvara.songs.zahrahits.extra.TIMESTAMP", System.currentTimeMillis());
								cancelIntent.putExtra("com.torvara.songs.zahrahits.extra.AUDIO_CACHE_FILENAME", service.currentFilename);
								service.startService(cancelIntent);
							}
						}
					}
				}
				break;
			// Both groups play the row, just like a tap on it.
			case Menu.FIRST + 13:
			case Menu.FIRST + 14:
				playTrack(position);

				getEventName();
				getActivityTitleForAnalytics();
				break;
			// Pause and stop act only when the service is on this playlist and the row is its
			// current track; any other row is ignored.
			case Menu.FIRST + 15:
				if ((audioService != null && playlist != null) &&
						((playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(position)))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getActionPause(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			case Menu.FIRST + 16:
				if ((audioService != null && playlist != null) &&
						((playlist.isSamePlaylist(audioService.getPlaylist())) &&
								playlist.isCurrentIndex(position)))
				{
					audioService.startPosition = 0;
					audioService.setAutoPlay(false);

					intent = new Intent(audioService.getActionStop(),
							null, this, audioService.getClass());
					startService(intent);
				}
				break;
			// Restarts from the beginning: the current track is seeked to 0 and its saved progress
			// in the cache service reset. For a row that is not playing only the saved progress
			// changes, and only while the cache service is bound; the list is redrawn when
			// anything changed.
			case Menu.FIRST + 17:
				if (audioService != null && playlist != null)
				{
					boolean playerStateChanged = false;

					if ((playlist.isSamePlaylist(audioService.getPlaylist())) &&
							playlist.isCurrentIndex(position))
					{
						audioService.startPosition = 0;
						audioService.setAutoPlay(false);

						audioService.seekTo(0);
						playerStateChanged = true;

						if (audioCacheService != null)
						{
							audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						}
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemProgress(playlist.getItemUri(position), 0);
						playerStateChanged = true;
					}

					if (playerStateChanged)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();

						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			// Deletes the cached copy, directly or through a start-service intent when the cache
			// service is not bound.
			case Menu.FIRST + 18:
				if (playlist != null)
				{
					audioItem = playlist.getItem(position);

					if (audioItem != null)
					{
						if (audioCacheService == null)
						{
							intent = new Intent("com.torvara.songs.zahrahits.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.torvara.songs.zahrahits.extra.FROM_URI", audioItem.uri);

							startService(intent);
						}
						else
						{
							audioCacheService.deleteCachedItem(audioItem.uri);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}

			return true;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Wires the controls, finds this screen's index, restores saved dialog and status state, then
	 * picks the playlist source. While the playlist manager is busy no new load starts, and the
	 * playlist arrives later through PlaylistManagerReceiver.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio593322_activity_title);

		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated view with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}

		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
		{
			button.setOnClickListener(this);
		}

		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Finds this class in the configured class-name array by comparing package-qualified
		// names; if entry 3 held Audio593322, activityIndex would become 3. No match leaves -1.
		if (activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String prefix = getPackageName() + ".";

			int index = -1;
			for (int i = 0; i < classNames.length; i++)
			{
				if (className.equals(prefix + classNames[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}

		boolean restoringTrackInfo;

		// A parked track-info item counts as restoring track info even when the dialog itself was
		// not showing, which drops the maximum age for the playlist load below to 0.
		if (savedInstanceState != null)
		{
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (pendingTrackInfoItem != null)
			{
				restoringTrackInfo = true;
			}

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}

			progressStartPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}

		Intent intent = getIntent();
		if (intent != null)
		{
			// Only the auto-play index is taken from the launching intent; it is played once the
			// service connects or the adapter refreshes.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Expandable playlists come from the manager service, with a one-day maximum age unless
		// track info is shown or being restored, when 0 is passed. Fixed playlists are built at
		// once from the four resource arrays, with the effective shuffle and repeat modes.
		if (!Audio593322_PlaylistManager.isBusy(this))
		{
			playlistExpandable = Playlist.isExpandable(this);

			if (playlistExpandable)
			{
				needRefreshAction = true;
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else
			{
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);

				builder.id = "Audio593322/playlist_1033000_833090_593322";
				builder.source = Playlist.PlaylistBuilder.Source.RESOURCES;

				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio593322_track_files),
						resources.getStringArray(R.array.Audio593322_track_titles),
						resources.getStringArray(R.array.Audio593322_track_descriptions),
						resources.getStringArray(R.array.Audio593322_track_types));

				builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
				builder.shuffleMode = getEffectiveShuffleMode();
				builder.repeatMode = getEffectiveRepeatMode();
				builder.activityClassName = getClass().getName();
				playlist = builder.build();

				refreshAdapter();
			}
		}
		else
		{
			// On a fresh start while the manager is busy, the expandable flag is read again; after
			// recreation the saved values stand.
			if (savedInstanceState == null)
			{
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}

			if (Audio593322_PlaylistManager.isExpanding(this))
			{
				showRefreshItem();
			}
		}

		// The volume keys change media volume on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}

		// -1 asks applyToolbarColors to derive the tint from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Dialog 2 shows track info and is kept in trackInfoDialog so it can be refilled while open;
	 * dialog 3 is an indeterminate progress dialog whose cancel stops the running loader and
	 * discards the dialog.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;

		switch (id)
		{
		case 2:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
			dialog = new android.support.v7.app.AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public final void onClick(DialogInterface dialogInterface, int which)
						{
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener()
					{
						@Override
						public final void onCancel(DialogInterface dialogInterface)
						{
							showingTrackInfo = false;
						}
					})
					.create();
			trackInfoDialog = dialog;
			break;
		case 3:
		{
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
			{
				@Override
				public final void onCancel(DialogInterface dialogInterface)
				{
					if (trackInfoLoader != null)
					{
						trackInfoLoader.cancel(true);
						trackInfoLoader = null;
						pendingTrackInfoItem = null;
						// removeDialog discards the managed instance, so the next showDialog(3)
						// builds it afresh.
						removeDialog(3);
					}
				}
			});
			break;
		}
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Asks the manager service to expand the playlist from the resource arrays and save it to the
	 * JSON file afterwards. A playlist built without tracks, carrying this screen's id and modes,
	 * is registered with the manager first. The refresh spinner shows until a PLAYLIST_EXPANDED
	 * broadcast or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist()
	{
		Intent intent = new Intent("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio593322_PlaylistManager.class);

		Playlist list;
		Playlist.PlaylistBuilder builder;
		builder = new Playlist.PlaylistBuilder(this);

		builder.id = "Audio593322/playlist_1033000_833090_593322";
		builder.advanceMode = Playlist.AdvanceMode.AUTOMATIC;
		builder.shuffleMode = getEffectiveShuffleMode();
		builder.repeatMode = getEffectiveRepeatMode();
		builder.activityClassName = getClass().getName();
		list = builder.build();

		Audio593322_PlaylistManager.setCurrentPlaylist(list);

		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.FILES_RES_ID", R.array.Audio593322_track_files);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio593322_track_titles);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio593322_track_descriptions);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio593322_track_types);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.FILENAME", "Audio593322_playlist.json");
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshItem();
	}

	/**
	 * Creates the adapter on first use and otherwise swaps its playlist, then restores the scroll
	 * position. Pending auto-play starts only if the service is stopped, or paused on another
	 * playlist, so it does not override this playlist's paused track; the request is consumed
	 * either way. Example: with autoPlayTrack 2 and the service paused on this same playlist,
	 * nothing plays and autoPlayTrack returns to -1.
	 */
	private void refreshAdapter()
	{
		if (recyclerView == null)
		{
			return;
		}

		if (recyclerView.getAdapter() == null)
		{
			PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist);
			recyclerView.setAdapter(adapter);
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}

		restoreListScroll();

		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
				{
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean playlistChanged = !playlist.isSamePlaylist(audioService.getPlaylist());

				if (audioService.isStopped() || (audioService.isPaused() && playlistChanged))
				{
					playTrack(0);
				}

				autoPlayPending = false;
			}
		}
	}

	/**
	 * Preferences for repeat and shuffle kept under a fixed name, unlike getPreferences, which is
	 * scoped to this activity.
	 */
	private SharedPreferences getPrefs()
	{
		return getSharedPreferences("com.torvara.songs.zahrahits.AudioActivity",
				Context.MODE_PRIVATE);
	}

	/**
	 * Picks the repeat mode from preferences, then the local playlist, then the service, then OFF.
	 * getSavedRepeatMode returns OFF when nothing is stored, so the later sources matter only when
	 * getPrefs yields null.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same order as getEffectiveRepeatMode, ending at SEQUENTIAL.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name());
			// valueOf throws IllegalArgumentException if the stored string is not a RepeatMode
			// name.
			repeatMode = Playlist.RepeatMode.valueOf(modeStr);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null)
		{
			String modeStr = prefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name());
			// valueOf throws IllegalArgumentException if the stored string is not a ShuffleMode
			// name.
			shuffleMode = Playlist.ShuffleMode.valueOf(modeStr);
		}
		return shuffleMode;
	}

	/**
	 * Scrolls to the row stored by saveListState, or row 0 when none was stored.
	 */
	private void restoreListScroll()
	{
		int listIndex = 0;

		SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

		if (prefs != null)
		{
			listIndex = prefs.getInt("listIndex", 0);

			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
	 * player state and current index, in this activity's own preferences. Example: with rows 4 to
	 * 9 fully visible, 4 is stored. commit writes synchronously.
	 */
	private void saveListState()
	{
		if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();

			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}

			SharedPreferences prefs = this.getPreferences(Context.MODE_PRIVATE);

			if (prefs != null)
			{
				SharedPreferences.Editor editor = prefs.edit();

				if (editor != null)
				{
					editor.putInt("listIndex", index);

					if (playlist != null)
					{
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}

					editor.commit();
				}
			}
		}
	}

	/**
	 * A missing TelephonyManager counts as having phone service; otherwise any phone type other
	 * than NONE does.
	 */
	private boolean hasPhoneService()
	{
		boolean hasPhoneService = true;
		TelephonyManager tm = (TelephonyManager)
				this.getSystemService(Context.TELEPHONY_SERVICE);
		if (tm != null)
		{
			hasPhoneService = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasPhoneService;
	}

	/**
	 * True only when both playlists exist and the service is on the same playlist as this screen;
	 * most paths use it to choose between acting on the service and acting locally.
	 */
	private boolean isPlayingPlaylist()
	{
		boolean isPlaylist;

		if (audioService != null && playlist != null)
		{
			Playlist list = audioService.getPlaylist();
			isPlaylist = playlist.isSamePlaylist(list);
		}
		else
		{
			isPlaylist = false;
		}

		return isPlaylist;
	}

	/**
	 * A cached file counts only when the cache service is bound, the name is non-empty and a file
	 * exists at the service's path for that name.
	 */
	private boolean isCachedFilePresent(String filename)
	{
		return audioCacheService != null && filename != null && filename.length() > 0
				&& new File(audioCacheService.getItemPath(filename)).exists();
	}

	/**
	 * Selects the row, then starts it through the service. Nothing plays when the adapter has no
	 * item at that index or the service is not bound yet, though the selection change stays.
	 */
	private void playTrack(int index)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(index);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();

		AudioItem item = null;

		if (adapter != null)
		{
			item = adapter.getItem(index);
		}

		if (item != null)
		{
			if (audioService != null)
			{
				audioService.setPlaylist(playlist);

				audioService.startPosition = 0;
				audioService.setAutoPlay(false);

				Intent intent = new Intent(audioService.getActionPlay(),
						null, this, audioService.getClass());
				intent.putExtra("com.torvara.songs.zahrahits.extra.TRACK_INDEX", index);

				startService(intent);

				// Dropping the cached title view makes the next setTrackTitle look it up again.
				if (trackTitleView != null)
				{
					trackTitleView = null;
				}

				// If the connection is not up yet, binding with the play intent lets the
				// connection callback refresh the UI; otherwise the UI is refreshed now.
				if (!serviceBound)
				{
					bindRequested = true;

					bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
				}
				else
				{
					refreshPlayerUi();
				}
			}
		}
	}

	/**
	 * Redraws the control bar from the service. It resets to a disabled, no-track state when the
	 * service is missing or on another playlist. For this playlist it sets the seek range and
	 * times when prepared, keeps an existing title unless it is unset or the no-track text, starts
	 * the one-second updater while playing, and attaches a seek listener.
	 */
	private void refreshPlayerUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
		{
			if (audioService == null)
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updateControls(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));

				stopBlinking();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				if (isPlayingPlaylist())
				{
					seekBar.setEnabled(true);

					if (audioService.isPrepared())
					{
						seekBar.setMax(audioService.getDuration());

						if (trackTitleView == null
								|| statusText == null
								|| statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle(audioService.getNowPlayingText());
						}

						int currentPosition = audioService.getCurrentPosition();
						String timeText;
						if (currentPosition != -1)
						{
							seekBar.setProgress(currentPosition);
							timeText = TimeFormatter.format(currentPosition);
						}
						else
						{
							seekBar.setProgress(0);
							timeText = "0:00";
						}
						setCurrentTime(timeText);

						int total = audioService.getDuration();
						timeText = "0:00";
						if (total != -1)
						{
							timeText = TimeFormatter.format(total);
						}
						setTotalTime(timeText);

						if (audioService.isPlaying())
						{
							seekBar.postDelayed(progressUpdater, DateUtils.SECOND_IN_MILLIS);
						}
					}
					else
					{
						seekBar.setProgress(0);
					}

					seekBar.setOnSeekBarChangeListener(
							new SeekBar.OnSeekBarChangeListener()
							{
								@Override
								public void onProgressChanged(SeekBar seekBar,
															  int progress, boolean fromUser)
								{
									// Only user drags seek, and only while the service is on this
									// playlist; the time label follows the drag either way.
									if (fromUser)
									{
										if (audioService != null)
										{
											if (isPlayingPlaylist())
											{
												audioService.seekTo(progress);
											}

											setCurrentTime(TimeFormatter.format(progress));
										}
									}
								}

								@Override
								public void onStartTrackingTouch(SeekBar seekBar)
								{
								}

								@Override
								public void onStopTrackingTouch(SeekBar seekBar)
								{
								}
							}
					);

					updateControls(audioService.isPlaying());
				}
				else
				{
					seekBar.setEnabled(false);
					seekBar.setProgress(0);
					updateControls(false);
					setCurrentTime("0:00");
					setTotalTime("0:00");
					setTrackTitle(getString(R.string.no_track));

					stopBlinking();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}

	/**
	 * Zeroes the seek bar and time label, looking up the seek bar if onStop cleared it.
	 */
	private void resetProgress()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}

		setCurrentTime("0:00");
	}

	/**
	 * Parks the request, then checks storage write permission. When a rationale is due, a dialog
	 * asks first and its OK requests the permission; otherwise it is requested directly. The type
	 * code doubles as the permission request code, so onRequestPermissionsResult knows which sound
	 * to set. With permission already granted the sound is set now and the request cleared.
	 */
	private void requestSetSound(int type, int itemIndex)
	{
		this.pendingSoundType = type;
		this.pendingItemIndex = itemIndex;

		int permCheck = android.support.v4.content.ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permCheck != PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE))
			{
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// The request code is read from pendingSoundType when OK is pressed,
							// so it is whatever type is parked at that moment.
							ActivityCompat.requestPermissions(Audio593322.this,
									new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
									Audio593322.this.pendingSoundType);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							pendingSoundType = -1;
							pendingItemIndex = -1;
							break;
						}
					}
				}, new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialog)
					{
						pendingSoundType = -1;
						pendingItemIndex = -1;
					}
				});
				return;
			}

			ActivityCompat.requestPermissions(this,
					new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
			return;
		}

		// Local codes become RingtoneManager types: 1 becomes TYPE_RINGTONE, 2 becomes
		// TYPE_NOTIFICATION and 3 becomes TYPE_ALARM.
		switch (type)
		{
		case 1:
			setSoundFromItem(itemIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		case 2:
			setSoundFromItem(itemIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		case 3:
			setSoundFromItem(itemIndex, RingtoneManager.TYPE_ALARM);
			break;
		}

		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * Parks the request and offers the system write-settings screen for this package; OK opens it
	 * with request code 50 for onActivityResult, while cancel or any other button drops the
	 * request.
	 */
	private void requestWriteSettingsPermission(int type, int itemIndex)
	{
		this.pendingSoundType = type;
		this.pendingItemIndex = itemIndex;

		String message = getString(R.string.write_settings_permission_request);
		showPermissionDialog(message, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialogInterface, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.torvara.songs.zahrahits"));
					startActivityForResult(intent, 50);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
				default:
					pendingSoundType = -1;
					pendingItemIndex = -1;
					break;
				}
			}
		}, new DialogInterface.OnCancelListener()
		{
			@Override
			public void onCancel(DialogInterface dialog)
			{
				pendingSoundType = -1;
				pendingItemIndex = -1;
			}
		});
	}

	/**
	 * Checks, in order, mounted external storage, a valid item, that it is not a live stream, and
	 * phone service for ringtones; the first failure shows a toast and stops. Otherwise
	 * SetRingtoneService gets the item, the playlist folder and the RingtoneManager type, and its
	 * result comes back as a RINGTONE_SET or ERROR broadcast.
	 */
	private void setSoundFromItem(int itemIndex, int type)
	{
		boolean sdCardAvailable = isExternalStorageMounted();
		String message;

		if (sdCardAvailable)
		{
			if (playlist != null)
			{
				AudioItem item = null;

				if (playlist.isValidIndex(itemIndex))
				{
					item = playlist.getItem(itemIndex);
				}
				if (item != null)
				{
					if (item.trackType.isLiveStream())
					{
						message = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeLabel(type));
						Toast.makeText(this, message, Toast.LENGTH_LONG).show();
						return;
					}

					boolean hasPhoneService = hasPhoneService();

					if (!hasPhoneService && type == RingtoneManager.TYPE_RINGTONE)
					{
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);

					intent.putExtra("com.torvara.songs.zahrahits.SetRingtoneService.AUDIO_ITEM", item);
					intent.putExtra("com.torvara.songs.zahrahits.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.torvara.songs.zahrahits.SetRingtoneService.RINGTONE_TYPE", type);

					startService(intent);
				}
				else
				{
					Toast.makeText(this,
							R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		}
		else
		{
			message = getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeLabel(type));

			Toast.makeText(this, message, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Keeps the share action when enabled, and the refresh action only when needRefreshAction is
	 * set. If the spinner was asked for before the menu existed, progressStartPending starts it
	 * now that refreshMenuItem is known.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}

			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);

			if (progressStartPending)
			{
				showRefreshItem();
			}
		}
		else
		{
			refreshMenuItem = null;

			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdsHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any running track-info loader and clears the pending item and the service reference
	 * before the base class tears down.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoLoader != null)
		{
			trackInfoLoader.cancel(true);
			trackInfoLoader = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	/**
	 * Shuffle choices leave handled false, so after being applied they also reach the base
	 * handler; repeat choices need a playlist to count as handled.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled = false;

		String text;

		switch (item.getItemId())
		{
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		case R.id.stop:
			handled = true;
			if (audioService != null)
			{
				Intent intent = new Intent(audioService.getActionStop(),
						null, this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.goto_current_track:
			handled = true;
			Toast.makeText(this, R.string.no_current_track,
					Toast.LENGTH_LONG).show();
			break;
		// The list position is saved before expanding, so restoreListScroll in refreshAdapter can
		// return to it once the expanded list arrives.
		case R.id.refresh:
			handled = true;
			saveListState();

			expandPlaylist();

			getEventName();
			getActivityTitleForAnalytics();
			break;
		// Share text prefers the service's now-playing text and web URI when it is prepared, then
		// the local current item's text, then the screen title.
		case R.id.share:
			handled = true;

			text = "";
			String title;

			if (audioService != null && audioService.isPrepared())
			{
				title = audioService.getNowPlayingText();

				if (title != null && title.length() > 0
						&& !title.equals(getString(R.string.no_track)))
				{
					text = getString(R.string.listening_to, title);
				}

				AudioItem audioItem = audioService.getCurrentItem();

				if (audioItem != null && audioItem.hasWebUri())
				{
					if (text.length() > 0)
					{
						text += " ";
					}

					text += audioItem.uri;
				}
			}
			else if (playlist != null && playlist.getCurrentIndex() != -1)
			{
				AudioItem audioItem = playlist.getCurrentItem();

				text = formatListeningText(audioItem);
			}

			if (text.length() == 0)
			{
				text = getString(R.string.listening_to, ActivityNames.getTitle(this, activityIndex));
			}

			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TEXT, text);

			startActivity(intent);
			break;
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause()
	{
		super.onPause();

		saveListState();

		retainingConfig = false;
	}

	/**
	 * Runs before each display of a managed dialog. For dialog 2 it copies the stored track-info
	 * fields into the views, hiding heading, divider and text of any empty section. For dialog 3
	 * it starts the load for pendingTrackInfoItem; with no item it closes both dialogs and shows
	 * an error toast.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);

		TextView textView;
		boolean visible;
		ScrollView scrollview;

		if (id == 2)
		{
			if (this.showingTrackInfo)
			{
				if (trackInfoView != null)
				{
					textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null)
					{
						String title = trackInfoTitle;
						// An empty title shows a placeholder rather than a blank heading.
						if (!(title != null && title.length() > 0))
						{
							title = getString(R.string.track_has_no_title);
						}

						textView.setText(title);
					}

					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
					String info = trackInfoArtist;
					visible = false;
					if (info != null && info.length() > 0)
					{
						visible = true;
					}

					if (visible)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoArtist);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView) trackInfoView.findViewById(R.id.album_text);
					info = trackInfoAlbum;
					visible = false;
					if (info != null && info.length() > 0)
					{
						visible = true;
					}

					if (visible)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView) trackInfoView.findViewById(R.id.year_text);
					info = trackInfoYear;
					visible = false;
					if (info != null && info.length() > 0)
					{
						visible = true;
					}

					if (visible)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoYear);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					info = trackInfoShoutcast;
					visible = false;
					if (info != null && info.length() > 0)
					{
						visible = true;
					}

					if (visible)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}

					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView) trackInfoView.findViewById(R.id.description_text);
					info = trackInfoDescription;
					visible = false;
					if (info != null && info.length() > 0)
					{
						visible = true;
					}

					if (visible)
					{
						if (heading != null)
						{
							heading.setVisibility(View.VISIBLE);
						}

						if (line != null)
						{
							line.setVisibility(View.VISIBLE);
						}

						if (textView != null)
						{
							textView.setText(trackInfoDescription);
							textView.setVisibility(View.VISIBLE);

							// The scroll is posted because the new description has not been laid
							// out yet; trackInfoScrollY is the offset saved in
							// onSaveInstanceState, or 0 for fresh info.
							scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

							if (scrollview != null)
							{
								scrollview.post(new Runnable()
								{
									@Override
									public void run()
									{
										scrollview.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					}
					else
					{
						if (heading != null)
						{
							heading.setVisibility(View.GONE);
						}

						if (line != null)
						{
							line.setVisibility(View.GONE);
						}

						if (textView != null)
						{
							textView.setVisibility(View.GONE);
						}
					}
				}
			}
		}
		else if (id == 3)
		{
			final AudioItem item = pendingTrackInfoItem;

			if (item != null)
			{
				// Live streams fetch server metadata unless this URI is the one that failed last;
				// in that case the dialog opens at once with the item's own fields.
				if (item.trackType.isLiveStream())
				{
					if (isNewBadHtml(item.uri))
					{
						pendingTrackInfoItem = item;

						ShoutcastFetcher fetcher;
						ShoutcastFetcher.Callback callback = new ShoutcastFetcher.Callback()
						{
							@Override
							public void shoutcastError(AudioItem audioItem, ShoutcastFetcher fetcher)
							{
								// On failure the URI is remembered, so the next request for it
								// goes straight to the plain dialog.
								lastBadHtml = audioItem.uri;
								showTrackInfo(audioItem, StreamInfo.empty());
							}

							@Override
							public void shoutcastInfo(AudioItem audioItem, ShoutcastFetcher fetcher)
							{
								showTrackInfo(audioItem, fetcher.getStreamInfo());
							}
						};
						trackInfoLoader = fetcher = new ShoutcastFetcher(callback, item);
						fetcher.execute(new String[] { item.uri });
					}
					else
					{
						showTrackInfo(item, StreamInfo.empty());
					}
				}
				else
				{
					pendingTrackInfoItem = item;
					// Both callbacks post their UI work through handler; the fields they set are
					// read when the posted task opens dialog 2.
					TrackInfoLoader.Callback callback = new TrackInfoLoader.Callback()
					{
						@Override
						public void trackInfoError(AudioItem audioItem, TrackInfoLoader fetcher)
						{
							trackInfoLoader = null;
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										Toast.makeText(Audio593322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
									}
								});
							}
						}

						@Override
						public void trackInfoReady(AudioItem loadedItem, TrackInfoLoader fetcher)
						{
							trackInfoLoader = null;

							String state;

							// Missing fields become empty strings so onPrepareDialog hides those
							// sections; these tracks have no stream section.
							state = loadedItem.title;
							if (state == null)
							{
								state = "";
							}
							trackInfoTitle = state;

							state = loadedItem.album;
							if (state == null)
							{
								state = "";
							}
							trackInfoAlbum = state;

							state = loadedItem.artist;
							if (state == null)
							{
								state = "";
							}
							trackInfoArtist = state;

							state = loadedItem.year;
							if (state == null)
							{
								state = "";
							}
							trackInfoYear = state;

							state = loadedItem.description;
							if (state == null)
							{
								state = "";
							}
							trackInfoDescription = state;

							trackInfoScrollY = 0;

							trackInfoShoutcast = "";
							pendingTrackInfoItem = null;

							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										showingTrackInfo = true;
										prepareTrackInfoDialog();
										showDialog(2);
									}
								});
							}
						}
					};
					// Bundled asset tracks are read through an AssetFileDescriptor at folder/name,
					// or name alone when the playlist has no folder. Example: folder music and uri
					// a.mp3 give music/a.mp3.
					if (item.isAsset())
					{
						LocalTrackInfoLoader localTrackInfoFetcher;
						trackInfoLoader = localTrackInfoFetcher = new LocalTrackInfoLoader(callback, item);
						try
						{
							AssetManager assets = this.getAssets();
							String name = item.uri;
							String folder = playlist.folder;
							String path;
							if (folder != null && !"".equals(folder))
								path = folder + "/" + name;
							else
								path = name;
							AssetFileDescriptor fd;
							fd = assets.openFd(path);
							localTrackInfoFetcher.execute(new AssetFileDescriptor[] {fd});
						}
						catch (IOException e)
						{
							// If the asset cannot be opened the dialog still shows, with only the
							// item's title and description.
							e.printStackTrace();
							trackInfoLoader = null;
							pendingTrackInfoItem = null;
							if (handler != null)
							{
								handler.post(new Runnable()
								{
									@Override
									public void run()
									{
										removeDialog(3);
										trackInfoTitle = item.title;
										trackInfoAlbum = "";
										trackInfoArtist = "";
										trackInfoYear = "";
										trackInfoDescription = item.description;
										trackInfoShoutcast = "";
										trackInfoScrollY = 0;
										showingTrackInfo = true;
										prepareTrackInfoDialog();
										showDialog(2);
									}
								});
							}
						}
						return;
					}

					// Other tracks are read from their URI by the remote loader.
					RemoteTrackInfoLoader remoteTrackInfoFetcher;
					trackInfoLoader = remoteTrackInfoFetcher = new RemoteTrackInfoLoader(callback, item);
					remoteTrackInfoFetcher.execute(new String[] { item.uri });
				}
			}
			else if (this.handler != null)
			{
				this.handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(3);
						removeDialog(2);
						Toast.makeText(Audio593322.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				});
			}
		}
	}

	/**
	 * Each time the menu opens, checks the submenu entries that match the effective shuffle and
	 * repeat modes; repeat falls back to the off entry for any mode other than ONE_TRACK and
	 * ALL_TRACKS.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem subMenuItem;

		subMenuItem = menu.findItem(R.id.shuffle_mode);
		if (subMenuItem != null)
		{
			Menu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_off);
					if (subMenuItem != null)
					{
						subMenuItem.setChecked(true);
					}
				}
				else
				{
					subMenuItem = subMenu.findItem(R.id.shuffle_mode_on);
					if (subMenuItem != null)
					{
						subMenuItem.setChecked(true);
					}
				}
			}
		}
		subMenuItem = menu.findItem(R.id.repeat_mode);
		if (subMenuItem != null)
		{
			Menu subMenu = subMenuItem.getSubMenu();
			if (subMenu != null)
			{
				int itemResId = R.id.repeat_mode_off;

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode)
				{
				case ONE_TRACK:
					itemResId = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					itemResId = R.id.repeat_mode_all;
					break;
				}

				subMenuItem = subMenu.findItem(itemResId);
				if (subMenuItem != null)
				{
					subMenuItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1, 2 and 3 are the sound types passed by requestSetSound. A grant sets that
	 * sound for the parked item; the parked request is cleared afterwards whatever the result,
	 * including for codes handled by the base class.
	 */
	@Override
	public void onRequestPermissionsResult(
			int requestCode,
			String[] permissions,
			int[] grantResults)
	{
		switch (requestCode)
		{
		case 1:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case 2:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case 3:
			if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setSoundFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode,
					permissions,
					grantResults);
			break;
		}

		pendingSoundType = -1;
		pendingItemIndex = -1;
	}

	/**
	 * For expandable playlists, coming back re-runs the step the manager last finished: an
	 * expanded list is expanded again and a saved one is loaded with a one-day maximum age. Other
	 * statuses leave the playlist as it is.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();

		if (playlistExpandable)
		{
			AdsHelper.resetAdState();
			PlaylistStatus status = Audio593322_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining state; onPause clears the flag.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves what onCreate reads back: the parked item, the last failed URI, the dialog flag and
	 * fields, the scroll offset of an open dialog, the spinner and refresh flags, the expandable
	 * flag and the status text. Keys must match those read in onCreate exactly.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);

		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putString("LastBad7Html", lastBadHtml);

		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

		if (showingTrackInfo)
		{
			if (trackInfoView != null)
			{
				View scrollview = trackInfoView.findViewById(R.id.scrollview);

				if (scrollview != null)
				{
					trackInfoScrollY = scrollview.getScrollY();
					outState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}

		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);

		outState.putBoolean("StartProgressWhenActionReady", progressStartPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		outState.putString("StatusText", statusText);
	}

	/**
	 * Reads the player type preference, binds both services once per start, registers each local
	 * receiver that is not registered yet, and redraws the control bar.
	 */
	@Override
	public void onStart()
	{
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// bindRequested stops a second bind while the first connection is still pending.
		if (!serviceBound && !bindRequested)
		{
			bindRequested = true;

			Intent intent = new Intent("com.torvara.songs.zahrahits.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.torvara.songs.zahrahits.extra.PLAYER_TYPE", 0);
			// BIND_AUTO_CREATE creates the service if needed and keeps it for the life of the
			// binding.
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
			// Held from here on, so that onStop unbinds it even before it connects.
			cacheBound = true;
		}

		// Receivers go through LocalBroadcastManager, so they only hear broadcasts sent within
		// this app; the null checks keep one registration each until onStop clears them.
		if (audioReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvara.songs.zahrahits.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.torvara.songs.zahrahits.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.torvara.songs.zahrahits.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.torvara.songs.zahrahits.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.torvara.songs.zahrahits.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				broadcastManager.registerReceiver(audioReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvara.songs.zahrahits.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.torvara.songs.zahrahits.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		if (playlistReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				broadcastManager.registerReceiver(playlistReceiver, intentFilter);
			}
		}

		refreshPlayerUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync task, unbinds, unregisters the receivers and drops cached views, so onStart can
	 * set all of it up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();

		if (playlistExpandable)
		{
			if (!Audio593322_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}

		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// A bind is held from its request on, whether or not it is connected now.
		if (bindRequested)
		{
			unbindService(serviceConnection);

			serviceBound = false;
			bindRequested = false;
		}

		if (cacheBound)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioReceiver != null)
		{
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}

		if (ringtoneReceiver != null)
		{
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null)
		{
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// These views are looked up again on next use.
		trackTitleView = null;
		this.seekBar = null;

		hideRefreshItem();
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	/**
	 * A primary color of -1 means no swatch color, so the control bar keeps its background; the
	 * tint is then derived from the theme only if secondaryColor is also -1.
	 */
	@Override
	protected void onToolbarSwatchReady(int primaryColor, int secondaryColor)
	{
		if (primaryColor != -1)
		{
			toolbarColor = primaryColor;
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
			{
				layout.setBackgroundColor(toolbarColor);
			}
		}

		applyToolbarColors(secondaryColor);
	}

	@Override
	protected void setContentView()
	{
		this.setContentView(R.layout.audio_main);
	}

	/**
	 * Looks up the view lazily and ignores calls while it is missing; setTotalTime and
	 * setTrackTitle follow the same pattern.
	 */
	private void setCurrentTime(String timeText)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}

		if (currentTimeView != null)
		{
			currentTimeView.setText(timeText);
		}
	}

	private void setTotalTime(String timeText)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}

		if (totalTimeView != null)
		{
			totalTimeView.setText(timeText);
		}
	}

	private void setTrackTitle(String title)
	{
		// statusText is updated even when the view is missing, so saved state and the state
		// handlers still see the latest title.
		statusText = title;

		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}

		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	/**
	 * Applies the mode to the local playlist and to the service's playlist, stores it under
	 * PLAYLIST_MODE, updates the icon and shows the optional toast. When turning shuffle on, the
	 * service copy reuses the local shuffle order if its length matches the service's item count
	 * or the service list is empty, so both lists follow one order; otherwise the service list
	 * shuffles itself. Example: a local order of 12 with 12 service items is copied; with 11 items
	 * it is not.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}

		Playlist list = null;

		if (audioService != null)
		{
			list = audioService.getPlaylist();
		}

		if (list != null)
		{
			list.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean shouldShuffle = false;

				if (playlist != null)
				{
					if (playlist != null &&
							playlist.shuffleOrder != null
							&& (list.items == null ||
							list.items.size() == 0 ||
							playlist.shuffleOrder.size() == list.items.size()))
					{
						list.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
						shouldShuffle = true;
					}
				}

				if (!shouldShuffle)
				{
					list.shuffle();
				}
			}
		}

		updateShuffleIcon(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("PLAYLIST_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * One Toast is reused with its text replaced, so quick taps on shuffle or repeat update a
	 * single message instead of queueing several.
	 */
	private void showToast(String text)
	{
		if (!(text != null && text.length() > 0))
		{
			return;
		}

		if (toast == null)
		{
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null)
		{
			toast.setText(text);

			toast.show();
		}
	}

	/**
	 * Sets the mode on the service and on the local playlist, stores it under REPEAT_MODE and
	 * updates the icon; the service is told directly because its playlist may be a different
	 * object.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode,
							   String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}

		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}

		updateRepeatIcon(mode);

		SharedPreferences prefs = this.getPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	// Clears the track-info fields and scroll before new values are assigned.
	void resetTrackInfoState()
	{
		trackInfoTitle = "";
		trackInfoAlbum = "";
		trackInfoArtist = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
		trackInfoScrollY = 0;
	}

	// Writes the track-info fields into the dialog's views, when the dialog exists.
	void refreshTrackInfoViews()
	{
		prepareTrackInfoDialog();
	}

	// Does to the open track-info dialog what onPrepareDialog(2) does.
	void prepareTrackInfoDialog()
	{
		if (trackInfoDialog != null)
		{
			onPrepareDialog(2, trackInfoDialog);
		}
	}

	/**
	 * True for a non-null URI that differs from the last failed one; a null URI gives false.
	 */
	private boolean isNewBadHtml(String url)
	{
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Fills the track-info fields on the main thread and opens dialog 2. With no info, or the
	 * instance returned by StreamInfo.empty(), compared by reference, only the item's title shows.
	 * Otherwise the title gains two line breaks and the current song title, and the stream section
	 * lists status, current and unique listeners, peak, maximum and bitrate, one per line.
	 * Example: item Radio with song title News gives Radio, a blank line, then News.
	 */
	void showTrackInfo(final AudioItem item, final StreamInfo info)
	{
		trackInfoLoader = null;
		pendingTrackInfoItem = null;

		if (this.handler != null)
		{
			this.handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					removeDialog(3);

					if (info == null || info == StreamInfo.empty())
					{
						trackInfoTitle = item.title;
						trackInfoShoutcast = "";
					}
					else
					{
						String lineSeparator = System.getProperty("line.separator");
						String title = null;

						if (info.getSongTitle().length() > 0)
						{
							title = item.title
							+ lineSeparator
							+ lineSeparator
							+ info.getSongTitle();
						}
						if (title == null)
						{
							title = item.title;
						}

						trackInfoTitle = title;

						String status;
						// Any nonzero status counts as online.
						if (info.status != 0)
						{
							status = getString(R.string.metadata_status_online);
						}
						else
						{
							status = getString(R.string.metadata_status_offline);
						}
						status += lineSeparator;

						status += getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners);
						status += lineSeparator;

						status += getString(R.string.metadata_peak_listeners, info.peakListeners);
						status += lineSeparator;

						status += getString(R.string.metadata_max_listeners, info.maxListeners);
						status += lineSeparator;

						status += getString(R.string.metadata_bitrate, info.bitrate);

						trackInfoShoutcast = status;
					}

					trackInfoAlbum = "";
					trackInfoArtist = "";
					trackInfoYear = "";

					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					prepareTrackInfoDialog();
					showDialog(2);

					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// Hands the given playlist to the service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newList)
	{
		if (audioService != null && newList != null)
		{
			Playlist serviceList = audioService.getPlaylist();

			if (serviceList != null)
			{
				Playlist.prepareComparison();
				// The index matching runs only when this screen's playlist is not the service's
				// object and differs from it in any listed field; a null local playlist also
				// counts as different.
				if (playlist != serviceList &&
						!(playlist instanceof Playlist &&
								ObjectUtils.equals(serviceList.advanceMode, playlist.advanceMode) &&
								ObjectUtils.equals(serviceList.id, playlist.id) &&
								ObjectUtils.equals(serviceList.activityClassName, playlist.activityClassName) &&
								ObjectUtils.equals(serviceList.folder, playlist.folder) &&
								ObjectUtils.equals(serviceList.shuffleMode, playlist.shuffleMode) &&
								ObjectUtils.equals(serviceList.title, playlist.title) &&
								ObjectUtils.equals(serviceList.repeatMode, playlist.repeatMode) &&
								ObjectUtils.equals(serviceList.position, playlist.position) &&
								ObjectUtils.equals(serviceList.items, playlist.items) &&
								ObjectUtils.equals(serviceList.shuffleOrder, playlist.shuffleOrder)))
				{
					// A service holding some other playlist keeps its own index untouched.
					if (!serviceList.isSamePlaylist(newList))
					{
						return;
					}

					// The service's current track is located in the new list: at its old index if
					// the item there is still the same, then by equals, then by case-insensitive
					// URI. Example: a track at index 4 that now sits at index 6 is found by the
					// scan, and index 6 is selected. No match leaves the new list's own index.
					int oldCurrentIndex = serviceList.getCurrentIndex();
					int newPositionIndex = -1;

					if (oldCurrentIndex != -1)
					{
						AudioItem oldAudioItem = serviceList.getItem(oldCurrentIndex);
						AudioItem newAudioItem = audioService.getCurrentItem();

						if (AudioItem.isSameItem(oldAudioItem, newAudioItem))
						{
							newPositionIndex = oldCurrentIndex;
						}
					}

					if (newPositionIndex == -1)
					{
						AudioItem newAudioItem = audioService.getCurrentItem();

						if (newAudioItem != null)
						{
							List<AudioItem> newItems = newList.items;

							if (newItems != null && newAudioItem != null)
							{
								int newSize = newItems.size();
								for (int index = 0; index < newSize; index++)
								{
									AudioItem newItem = newItems.get(index);

									if (newAudioItem.equals(newItem))
									{
										newPositionIndex = index;
										break;
									}
								}
							}

							if (newPositionIndex == -1)
							{
								String newUri = newAudioItem.uri;

								if (newItems != null && newUri != null)
								{
									int newSize = newItems.size();
									for (int index = 0; index < newSize; index++)
									{
										AudioItem newItem = newItems.get(index);

										if (newUri.equalsIgnoreCase(newItem.uri))
										{
											newPositionIndex = index;
											break;
										}
									}
								}
							}
						}
					}

					if (newList.isValidIndex(newPositionIndex))
					{
						newList.setCurrentIndex(newPositionIndex);
					}
				}
				// The player state is copied whether or not an index matched, and the service then
				// takes the new list with start position 0.
				newList.playerState = audioService.getState();
			}

			audioService.setPlaylist(newList);
			audioService.startPosition = 0;
		}
	}

	/**
	 * Asks the manager service to load the playlist JSON, passing maxAge as MAX_AGE_MILLISECS; the
	 * result arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
	 */
	private void loadPlaylist(long maxAge)
	{
		Intent intent = new Intent("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.action.LOAD",
				null, this, Audio593322_PlaylistManager.class);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.FILENAME", "Audio593322_playlist.json");
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	/**
	 * The playlist is handed to the manager before the intent is sent, since the intent carries
	 * only the file name.
	 */
	private void savePlaylist()
	{
		Intent intent = new Intent("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.action.SAVE",
				null, this, Audio593322_PlaylistManager.class);
		intent.putExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.FILENAME", "Audio593322_playlist.json");
		Audio593322_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * The pause button shows, and play hides, only when playing is true and the service is on this
	 * playlist; every other case shows play.
	 */
	private void updateControls(boolean playing)
	{
		boolean playingPlaylist = false;

		if (playing && isPlayingPlaylist())
		{
			playingPlaylist = true;
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}

		if (playButton != null)
		{
			if (playingPlaylist)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}

		if (pauseButton != null)
		{
			if (playingPlaylist)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * With -1 the primary tint becomes the contrast color of the toolbar theme's color, when the
	 * theme attribute resolves; any other value is used as given. The secondary tint is derived
	 * from the theme color and the primary tint, falling back to the primary when there is no
	 * theme. Play, pause, prev, next and the time labels take the primary tint; shuffle and repeat
	 * take the secondary.
	 */
	private void applyToolbarColors(int color)
	{
		int theme;

		if (color == -1)
		{
			theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
			if (theme != 0)
			{
				color = ThemeUtils.getThemeColor(this, theme);
				color = ThemeUtils.getContrastColor(color);
				this.primaryColor = color;
			}
		}
		else
		{
			this.primaryColor = color;
		}

		int secondaryColor = this.primaryColor;
		theme = ThemeUtils.getAttrResId(this, R.attr.toolbar_theme);
		if (theme != 0)
		{
			secondaryColor = ThemeUtils.getThemeColor(this, theme);
			secondaryColor = ThemeUtils.getSecondaryColor(secondaryColor, this.primaryColor);
		}
		this.secondaryColor = secondaryColor;

		ImageView view;
		if ((view = (ImageView) findViewById(R.id.play)) != null)
		{
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (ImageView) findViewById(R.id.pause)) != null)
		{
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView textView;

		if ((textView = (TextView) findViewById(R.id.track_title)) != null)
		{
			textView.setTextColor(this.primaryColor);
		}

		if ((textView = (TextView) findViewById(R.id.time_current)) != null)
		{
			textView.setTextColor(this.primaryColor);
		}

		if ((view = (ImageView) findViewById(R.id.prev)) != null)
		{
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (ImageView) findViewById(R.id.next)) != null)
		{
			view.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (ImageView) findViewById(R.id.indicator_shuffle)) != null)
		{
			view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		if ((view = (ImageView) findViewById(R.id.indicator_repeat)) != null)
		{
			view.setColorFilter(this.secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		if ((textView = (TextView) findViewById(R.id.time_total)) != null)
		{
			textView.setTextColor(this.primaryColor);
		}
	}

	/**
	 * Sequential shows the shuffle drawable in the secondary tint; shuffle only switches the tint
	 * to primary and keeps the current drawable.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);

		if (button != null)
		{
			switch (shuffleMode)
			{
			case SEQUENTIAL:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SHUFFLE:
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * ONE_TRACK swaps to the repeat-one drawable in the primary tint; ALL_TRACKS uses the plain
	 * repeat drawable in the primary tint, and OFF the same drawable in the secondary tint.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		ImageView button = (ImageView) findViewById(R.id.indicator_repeat);

		if (button != null)
		{
			switch (repeatMode)
			{
			case OFF:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ALL_TRACKS:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
				button.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				button.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Posts the blink task once after the scheduler's interval; running keeps a second call from
	 * posting it again while it is active.
	 */
	private void startBlinking()
	{
		if (blinker != null)
		{
			BlinkScheduler scheduler = blinker;

			if (!scheduler.running)
			{
				scheduler.handler.postDelayed(scheduler.task, scheduler.interval);
				scheduler.running = true;
			}
		}
	}

	/**
	 * Stops the scheduler and forces the time label visible, so stopping between blinks never
	 * leaves it hidden. Nothing happens before the label has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinker != null && currentTimeView != null)
		{
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Write-settings access needs an explicit grant only from Android M on; earlier versions
	 * always give true.
	 */
	private boolean canWriteSettings()
	{
		boolean result = true;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			result = Settings.System.canWrite(this);
		}
		return result;
	}

	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
	}

	/**
	 * The same click listener serves OK and Cancel and tells them apart by its which argument.
	 */
	private void showPermissionDialog(String message,
									  DialogInterface.OnClickListener clickListener,
									  DialogInterface.OnCancelListener cancelListener)
	{
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this);

		builder.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener);

		Dialog dialog =
				builder.create();

		dialog.show();
	}

	/**
	 * Expands the refresh action view as a progress indicator when the menu item exists; otherwise
	 * records the request in progressStartPending for onCreateOptionsMenu.
	 */
	private void showRefreshItem()
	{
		boolean pending = true;

		if (refreshMenuItem != null)
		{
			pending = false;
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}

		progressStartPending = pending;
	}

	private void hideRefreshItem()
	{
		if (refreshMenuItem != null)
		{
			android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
		}

		progressStartPending = false;
	}

	/**
	 * Receives the ringtone service's RINGTONE_SET and ERROR broadcasts registered in onStart.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!"com.torvara.songs.zahrahits.SetRingtoneService.RINGTONE_SET".equals(action))
			{
				"com.torvara.songs.zahrahits.SetRingtoneService.ERROR".equals(action);
			}
		}
	}

	/**
	 * Reacts to the playlist manager's results. A loaded or expanded playlist replaces the local
	 * one, keeps the effective shuffle and repeat modes, is synced into the service and shown; a
	 * missing saved playlist starts expansion; an expansion error hides the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Whether the service was on the previous local playlist is checked before that
				// playlist is replaced; a service with no playlist also counts.
				boolean updateService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist list = Audio593322_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getEffectiveShuffleMode());

					updateRepeatIcon(getEffectiveRepeatMode());

					// A freshly loaded list is saved back through the manager at once.
					savePlaylist();

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					refreshPlayerUi();

					if (audioService != null && isPlayingPlaylist()
							&& audioService.getState() == AudioService.State.Paused)
					{
						startBlinking();
					}
				}
				return;
			}

			if ("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
				return;
			}

			if ("com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;

				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
				{
					updateService = false;
				}

				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();

				Playlist list = Audio593322_PlaylistManager.getCurrentPlaylist();
				if (list != null)
				{
					playlist = list;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshAdapter();

					updateShuffleIcon(getEffectiveShuffleMode());

					updateRepeatIcon(getEffectiveRepeatMode());

					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				hideRefreshItem();
				return;
			}

			if (!"com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.torvara.songs.zahrahits.Audio593322.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.torvara.songs.zahrahits.PlaylistManager.extra.STATUS");
				if (statusStr != null)
				{
					// valueOf throws IllegalArgumentException for a status string that is not a
					// PlaylistStatus name.
					PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideRefreshItem();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}

	/**
	 * Mirrors service broadcasts in the control bar, but only while the service is on this
	 * playlist; other broadcasts are dropped before their action is checked.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if (!isPlayingPlaylist())
			{
				return;
			}

			if ("com.torvara.songs.zahrahits.broadcast.STATE_CHANGED".equals(action))
			{
				String state = intent.getStringExtra("com.torvara.songs.zahrahits.extra.STATE");
				intent.getIntExtra("com.torvara.songs.zahrahits.extra.PLAYER_TYPE", 0);

				// The STATE extra must hold a State name; a missing extra makes valueOf throw.
				switch (AudioService.State.valueOf(state))
				{
				case Preparing:
					if (audioService != null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					updateControls(true);
					stopBlinking();
					if (seekBar != null)
					{
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				// Stopped keeps the no-track text but blanks any other title.
				case Stopped:
					resetProgress();
					updateControls(false);
					stopBlinking();
					if (statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle("");
					}
					break;
				case Playing:
					refreshPlayerUi();
					updateControls(true);
					stopBlinking();
					break;
				// Paused shows the play button and blinks the time label.
				case Paused:
					updateControls(false);
					startBlinking();
					break;
				default:
					break;
				}

				// Every state change, handled or not, redraws the list.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
				return;
			}

			if ("com.torvara.songs.zahrahits.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.torvara.songs.zahrahits.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
				return;
			}

			if ("com.torvara.songs.zahrahits.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Empty text shows the no-track string; while the service is stopped, other text
				// is blanked unless the no-track string is already showing.
				String text = intent.getStringExtra("com.torvara.songs.zahrahits.extra.NOW_PLAYING_TEXT");
				if (text != null && text.length() != 0)
				{
					if (audioService != null && audioService.getState() == AudioService.State.Stopped
							&& statusText != null
							&& !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				else
				{
					text = getString(R.string.no_track);
				}
				setTrackTitle(text);
				return;
			}

			if (!"com.torvara.songs.zahrahits.broadcast.TRACK_CHANGED".equals(action)
					&& "com.torvara.songs.zahrahits.broadcast.ERROR".equals(action))
			{
				String message = intent.getStringExtra("com.torvara.songs.zahrahits.extra.ERROR_MESSAGE");
				if (message != null)
				{
					setTrackTitle(message);
				}
			}
		}
	}

	/**
	 * Reconciles cache records with the playlist and the player on a background thread, reading
	 * the activity's fields through activity. It returns whether any record changed, so
	 * onPostExecute redraws the list once.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Object, Object>
	{
		Audio593322 activity;

		@Override
		protected Object doInBackground(Object[] args)
		{
			Playlist list = activity.playlist;
			boolean changedStatus = false;

			if (list != null
					&& activity.audioCacheService != null)
			{
				String state = Environment.getExternalStorageState();
				// Read-only storage still counts as available, since only the presence of cached
				// files is checked.
				boolean cacheAvailable = Environment.MEDIA_MOUNTED.equals(state)
						|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();

				// With the audio service bound, status also follows playback; without it only
				// pinning and downloaded state are checked.
				if (activity.audioService != null)
				{
					boolean playingPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

					AudioItem playerAudioItem;

					if (playingPlaylist)
					{
						playerAudioItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// An empty item stands for no current track when the service is on another
						// playlist.
						playerAudioItem = AudioItem.empty();
					}

					int size = activity.playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null)
						{
							String url = audioItem.uri;

							boolean playerAudioItemMatches = false;
							if (playerAudioItem != null
									&& audioItem.uri != null
									&& playerAudioItem.uri != null)
							{
								// URIs are compared after normalizeUri and without case, so
								// different spellings of the playing item's URI still match.
								playerAudioItemMatches = AudioItem.normalizeUri(audioItem.uri)
										.equalsIgnoreCase(AudioItem.normalizeUri(playerAudioItem.uri));
							}

							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem item = activity.audioCacheService.getItem(url);

								// Pinned records lose the pin when storage is unavailable or the
								// file is gone. Unpinned downloaded records gain a pin when the
								// file exists and drop to NONE when it does not.
								if (item.pinned)
								{
									if (!(cacheAvailable && activity.isCachedFilePresent(item.filename)))
									{
										activity.audioCacheService.setItemPinned(url, false);
										changedStatus = true;
									}
								}
								else if (item.status == CacheItem.CacheStatus.DOWNLOADED)
								{
									if (cacheAvailable && activity.isCachedFilePresent(item.filename))
									{
										activity.audioCacheService.setItemPinned(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
									changedStatus = true;
								}

								CacheItem.CacheStatus stateStatus = item.status;

								// Queued downloads start when auto-download is on, only for remote
								// tracks that are not live streams. A record marked playing or
								// streaming that is not the player's current item becomes STOPPED.
								if (autoDownload &&
										stateStatus == CacheItem.CacheStatus.QUEUED)
								{
									if (audioItem.isRemote() && !audioItem.trackType.isLiveStream())
									{
										activity.audioCacheService.requestDownload(audioItem.uri);
									}
								}
								else if ((stateStatus == CacheItem.CacheStatus.PLAYING ||
										stateStatus == CacheItem.CacheStatus.STREAMING)
										&& (!playingPlaylist || !playerAudioItemMatches))
								{
									activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.STOPPED);
									changedStatus = true;
								}
							}

							// The player's current item becomes STREAMING or PLAYING while playing
							// and PAUSED while paused; in any other state it is left as it is.
							if (playingPlaylist && playerAudioItemMatches)
							{
								CacheItem.CacheStatus status;
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										status = CacheItem.CacheStatus.STREAMING;
									}
									else
									{
										status = CacheItem.CacheStatus.PLAYING;
									}
								}
								else
								{
									if (!activity.audioService.isPaused())
									{
										continue;
									}
									status = CacheItem.CacheStatus.PAUSED;
								}
								activity.audioCacheService.setItemStatus(url, status);
								changedStatus = true;
							}
						}
					}
				}
				else
				{
					int size = activity.playlist.size();

					for (int index = 0; index < size && !isCancelled(); index++)
					{
						AudioItem audioItem = activity.playlist.getItem(index);

						if (audioItem != null)
						{
							String url = audioItem.uri;

							if (activity.audioCacheService.containsItem(url))
							{
								CacheItem item = activity.audioCacheService.getItem(url);

								// Here a pinned item whose file is present, or an unpinned item
								// that is not DOWNLOADED, is skipped; any other record found in
								// the cache is changed and flagged.
								if (item.pinned)
								{
									if (cacheAvailable && activity.isCachedFilePresent(item.filename))
									{
										continue;
									}
									activity.audioCacheService.setItemPinned(url, false);
								}
								else
								{
									if (item.status != CacheItem.CacheStatus.DOWNLOADED)
									{
										continue;
									}

									if (cacheAvailable && activity.isCachedFilePresent(item.filename))
									{
										activity.audioCacheService.setItemPinned(url, true);
									}
									else
									{
										activity.audioCacheService.setItemStatus(url, CacheItem.CacheStatus.NONE);
									}
								}
								changedStatus = true;
							}
						}
					}
				}
			}

			return changedStatus;
		}

		@Override
		protected void onCancelled()
		{
		}

		@Override
		protected void onPostExecute(Object result)
		{
			// The result is changedStatus, boxed as a Boolean; nothing is redrawn after a cancel
			// or when no record changed.
			boolean changedStatus = (Boolean) result;

			if (!isCancelled() && (changedStatus))
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}
	}
}
