// Stand-in for the SIMalliance Open Mobile API's Reader (see SEService.java): a named slot that opens
// sessions to the secure element in it, if there is one.
package org.simalliance.openmobileapi;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class Reader {
    private final String name;
    private final boolean secureElementPresent;
    private final List<Session> sessions = new ArrayList<>();

    Reader(String name, boolean secureElementPresent) {
        this.name = name;
        this.secureElementPresent = secureElementPresent;
    }

    public String getName() {
        return name;
    }

    public boolean isSecureElementPresent() {
        return secureElementPresent;
    }

    public Session openSession() throws IOException {
        if (!secureElementPresent) {
            throw new IOException("No secure element in reader " + name);
        }
        Session session = new Session();
        sessions.add(session);
        return session;
    }

    public void closeSessions() {
        for (Session session : sessions) {
            session.close();
        }
        sessions.clear();
    }
}
