// Stand-in for the SIMalliance Open Mobile API (org.simalliance.openmobileapi), which no registry serves
// here. Written from SimallianceSeConnection (used only below Android 9): this host has no SmartcardService
// and so no secure element; the service connects at once and offers the readers it holds (none).
package org.simalliance.openmobileapi;

import android.content.Context;

public class SEService {
    public interface CallBack {
        void serviceConnected(SEService service);
    }

    private final Reader[] readers = new Reader[0];
    private boolean connected;

    public SEService(Context context, CallBack listener) {
        connected = true;
        listener.serviceConnected(this);
    }

    public boolean isConnected() {
        return connected;
    }

    public Reader[] getReaders() {
        return readers.clone();
    }

    public void shutdown() {
        for (Reader reader : readers) {
            reader.closeSessions();
        }
        connected = false;
    }
}
