package com.torvara.songs.zahrahits;

/**
 * The listener object used when attempting to resolve the stream info
 * for a track.
 */
final class TrackInfoResolveListener implements
ShoutcastFetcher.ResolveListener {
	final Audio593322      owner;

	final AudioItem        item;


	TrackInfoResolveListener( Audio593322 owner, AudioItem item ) {
		this.owner = owner;
		this.item = item;
	}

    @Override
	public final void onResolved( StreamInfo resolved ) {
		// The result is passed on with the item it was requested for.
		owner.showTrackInfo( item, resolved );
	}

    @Override
	public final void onFailed( String html, int statusCode ) {
		// Only status codes -3 and -1 keep the returned HTML. Every other failure is dropped with
		// no further action.
		if ( statusCode == -3
		     || statusCode == -1 ) {
			owner.lastBadHtml = html;
		}
	}
}
