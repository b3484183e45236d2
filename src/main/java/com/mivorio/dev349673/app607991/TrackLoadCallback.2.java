/*
 * Passes stream metadata and its item to the activity's showTrackInfo. For error codes -3 and -1
 * the message string is stored in lastHtml; other codes are ignored.
 */
package com.mivorio.dev349673.app607991;

final class TrackLoadCallback implements StreamMetadataListener {
    final AudioItem item;
    final Audio148981 this$0;

    TrackLoadCallback(Audio148981 audio, AudioItem audioitem)
    {
        this$0 = audio;
        item = audioitem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastinfo)
    {
        this$0.showTrackInfo(item, shoutcastinfo);
    }

    public final void onError(String s, int i)
    {
        if (i == -3 || i == -1)
        {
            this$0.lastHtml = s;
        }
    }
}
