/*
 * JSON root holding the list of shortcut entries under the key "list".
 */
package com.syrenor.spn.home.gridsite;

import java.util.List;

public class NormalSiteEntity {


    List<NormalSiteCellEntity> list;

    @Override
    public String toString() {
        return "NormalSiteEntity{" +
                "list=" + list +
                '}';
    }
}
