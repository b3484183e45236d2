/*
 * Callback bound to one Audio149659 and AudioItem: a result shows that item's stream metadata, and
 * a failed load keeps the returned HTML only for codes -3 and -1.
 */
package com.mivorio.dev349673.app607991;

final class Audio149659$16 implements StreamMetadataListener {
    final Audio149659 audio;
    final AudioItem item;

    Audio149659$16(Audio149659 audio149659, AudioItem audioItem) {
        audio = audio149659;
        item = audioItem;
    }

    @Override
    public final void onResult(ShoutcastInfo shoutcastInfo) {
        audio.showTrackInfo(item, shoutcastInfo);
    }

    public final void onLoadFailed(String html, int code) {
        if(code == -3 || code == -1) {
            audio.lastBadHtml = html;
        }
    }
}
