package com.torvara.songs.zahrahits;

/**
 * Callback that fills in the track info state from the resolved metadata
 * and shows the track info dialog.
 */
final class TrackInfoCallback implements InfoCallback {

	final Audio593322      owner;
	final AudioItem        item;


	TrackInfoCallback(Audio593322 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onTrackInfo( final TrackMetadata md ) {

		// Dialog ids: 3 = getting track info, 2 = showing track info
		owner.removeDialog( 3 );
		// Resetting before assigning keeps no values from a previously shown track.
		owner. resetTrackInfoState();

		owner.trackInfoTitle            = item.title;

		if ( md != null ) {
			owner.trackInfoArtist =   md.artist;
			owner.trackInfoAlbum =    md.album;
			owner.trackInfoYear =     md.year;
		}
		else {
			// Null metadata leaves artist, album and year empty rather than null.
			owner.trackInfoArtist =
			owner.trackInfoAlbum =
			owner.trackInfoYear = "";
		}

		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.  refreshTrackInfoViews();
		// The flag is set and the dialog prepared before showDialog(2), after all fields hold
		// their values.
		owner.  showingTrackInfo = true;
		owner.  prepareTrackInfoDialog();

		owner.  showDialog( 2 );

    } // method onTrackInfo(TrackMetadata)
}
