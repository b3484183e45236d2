/*
 * Listener that passes a stream metadata result to showTrackInfo for its item and keeps the
 * response HTML for certain error codes.
 */
package com.mivorio.dev349673.app607991;

final class TrackLoadHandler implements StreamMetadataListener
{
	final Audio149660 audio;
	  private final AudioItem item;

	  TrackLoadHandler(Audio149660 audio, AudioItem item)
	  {
	this.audio = audio;
	this.item = item;
	  }

	  @Override
	  public final void onResult(ShoutcastInfo info)
	  {
	audio.showTrackInfo(this.item, info);
	  }

	  public final void onError(String html, int errorCode)
	  {
	// Only these two codes store the HTML in lastBadHtml; any other error is dropped without
	// action.
	if (errorCode == -3 || errorCode == -1)
		audio.lastBadHtml = html;
	  }
}
