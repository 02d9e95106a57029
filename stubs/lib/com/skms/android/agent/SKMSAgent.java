// Stand-in for the SKMS agent's AIDL interface (com.skms.android.agent), which no registry serves here.
// Written from SkmsConnection: one remote call, jobExecutorManager(SKMSData), with the usual Stub/Proxy pair.
package com.skms.android.agent;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Carries jobExecutorManager as one binder transaction. asInterface returns the Stub itself when
 * it lives in this process, and otherwise a Proxy. The Proxy writes the interface token, a 1 or 0
 * null flag and the SKMSData, then reads an exception slot and the result string that onTransact
 * writes.
 */
public interface SKMSAgent extends IInterface {
    String jobExecutorManager(SKMSData data) throws RemoteException;

    abstract class Stub extends Binder implements SKMSAgent {
        private static final String DESCRIPTOR = "com.skms.android.agent.SKMSAgent";
        static final int TRANSACTION_jobExecutorManager = IBinder.FIRST_CALL_TRANSACTION;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static SKMSAgent asInterface(IBinder obj) {
            if (obj == null) return null;
            IInterface local = obj.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SKMSAgent) return (SKMSAgent) local;
            return new Proxy(obj);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            if (code == TRANSACTION_jobExecutorManager) {
                data.enforceInterface(DESCRIPTOR);
                SKMSData arg = data.readInt() != 0 ? SKMSData.CREATOR.createFromParcel(data) : null;
                String result = jobExecutorManager(arg);
                reply.writeNoException();
                reply.writeString(result);
                return true;
            }
            return super.onTransact(code, data, reply, flags);
        }

        private static class Proxy implements SKMSAgent {
            private final IBinder remote;

            Proxy(IBinder remote) {
                this.remote = remote;
            }

            @Override
            public IBinder asBinder() {
                return remote;
            }

            @Override
            public String jobExecutorManager(SKMSData data) throws RemoteException {
                Parcel in = Parcel.obtain();
                Parcel out = Parcel.obtain();
                try {
                    in.writeInterfaceToken(DESCRIPTOR);
                    if (data != null) {
                        in.writeInt(1);
                        data.writeToParcel(in, 0);
                    } else {
                        in.writeInt(0);
                    }
                    remote.transact(TRANSACTION_jobExecutorManager, in, out, 0);
                    out.readException();
                    return out.readString();
                } finally {
                    out.recycle();
                    in.recycle();
                }
            }
        }
    }
}
