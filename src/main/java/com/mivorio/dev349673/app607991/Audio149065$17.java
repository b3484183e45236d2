/*
 * Callback that fills the activity's track-info fields for one item, removing dialog 3 and then
 * showing dialog 2. A null TrackInfo leaves artist, album and year as empty strings, while the
 * title and description always come from the item and the shoutcast field is always cleared.
 */
package com.mivorio.dev349673.app607991;

final class Audio149065$17
  implements TrackInfoCallback
{
  final Audio149065 outer;
  final AudioItem item;

  Audio149065$17(Audio149065 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onTrackInfoLoaded(TrackInfo trackInfo)
  {
    this.outer.removeDialog(3);
    Audio149065.access$5300(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.outer.trackInfoArtist = trackInfo.artist;
      this.outer.trackInfoAlbum = trackInfo.album;
      this.outer.trackInfoYear = trackInfo.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio149065.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    Audio149065.access$5500(this.outer);
    this.outer.showDialog(2);
  }
}
