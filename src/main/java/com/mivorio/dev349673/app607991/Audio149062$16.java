/*
 * Stream metadata listener tied to one audio item: results are shown as that item's track info,
 * and error codes -1 and -3 store the failing URL on the parent.
 */
package com.mivorio.dev349673.app607991;

final class Audio149062$16
	implements StreamMetadataListener
{
	final Audio149062 parent;
	private final AudioItem audioItem;
	
	@Override
	public void onResult(ShoutcastInfo si)
	{
		parent.showTrackInfo(audioItem, si);
	}

	public void onError(String url, int code)
	{
		switch(code) {
		case -1:
		case -3: 
			parent.lastFailedUri = url;
			break;
		}
	}
	
	Audio149062$16(Audio149062 audio149062, AudioItem audioitem)
	{
		parent = audio149062;
		audioItem = audioitem;
	}
};
