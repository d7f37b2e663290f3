/*
 * Rebuilds a tab's native view from its saved Bundle; StoreNode obtains it through TabController.
 */
package com.syrenor.spn.tab;

import android.os.Bundle;

/**
 * ViewRestore interface
 */
public interface ViewRestorer {
    TabContent restore(Bundle data);
}
