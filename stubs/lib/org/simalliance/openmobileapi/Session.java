// Stand-in for the SIMalliance Open Mobile API's Session (see SEService.java): opens channels to
// applets; this host's secure element has no applets, so selecting one fails as the library does.
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

public class Session {
    private final List<Channel> channels = new ArrayList<>();
    private boolean closed;

    Session() {
    }

    public boolean isClosed() {
        return closed;
    }

    public void close() {
        closeChannels();
        closed = true;
    }

    public Channel openBasicChannel(byte[] aid, byte p2) throws IOException {
        return open(aid);
    }

    public Channel openLogicalChannel(byte[] aid, byte p2) throws IOException {
        return open(aid);
    }

    public void closeChannels() {
        for (Channel channel : channels) {
            channel.close();
        }
        channels.clear();
    }

    private Channel open(byte[] aid) throws IOException {
        if (closed) {
            throw new IllegalStateException("Session is closed");
        }
        throw new NoSuchElementException("No applet with this AID");
    }
}
