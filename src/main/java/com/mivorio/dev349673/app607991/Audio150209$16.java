/*
 * Passes stream info loaded for one item to Audio150209 through access$3300, and stores the error
 * message in outer.lastStreamError only for error codes -3 and -1, ignoring every other code.
 */
package com.mivorio.dev349673.app607991;

final class Audio150209$16 implements StreamMetadataTask.TrackLoadListener {

    final Audio150209 outer;

    final AudioItem item;

    Audio150209$16(Audio150209 audio, AudioItem audioitem) {
        outer = audio;
        item = audioitem;
    }

    @Override
    public final void onInfoLoaded(ShoutcastInfo info) {
        Audio150209.access$3300(outer, item, info);
    }

    @Override
    public final void onError(String message, int errorCode) {
        if (errorCode == -3 || errorCode == -1) {
            outer.lastStreamError = message;
        }
    }
}
