/*
 * Passes stream metadata results for one AudioItem to the activity's showTrackInfo, and keeps the
 * HTML from errors at positions -3 or -1 on the activity.
 */
package com.mivorio.dev349673.app607991;

final class AudioItemSourceListener implements StreamMetadataListener {
    final Audio146017 activity;
    final AudioItem item;

    AudioItemSourceListener(Audio146017 activity, AudioItem audioItem) {
        this.activity = activity;
        this.item = audioItem;
    }

    @Override
    public void onResult(ShoutcastInfo info) {
        activity.showTrackInfo(item, info);
    }

    public void onError(String html, int position) {
        // Errors at any other position are dropped, leaving lastBadHtml unchanged.
        if (position == -3 || position == -1) {
            activity.lastBadHtml = html;
        }
    }
}
