/*
 * Shows the track info dialog (id 2) for an item without fetched metadata. It first removes dialog
 * 3 and any open dialog, then fills only the title and description and blanks the artist, album,
 * year and stream fields.
 */
package com.mivorio.dev349673.app607991;

final class ShowTrackInfoRunnable implements Runnable {
    final Audio146017 activity;
    final AudioItem item;

    ShowTrackInfoRunnable(final Audio146017 activity,
            final AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void run() {
        activity.removeDialog(3);
        activity.destroyTrackInfoDialog();
        activity.dismissDialog();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.loadCoverArt();
        // The flag and the cover art are set before showDialog, so the dialog is built with the
        // current values.
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
