/*
 * Removes the owner's getting-track-info dialog (id 3) and shows a long toast reporting that track
 * info could not be fetched.
 */
package com.torvara.songs.zahrahits;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {

	final Audio593322      owner;


	TrackInfoErrorRunnable(Audio593322 owner) {
		this.owner = owner;
	}

    @Override
	public final void run() {
		// Dialog id 3: getting track info
		owner.removeDialog( 3 );
		Toast.makeText( owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG       ).show();
	}
}
