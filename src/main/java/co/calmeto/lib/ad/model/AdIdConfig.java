/*
 * Named ad id configuration held as nested string lists; toString prints the name and adds the
 * lists only when they are present.
 */
package co.calmeto.lib.ad.model;

import java.util.List;

public class AdIdConfig {
    public String name;
    public List<List<String>> placementAdIdList;

    public String toString() {
        String s = name;
        if (placementAdIdList != null)
            s += "/ placementAdIdList " + placementAdIdList.toString();
        return s;
    }
}
