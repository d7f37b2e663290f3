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
public class a_2 extends AbstractList {

    List<Sample> ctd;

    /**
     * A track with no child boxes of the checked type is treated as standard MP4, and passing
     * fragment data then throws. Otherwise the fragmented list receives the fragment data, which
     * may be empty.
     */
    public a_2(TrackBox track, IsoFile... fragmentFlowData) {
        Container sampleEntry = ((Box) track.getParent()).getParent();
        if (track.getParent().getBoxes(MovieExtendsBox.class).isEmpty()) {
            if (fragmentFlowData.length > 0) {
                throw new RuntimeException("The TrackBox comes from a standard MP4 file. Only use the additionalFragments param if you are dealing with ( fragmented MP4 files AND additional fragments in standalone files )");
            }
            ctd = new DefaultMp4SampleList(track.getTrackHeaderBox().getTrackId(), sampleEntry);
        } else {
            ctd = new FragmentedMp4SampleList(track.getTrackHeaderBox().getTrackId(), sampleEntry, fragmentFlowData);
        }
    }

    @Override
    public Object get(int index) {
        return iZ(index);
    }

    public Sample iZ(int index) {
        return ctd.get(index);
    }

    @Override
    public int size() {
        return ctd.size();
    }

}
