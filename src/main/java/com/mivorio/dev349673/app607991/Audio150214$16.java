package com.mivorio.dev349673.app607991;

final class Audio150214$16 implements StreamMetadataListener
{
	/**
	 * This is the outer-class this class is created inside
	 */
	final Audio150214			owner;
	
	final AudioItem			item;
	
	Audio150214$16(Audio150214 p, AudioItem n)
	{
		this.owner		=	p;
		
		item	=	n;
	} /* End of Audio150214$16() */

	
	@Override public final void onResult(ShoutcastInfo info)
	{
		owner.showTrackInfo(item, info);
	}
		
		
	public final void onTrackError(String url, int statusCode)
	{
		// Only codes -3 and -1 record the url in owner.lastBadHtml. Any other code is ignored.
		if ((statusCode == -3) || (statusCode == -1))
			owner.lastBadHtml	=	url;
	}
		
}
