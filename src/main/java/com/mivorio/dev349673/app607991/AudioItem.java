package com.mivorio.dev349673.app607991;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri is its cache key too: a stream or file URL, a file path, or an
 * asset name relative to the playlist's folder.
 */
public class AudioItem implements Parcelable {

	/**
	 * What a track entry is, by the word in the screen's _track_types array.
	 */
	public enum TrackType {
		ASSET("asset"), FILE("file"), REMOTE("remote"), STREAM("stream"), PLAYLIST("playlist");

		public final String word;

		TrackType(String word) {
			this.word = word;
		}

		/** A live stream: its info comes from the stream server, and it is never downloaded. */
		public boolean isLive() {
			return this == STREAM;
		}

		/** An unknown word counts as a bundled asset, the plainest track. */
		public static TrackType fromWord(String word) {
			for (TrackType type : values()) {
				if (type.word.equalsIgnoreCase(word == null ? "" : word.trim())) {
					return type;
				}
			}
			return ASSET;
		}
	}

	private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.ASSET);

	public String title, description;
	public String artist, album, year;
	public String uri;
	public TrackType source;

	public AudioItem(String uri, String title, String description, TrackType source) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.source = source;
	}

	/** The "no item" singleton, used when another playlist is playing. */
	public static AudioItem empty() {
		return EMPTY;
	}

	public boolean isAsset() {
		return source == TrackType.ASSET;
	}

	/** Can be put in the audio cache. */
	public boolean isDownloadable() {
		return source == TrackType.REMOTE;
	}

	/** A web item, whose uri is worth showing to others. */
	public boolean isRemote() {
		return source == TrackType.REMOTE || source == TrackType.STREAM;
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		return a == null ? b == null : a.isSameAs(b);
	}

	/** The same track: the same uri and type. The empty item is the same as no real item. */
	public boolean isSameAs(AudioItem other) {
		if (other == this) {
			return true;
		}
		return other != null && other != EMPTY && this != EMPTY && uri != null && uri.equals(other.uri)
				&& source == other.source;
	}

	@Override
	public boolean equals(Object other) {
		return other instanceof AudioItem && isSameAs((AudioItem) other);
	}

	@Override
	public int hashCode() {
		return uri == null ? 0 : uri.hashCode();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(uri);
		out.writeString(title);
		out.writeString(description);
		out.writeString(source.name());
		out.writeString(artist);
		out.writeString(album);
		out.writeString(year);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
