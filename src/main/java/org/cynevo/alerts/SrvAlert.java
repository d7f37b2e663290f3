package org.cynevo.alerts;

import org.cynevo.swig.srv_alert;

public final class SrvAlert extends AbstractAlert<srv_alert> {
    /**
     * Package-private, so only code in org.cynevo.alerts can wrap a srv_alert this way.
     */
    SrvAlert(srv_alert a) {
        super(a);
    }
}
