package com.c.a.a.b;

import com.c.a.a.ag;
import com.c.a.a.b_2;
import com.c.a.a.e;
import com.c.a.d;
import com.f.a.a.f;

import java.util.AbstractList;
import java.util.List;

/**
 * Delegates to the standard or the fragmented MP4 list, depending on the boxes found next to the track.
 */
public class a_2 extends AbstractList {

    List<f> ctd;

    /**
     * A track with no child boxes of the checked type is treated as standard MP4, and passing
     * fragment data then throws. Otherwise the fragmented list receives the fragment data, which
     * may be empty.
     */
    public a_2(ag track, d... fragmentFlowData) {
        e sampleEntry = ((b_2) track.ZX()).ZX();
        if (track.ZX().P(com.c.a.a.a.a_2.class).isEmpty()) {
            if (fragmentFlowData.length > 0) {
                throw new RuntimeException("The TrackBox comes from a standard MP4 file. Only use the additionalFragments param if you are dealing with ( fragmented MP4 files AND additional fragments in standalone files )");
            }
            ctd = new com.f.a.a.c.a_2(track.aaV().aaX(), sampleEntry);
        } else {
            ctd = new com.f.a.a.c.b_2(track.aaV().aaX(), sampleEntry, fragmentFlowData);
        }
    }

    @Override
    public Object get(int index) {
        return iZ(index);
    }

    public f iZ(int index) {
        return ctd.get(index);
    }

    @Override
    public int size() {
        return ctd.size();
    }

}
