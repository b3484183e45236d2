/*
 * Passes the result of a stream metadata lookup for one AudioItem to Audio150215: a result is
 * shown through showTrackInfo, while error codes -3 and -1 store the returned HTML in lastBadHtml,
 * and any other code is ignored.
 */
package com.mivorio.dev349673.app607991;

final class Audio150215$16 implements StreamMetadataListener {
    final Audio150215 this$0;
    final AudioItem val$ai;
    
    Audio150215$16(final Audio150215 this$0, final AudioItem val$ai) {
        this.this$0 = this$0;
        this.val$ai = val$ai;
    }
    
    @Override
    public final void onResult(final ShoutcastInfo shoutcastInfo) {
        this.this$0.showTrackInfo(this.val$ai, shoutcastInfo);
    }
    
    public final void onError(final String lastBadHtml, final int n) {
        if (n == -3 || n == -1) {
            this.this$0.lastBadHtml = lastBadHtml;
        }
    }
}
