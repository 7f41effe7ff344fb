/*
 * A DtcpSession is an IntHolder that adds nothing.
 */
package app.cylalia;

import app.dlna.control.IntHolder;

public class DtcpSession extends IntHolder {
    public DtcpSession() {
        super();
    }
}
