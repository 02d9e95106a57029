// Stand-in for the SIMalliance Open Mobile API's Channel (see SEService.java): a channel to a selected
// applet that passes APDUs to it.
package org.simalliance.openmobileapi;

import java.io.IOException;

public class Channel {
    private final byte[] selectResponse;
    private boolean closed;

    Channel(byte[] selectResponse) {
        this.selectResponse = selectResponse;
    }

    public byte[] getSelectResponse() {
        return selectResponse;
    }

    public void close() {
        closed = true;
    }

    public boolean selectNext() throws IOException {
        return false;
    }

    public byte[] transmit(byte[] command) throws IOException {
        if (closed) {
            throw new IllegalStateException("Channel is closed");
        }
        throw new IOException("No applet behind this channel");
    }
}
