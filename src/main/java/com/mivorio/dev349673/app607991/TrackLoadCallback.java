/*
 * Passes a loaded ShoutcastInfo, together with the item, to the activity and keeps the message
 * from error status updates.
 */
package com.mivorio.dev349673.app607991;

final class TrackLoadCallback implements TrackLoader.TrackLoadListener {
  final Audio145356  activity;
  final AudioItem  item;

  TrackLoadCallback(Audio145356  audio  , AudioItem  audioItem)
  {
    super();
    this.activity   = audio;
    this.item = audioItem;
  }

  @Override
  public final void onLoaded(ShoutcastInfo shoutcastinfo)
  {
    Audio145356.access$3300(activity, item, shoutcastinfo);
  }

  @Override
  public final void onStatus(String message , int status)
  {
    // Only statuses -3 and -1 store the message in trackError; all other statuses are ignored.
    if (status == -3 || status == -1)
    {
      // error status: keep the message
      activity.trackError = message;
    }
  }
}
