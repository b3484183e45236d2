/*
 * Listener tied to one Audio149661 and AudioItem: a metadata result is shown as that item's track
 * info, and HTML from a bad response is kept only for codes -3 and -1.
 */
package com.mivorio.dev349673.app607991;

final class Audio149661$16 implements StreamMetadataListener {
    final Audio149661 outer;
    final AudioItem item;

    Audio149661$16(final Audio149661 outer, final AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onResult(final ShoutcastInfo track) {
        this.outer.showTrackInfo(this.item, track);
    }

    public final void onBadHtml(final String badHtml, final int code) {
        if (((code == -3) || (code == -1)))
            this.outer.lastBadHtml = badHtml;
    }
}
