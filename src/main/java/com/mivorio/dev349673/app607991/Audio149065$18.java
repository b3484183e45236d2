/*
 * Shows the track-info dialog for one item with only its title and description filled, clearing
 * artist, album, year and shoutcast; it matches the null-TrackInfo path of Audio149065$17, except
 * that access$5500 is called before the fields are set.
 */
package com.mivorio.dev349673.app607991;

final class Audio149065$18
  implements Runnable
{
  final Audio149065 outer;
  final AudioItem item;

  Audio149065$18(Audio149065 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void run()
  {
    this.outer.removeDialog(3);
    Audio149065.access$5300(this.outer);
    Audio149065.access$5500(this.outer);
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    Audio149065.access$5100(this.outer);
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
