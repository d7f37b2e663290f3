/*
 * Builds a random-access list of the MP4 samples of one track by choosing a reader from the
 * track's surroundings. The constructor looks at the box that holds the track. If that box has no
 * MovieExtendsBox, the track is read as standard MP4. Otherwise it is read as fragmented MP4, and
 * extra standalone fragment files may be added. The get, getSample and size calls then all forward
 * to the chosen list.
 */
package com.c.a.a.b;

import com.coremedia.iso.IsoFile;
import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.TrackBox;
import com.coremedia.iso.boxes.fragment.MovieExtendsBox;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.samples.DefaultMp4SampleList;
import com.googlecode.mp4parser.authoring.samples.FragmentedMp4SampleList;

import java.util.AbstractList;
import java.util.List;

/**
 * Delegates to the standard or the fragmented MP4 list, depending on the boxes found next to the track.
 */
public class SampleList extends AbstractList {

    /**
     * Set only in the constructor; it is either a DefaultMp4SampleList or a
     * FragmentedMp4SampleList.
     */
    List<Sample> samples;

    public SampleList(TrackBox track, IsoFile... additionalFragments) {
        // The track's grandparent is the container that the sample lists search for the boxes of
        // this track id.
        Container topLevel = ((Box) track.getParent()).getParent();
        if (track.getParent().getBoxes(MovieExtendsBox.class).isEmpty()) {
            // Extra fragment files only make sense for fragmented input, so passing any here is
            // rejected.
            if (additionalFragments.length > 0) {
                throw new RuntimeException("The TrackBox comes from a standard MP4 file. Only use the additionalFragments param if you are dealing with ( fragmented MP4 files AND additional fragments in standalone files )");
            }
            samples = new DefaultMp4SampleList(track.getTrackHeaderBox().getTrackId(), topLevel);
        } else {
            samples = new FragmentedMp4SampleList(track.getTrackHeaderBox().getTrackId(), topLevel, additionalFragments);
        }
    }

    @Override
    public Object get(int index) {
        // Returns the same Sample as getSample, typed as Object because the class extends a raw
        // AbstractList.
        return getSample(index);
    }

    public Sample getSample(int index) {
        return samples.get(index);
    }

    @Override
    public int size() {
        return samples.size();
    }

}
