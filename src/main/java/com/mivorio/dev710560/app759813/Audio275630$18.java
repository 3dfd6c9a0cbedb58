package com.mivorio.dev710560.app759813;

final class Audio275630$18 implements Runnable {
    
    Audio275630$18(Audio275630 activity, AudioItem $anonymous0) {
        this.activity = activity;
        this.item = $anonymous0;
    }
    
    @Override
    public final void run() {
        activity.removeDialog(3);
        Audio275630.access$5100(activity);
        Audio275630.access$5300(activity);
        activity.trackTitle = item.title;
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackShoutcast = "";
        activity.trackDescription = item.description;
        Audio275630.access$4900(activity);
        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
    
    final AudioItem item;
    final Audio275630 activity;
}
