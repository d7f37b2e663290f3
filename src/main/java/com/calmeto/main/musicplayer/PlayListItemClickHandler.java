/*
 * Forwards a playlist row tap to the shared MusicQueue, asking it to play the tapped position and
 * track with the flag set to true.
 */
package com.calmeto.main.musicplayer;

import com.syrenor.spn.music.AudioBean;
import com.syrenor.spn.music.MusicQueue;

public final class PlayListItemClickHandler implements PlayListDialog.OnMusicSelectedListener {

    PlayListItemClickHandler() {
    }

    @Override
    public void onMusicSelected(int index, AudioBean audio) {
        MusicQueue.INSTANCE.play(index, audio, true);
    }
}
