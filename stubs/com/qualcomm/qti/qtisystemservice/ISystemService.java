/*
 * Stand-in for the vendor system service's AIDL interface, in the shape that AIDL makes, with
 * the one call that the app makes. It serves binders of this process (asInterface finds the
 * local Stub); a binder of another process is not proxied and gives null.
 */
package com.qualcomm.qti.qtisystemservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ISystemService extends IInterface {
    String getMetaInfo() throws RemoteException;

    abstract class Stub extends Binder implements ISystemService {
        private static final String DESCRIPTOR = "com.qualcomm.qti.qtisystemservice.ISystemService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ISystemService asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iin = obj.queryLocalInterface(DESCRIPTOR);
            return iin instanceof ISystemService ? (ISystemService) iin : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
