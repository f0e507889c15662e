/*
 * Stand-in for the platform token service's binder interface (an outside SDK that no registry serves).
 * Only the members DdtTokenChecker calls. No such service runs here, so ServiceManager hands back no
 * binder and asInterface gives null, as a generated AIDL interface does.
 */
package com.garrobex.tokenservice;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface ITokenService extends IInterface {

    /** @return 1 when a token of that name is stored. */
    int isTokenPresent(String name) throws RemoteException;

    String getTokenPayload(String name) throws RemoteException;

    abstract class Stub extends Binder implements ITokenService {
        private static final String DESCRIPTOR = "com.garrobex.tokenservice.ITokenService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static ITokenService asInterface(IBinder binder) {
            return binder == null ? null : (ITokenService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
