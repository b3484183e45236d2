/*
 * Fills the activity's track info fields once metadata arrives and then shows dialog 2. Title and
 * description always come from the AudioItem, while artist, album and year come from the
 * TrackInfo.
 */
package com.mivorio.dev349673.app607991;

final class TrackInfoLoadedCallback implements TrackInfoCallback {
    final Audio146017 activity;
    final AudioItem item;

    TrackInfoLoadedCallback(final Audio146017 activity,
            final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onTrackInfoLoaded(final TrackInfo info) {
        activity.removeDialog(3);
        activity.destroyTrackInfoDialog();
        activity.trackInfoTitle = item.title;
        // A null TrackInfo still opens the dialog, with artist, album and year set to empty
        // strings rather than left at earlier values.
        if (info != null) {
            activity.trackInfoArtist = info.artist;
            activity.trackInfoAlbum = info.album;
            activity.trackInfoYear = info.year;
        } else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadCoverArt();
        activity.showingTrackInfo = true;
        // Any open dialog is dismissed only after the fields are set, just before dialog 2 is
        // shown.
        activity.dismissDialog();
        activity.showDialog(2);
    }
}
