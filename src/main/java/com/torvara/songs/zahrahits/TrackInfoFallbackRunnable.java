package com.torvara.songs.zahrahits;

/**
 * Shows the track info dialog with only the title and description, leaving the other fields empty.
 */
final class TrackInfoFallbackRunnable implements Runnable {

	final Audio593322      owner;

	final AudioItem        item;


	TrackInfoFallbackRunnable(Audio593322 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void run() {

		// Shows the track info dialog with only the title and description filled in.
		// Dialog ids: 3 = getting track info, 2 = showing track info

		owner.  removeDialog( 3 );
		owner.     resetTrackInfoState();
		// Unlike TrackInfoCallback, the dialog is prepared before the fields are assigned. The
		// views are refreshed only once every field is set.
		owner.   prepareTrackInfoDialog();
		owner.      trackInfoTitle              = item.title;
		owner.      trackInfoArtist             = "";
		owner.      trackInfoAlbum              = "";
		owner.      trackInfoYear               = "";
		owner.      trackInfoShoutcast          = "";
		owner.      trackInfoDescription        = item.description;

		owner.   refreshTrackInfoViews();
		owner.   showingTrackInfo = true;
		owner.   showDialog( 2 );

	} // run
}
