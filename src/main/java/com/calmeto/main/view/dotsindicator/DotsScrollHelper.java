package com.calmeto.main.view.dotsindicator;

import kotlin.ranges.RangesKt;

import kotlin.ranges.IntRange;

/**
 * Subclasses supply the dot count and react to progress and dot updates driven by onPageScrolled.
 */
public abstract class DotsScrollHelper {

    private int lastLeftIndex = -1;
    private int lastRightIndex = -1;

    /**
     * Reports the progress between the two dots around the scroll position
     * and updates the dots that were passed since the last call.
     *
     * @param position      the left page
     * @param positionOffset offset between the left and right page
     */
    public final void onPageScrolled(int position, float positionOffset) {

        // For example, 2 + 0.25 gives left 2, right 3 and progress 0.25.
        float offset = position + positionOffset;
        float pages = getDotCount() - 1;

        // keep the left index below the last dot
        if (offset == pages) {
            // With 5 dots, pages is 4, so offset 4 becomes 3.9999, giving left 3 and right 4.
            offset = pages - 0.0001f;
        }

        int leftIndex = (int) offset;
        int rightIndex = (leftIndex + 1);

        // With zero or one dot there is no right dot, so nothing is reported.
        if (rightIndex > pages || leftIndex == -1) {
            return;
        }

        float progress = (offset % 1);

        onScrollProgress(leftIndex, rightIndex, progress);

        // The first call only records the indexes.
        if (lastLeftIndex == -1) {
            lastLeftIndex = leftIndex;
            lastRightIndex = rightIndex;
            return;
        }

        if (leftIndex > lastLeftIndex) {

            int smallRight = lastLeftIndex;
            int bigRight = leftIndex;

            for (int index: RangesKt.until(smallRight, bigRight)) {
                updateDot(index);
            }
        }

        // Going backward, for example from right 4 to right 2, updates dots 3 and 4. IntRange
        // includes both ends.
        if (rightIndex < lastRightIndex) {

            updateDot(lastRightIndex);

            int smallLeft = rightIndex + 1;
            int bigLeft = lastRightIndex;

            for (int index: new IntRange(smallLeft, bigLeft)) {
                updateDot(index);
            }
        }

        lastLeftIndex = leftIndex;
        lastRightIndex = rightIndex;
    }

    public abstract int getDotCount();
    public abstract void updateDot(int position);
    public abstract void onScrollProgress(int leftIndex, int rightIndex, float progress);

}
