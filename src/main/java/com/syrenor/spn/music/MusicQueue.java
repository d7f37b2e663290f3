/*
 * Holds the audio lists and the single play queue as static state, and moves playback between
 * queue entries by swapping currentAudio and notifying one listener. The list setters rebuild
 * their lists in place under the INSTANCE lock, numbering converted entries from zero so that each
 * AudioBean's index matches its list position. playAt, playNext and playPrevious look up tracks by
 * those indexes and call play, which sets the old track's state to 0 and the new one's to 1 before
 * notifying. currentAudio must be assigned directly before any navigation call, because those
 * calls assume it is non-null; flag 2 marks a played track.
 */
package com.syrenor.spn.music;

import kotlin.jvm.internal.Intrinsics;

import com.syrenor.dao.gen.DownloadItemData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import us.zaltemex.common.cache.ThreadPools;

public final class MusicQueue {
    public static volatile AudioBean currentAudio;
    public static final MusicQueue INSTANCE;
    private static List<AudioBean> localAudios;
    private static List<AudioBean> downloadAudios;
    private static List<AudioBean> videoAudios;
    private static List<AudioBean> completedDownloads;
    private static List<AudioBean> playQueue;
    private static MusicQueue.TrackChangeListener trackChangeListener;

    private MusicQueue() {
    }

    /**
     * Returns the live list, not a copy, as the other getters do; callers see later rebuilds, and
     * their own edits change the shared state.
     */
    public final List<AudioBean> getLocalAudios() {
        return localAudios;
    }

    public final List<AudioBean> getDownloadAudios() {
        return downloadAudios;
    }

    public final List<AudioBean> getVideoAudios() {
        return videoAudios;
    }

    public final List<AudioBean> getCompletedDownloads() {
        return completedDownloads;
    }

    public final List<AudioBean> getPlayQueue() {
        return playQueue;
    }

    /**
     * Installs the caller's list object itself, unlike replacePlayQueue, which refills the
     * existing list.
     */
    public final void setPlayQueue(List<AudioBean> queue) {
        Intrinsics.checkNotNullParameter(queue, "<set-?>");
        playQueue = queue;
    }

    /**
     * Only one listener is kept; a later call replaces it, and null stops track-change callbacks.
     */
    public final void setTrackChangeListener(MusicQueue.TrackChangeListener listener) {
        trackChangeListener = listener;
    }

    public final synchronized void postVideoAudios(List<? extends VideoBean> videoBeans) {
        Intrinsics.checkNotNullParameter(videoBeans, "videoBeans");
        // Hands the conversion to a VideoAudioLoadTask run through ThreadPools; the task, not this
        // method, clears and refills videoAudios.
        ThreadPools.execute(new VideoAudioLoadTask(videoBeans));
    }

    public final synchronized void setLocalAudios(List<? extends AudioBean> audioBeans) {
        Intrinsics.checkNotNullParameter(audioBeans, "audioBeans");
        localAudios.clear();
        localAudios.addAll((Collection)audioBeans);
    }

    /**
     * The list is cleared first, so if a conversion returns null, the not-null check throws and
     * the list keeps only the entries before it; setDownloadAudios behaves the same way for
     * downloadAudios.
     */
    public final synchronized void setCompletedDownloads(List<? extends DownloadItemData> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        completedDownloads.clear();
        int index = 0;
        Iterator iterator = ((Iterable)data).iterator();

        while(iterator.hasNext()) {
            DownloadItemData item = (DownloadItemData)iterator.next();
            AudioBean audioBean = AudioBean.convertFromDownloadItemData(item);
            Intrinsics.checkNotNullExpressionValue(audioBean, "audioBean");
            // Index equals list position, e.g. the third item gets 2, which playAt and playNext
            // rely on when these beans form the play queue.
            audioBean.setIndex(index);
            completedDownloads.add(audioBean);
            ++index;
        }
    }

    public final synchronized void replacePlayQueue(List<? extends AudioBean> audioBeans) {
        Intrinsics.checkNotNullParameter(audioBeans, "audioBeans");
        playQueue.clear();
        playQueue.addAll((Collection)audioBeans);
    }

    public final synchronized void clearPlayQueue() {
        playQueue.clear();
    }

    public final synchronized void setDownloadAudios(List<? extends DownloadItemData> data) {
        Intrinsics.checkNotNullParameter(data, "data");
        downloadAudios.clear();
        int index = 0;
        Iterator iterator = ((Iterable)data).iterator();

        while(iterator.hasNext()) {
            DownloadItemData item = (DownloadItemData)iterator.next();
            AudioBean audioBean = AudioBean.convertFromDownloadItemData(item);
            Intrinsics.checkNotNullExpressionValue(audioBean, "audioBean");
            audioBean.setIndex(index);
            downloadAudios.add(audioBean);
            ++index;
        }
    }

    /**
     * Compares with equals, so a bean equal to the current one returns false and fires nothing.
     * Otherwise the old track's state becomes 0 and the new one's 1, and the listener gets the old
     * and new index and bean. True means the track changed, even when no listener is set.
     */
    public final boolean play(int position, AudioBean audio, boolean autoPlay) {
        Intrinsics.checkNotNullParameter(audio, "audio");
        boolean changed;
        if (!Intrinsics.areEqual(currentAudio, audio)) {
            AudioBean oldAudio = currentAudio;
            // Throws NullPointerException while currentAudio is unset, so the first track must be
            // assigned to currentAudio directly.
            Intrinsics.checkNotNull(oldAudio);
            int state = 0;
            oldAudio.setState(state);
            AudioBean oldCurrent = currentAudio;
            Intrinsics.checkNotNull(oldCurrent);
            int previousIndex = oldCurrent.getIndex();
            AudioBean previousAudio = currentAudio;
            audio.getFlag();
            currentAudio = audio;
            AudioBean newAudio = currentAudio;
            Intrinsics.checkNotNull(newAudio);
            state = 1;
            newAudio.setState(state);
            AudioBean newCurrent = currentAudio;
            Intrinsics.checkNotNull(newCurrent);
            int newIndex = newCurrent.getIndex();
            AudioBean nextAudio = currentAudio;
            MusicQueue.TrackChangeListener listener = trackChangeListener;
            if (listener != null) {
                Intrinsics.checkNotNull(previousAudio);
                Intrinsics.checkNotNull(nextAudio);
                listener.onTrackChanged(previousIndex, previousAudio, newIndex, nextAudio, autoPlay);
            }

            changed = true;
        } else {
            changed = false;
        }

        return changed;
    }

    public final boolean playAt(int index, boolean autoPlay) {
        AudioBean current = currentAudio;
        Intrinsics.checkNotNull(current);
        // Asking for the current index returns false without switching. An out-of-range index
        // fails in the list lookup and is caught as false, but a null currentAudio above still
        // throws.
        if (current.getIndex() != index) {
            try {
                return this.play(index, (AudioBean)playQueue.get(index), autoPlay);
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }
        }

        return false;
    }

    /**
     * Reports the same index and bean as both previous and new, so a listener can restart the
     * current track. Returns true only when a listener exists, and false when there is no listener
     * or no current track.
     */
    public final boolean reloadCurrent(boolean autoPlay) {
        try {
            AudioBean current = currentAudio;
            Intrinsics.checkNotNull(current);
            int index = current.getIndex();
            TrackChangeListener listener = trackChangeListener;
            if (listener != null) {
                AudioBean previousAudio = currentAudio;
                Intrinsics.checkNotNull(previousAudio);
                AudioBean nextAudio = currentAudio;
                Intrinsics.checkNotNull(nextAudio);
                listener.onTrackChanged(index, previousAudio, index, nextAudio, autoPlay);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return false;
    }

    public final boolean isLastTrack() {
        boolean last = false;

        try {
            AudioBean currentBean = currentAudio;
            Intrinsics.checkNotNull(currentBean);
            // A null current track is caught and reported as not last.
            if (currentBean.getIndex() + 1 == playQueue.size()) {
                last = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return last;
    }

    public final boolean playNext(boolean shuffle) {
        int size = playQueue.size();
        if (size == 0) {
            return false;
        } else {
            AudioBean current = currentAudio;
            Intrinsics.checkNotNull(current);
            int currentIndex = current.getIndex();

            int cursor;
            int target;
            // cursor starts at the current index, so when the random pick fails, the walk falls
            // back to current+1 onward: with 5 tracks, current index 2 and a failing pick of 4, it
            // then tries 3, 4, 0, 1. A one-track queue takes the sequential branch instead, where
            // 1 % 1 = 0 equals the current index, so nothing is tried.
            if (shuffle && size > 1) {
                cursor = currentIndex;
                target = this.randomIndexExcluding(new Random(), currentIndex, size);
            } else {
                // With 5 tracks and current index 4, this tries 0, 1, 2, 3 and stops at 4.
                cursor = currentIndex + 1;
                target = cursor % size;
            }

            // walk forward from the chosen start until a track can be played
            while(currentIndex != target) {
                if (this.playAt(target, true)) {
                    return true;
                }

                ++cursor;
                target = cursor % size;
            }

            return false;
        }
    }

    /**
     * With bound 1 and excluded 0, every draw matches and the recursion never ends, which is why
     * playNext calls this only when size exceeds 1.
     */
    private final int randomIndexExcluding(Random random, int excluded, int bound) {
        int candidate = random.nextInt(bound);
        return candidate != excluded ? candidate % bound : this.randomIndexExcluding(random, excluded, bound);
    }

    public final boolean playPrevious() {
        int size = playQueue.size();
        if (size == 0) {
            return false;
        } else {
            AudioBean current = currentAudio;
            Intrinsics.checkNotNull(current);
            int currentIndex = current.getIndex();

            int cursor;
            // Adding size before the modulo keeps the position non-negative: with 5 tracks and
            // current index 0, it tries 4, 3, 2, 1 and stops back at 0.
            for(cursor = currentIndex - 1; currentIndex != (cursor + size) % size; --cursor) {
                if (this.playAt((cursor + size) % size, true)) {
                    return true;
                }
            }

            return false;
        }
    }

    public final void markCurrentPlayed() {
        if (currentAudio != null) {
            AudioBean current = currentAudio;
            Intrinsics.checkNotNull(current);
            // Flag 2 is the value that isCurrentPlayed and hasUnplayedTracks treat as played.
            current.setFlag(2);
        }
    }

    /**
     * With no current track, this reports true, as if the track had been played.
     */
    public final boolean isCurrentPlayed() {
        boolean played;
        if (currentAudio != null) {
            AudioBean current = currentAudio;
            Intrinsics.checkNotNull(current);
            if (current.getFlag() != 2) {
                played = false;
                return played;
            }
        }

        played = true;
        return played;
    }

    /**
     * Stops at the first entry whose flag is not 2; an empty queue gives false.
     */
    public final boolean hasUnplayedTracks() {
        Iterator iterator = ((Iterable)playQueue).iterator();

        AudioBean audioBean;
        do {
            if (!iterator.hasNext()) {
                return false;
            }

            audioBean = (AudioBean)iterator.next();
        } while(audioBean.getFlag() == 2);

        return true;
    }

    static {
        INSTANCE = new MusicQueue();
        // Every list exists from class load, and setPlayQueue rejects null, so the getters never
        // return null.
        localAudios = (List<AudioBean>)(new ArrayList());
        downloadAudios = (List<AudioBean>)(new ArrayList());
        videoAudios = (List<AudioBean>)(new ArrayList());
        completedDownloads = (List<AudioBean>)(new ArrayList());
        playQueue = (List<AudioBean>)(new ArrayList());
    }

    /**
     * reloadCurrent calls this with identical previous and new values, so implementations cannot
     * assume the track actually changed.
     */
    public interface TrackChangeListener {
        void onTrackChanged(int previousIndex, AudioBean previousAudio, int newIndex, AudioBean newAudio, boolean autoPlay);
    }
}
