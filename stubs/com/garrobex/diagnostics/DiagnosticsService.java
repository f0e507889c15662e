/*
 * Stand-in for the "diagnostics" system service's binder interface (an outside SDK that no registry
 * serves). Only the members DiagnosticsClient overrides and calls. No such service runs here, so
 * ServiceManager hands back no binder, asInterface gives null and DiagnosticsClient throws its
 * "Unable to bind" RemoteException.
 */
package com.garrobex.diagnostics;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;

public interface DiagnosticsService extends IInterface {

    long createIncident(int alarm, int diagStatusAlarmId, int eventId, int eventSubId, int eventLevel,
                        String appName, String appVersion) throws RemoteException;

    int addXmlFile(long incidentID, String xmlFileName) throws RemoteException;

    int addFile(long incidentID, int compressionType, String fileName) throws RemoteException;

    ParcelFileDescriptor openFile(long incidentID, String fileName, String appName) throws RemoteException;

    int sendFile(long incidentID, ParcelFileDescriptor pfd, String fileName, long length) throws RemoteException;

    String getIncident(long incidentID) throws RemoteException;

    String getInfo() throws RemoteException;

    String getAppInfo(String appName) throws RemoteException;

    int getCaptureBlocked();

    abstract class Stub extends Binder implements DiagnosticsService {
        private static final String DESCRIPTOR = "com.garrobex.diagnostics.DiagnosticsService";

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        public static DiagnosticsService asInterface(IBinder binder) {
            return binder == null ? null : (DiagnosticsService) binder.queryLocalInterface(DESCRIPTOR);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
