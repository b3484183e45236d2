/*
 * Listener bound to one Audio149662 and one AudioItem: it forwards a ShoutcastInfo result to
 * Audio149662.access$3300 and records the message of some status changes.
 */
package com.mivorio.dev349673.app607991;

final class Audio149662$16 implements StreamMetadataTask.TrackLoadListener
{
	
	final Audio149662 this$0;
	final AudioItem val$item;
	
	Audio149662$16(Audio149662 audio149662, AudioItem audioitem)
	{
		this$0 = audio149662;
		val$item = audioitem;
	}
	
	@Override
	public final void handleResult(ShoutcastInfo info)
	{
		Audio149662.access$3300(this$0, val$item, info);
	}
	
	
	@Override
	public final void onStatusChanged(String s, int i)
	{
		// Codes -3 and -1 both store the message in lastBadHtml. Every other code is ignored.
		switch (i) {
			case -3:
				this$0.lastBadHtml = s;
				break;
			case -1:
				this$0.lastBadHtml = s;
				break;
		}
	}
}
