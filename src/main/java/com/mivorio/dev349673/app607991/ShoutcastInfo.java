package com.mivorio.dev349673.app607991;

/**
 * The status of a SHOUTcast stream, as its server's "7.html" page gives it.
 */
public class ShoutcastInfo {

	private static final ShoutcastInfo EMPTY = new ShoutcastInfo();

	/** STREAMSTATUS: not 0 when the stream is on the air. */
	public int online;
	public int currentListeners, uniqueListeners, peakListeners, maxListeners, bitrate;
	public String songTitle = "";

	/** "No stream data"; compared by reference. */
	public static ShoutcastInfo empty() {
		return EMPTY;
	}

	public String getSongTitle() {
		return songTitle == null ? "" : songTitle;
	}
}
