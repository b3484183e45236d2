/*
 * Receives stream metadata for one item, passes a successful result to the owning Audio149657 to
 * display, and keeps the response text for two failure codes.
 */
package com.mivorio.dev349673.app607991;

final class Audio149657$16 implements StreamMetadataListener {
        final Audio149657 outer;
		private final AudioItem item;
		
		Audio149657$16(Audio149657 audio149657, AudioItem item) {
			this.outer = audio149657;
			this.item = item;
		}

		@Override
		public final void onResult(ShoutcastInfo info) {
			outer.showTrackInfo(item, info);
		}

		public final void onLoadFailed(String html, int statusCode) {
			// Keep the response text for these failure codes
			if (statusCode == -3
					|| statusCode == -1) {
				// Overwrites lastBadHtml; other status codes leave the previous value untouched.
				outer.lastBadHtml = html;
			}
		}
    }
