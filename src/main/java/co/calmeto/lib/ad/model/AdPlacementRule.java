/*
 * Plain data for one placement rule: string lists used before and after showing, plus a limit and
 * a priority. toString shows the placement, the name and any non-null lists, but not the limit or
 * the priority.
 */
package co.calmeto.lib.ad.model;

import java.util.List;

public class AdPlacementRule {
    public String name;
    public String placementName;
    public List<String> beforeShow;
    public List<String> afterShow;
    public int limit;
    public int priority;

    public String toString() {
        String s = placementName + " / " + name;
        if (beforeShow != null)
            s += " beforeShow " + beforeShow.toString();
        if (afterShow != null)
            s += " afterShow " + afterShow.toString();
        return s;
    }
}
