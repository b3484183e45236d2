package com.mivorio.dev349673.app607991;

/**
 * Tags read from a file or asset; a field is null or "" when the file has no such tag.
 */
public class FileInfo {
	public String title, album, artist, year;
	/** True when tags were read. */
	public boolean isValid;

	/** No tags: all fields "". */
	public static FileInfo empty() {
		FileInfo info = new FileInfo();
		info.title = info.album = info.artist = info.year = "";
		return info;
	}
}
