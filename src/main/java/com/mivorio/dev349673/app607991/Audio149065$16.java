/*
 * Passes stream metadata for one item to the activity's showTrackInfo; on error code -3 or -1 it
 * keeps the response text in lastBadHtml.
 */
package com.mivorio.dev349673.app607991;

final class Audio149065$16
  implements StreamMetadataListener
{
  final Audio149065 outer;
  final AudioItem item;

  Audio149065$16(Audio149065 activity, AudioItem audioItem)
  {
    this.outer = activity;
    this.item = audioItem;
  }

  @Override
  public final void onResult(ShoutcastInfo info)
  {
    this.outer.showTrackInfo(this.item, info);
  }

  public final void onError(String response, int errorCode)
  {
    if ((errorCode == -3) || (errorCode == -1))
      this.outer.lastBadHtml = response;
  }
}
