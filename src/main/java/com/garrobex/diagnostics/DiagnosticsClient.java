package com.garrobex.diagnostics;

import android.content.Context;
import android.os.IBinder;
import android.os.ParcelFileDescriptor;
import android.os.RemoteException;
import android.os.ServiceManager;
import android.util.Log;

import com.garrobex.ddt.DdtTokenChecker;

/**
 * Static proxy to the "diagnostics" system service. All instances share one cached service
 * reference.
 */
public class DiagnosticsClient implements DiagnosticsService {
	private static final String TAG = DiagnosticsClient.class.getName();
	private static DiagnosticsService service = null;
	private static Context context = null;
	private static String serviceName = null;

	/*
	 * Constructors
	 */
	@Deprecated
	public DiagnosticsClient() {
		// Only does the lookup early. Each remote call below still checks the binding itself.
		DiagnosticsClient.getService();
	}

	@Override
	public IBinder asBinder() {
		// Reports only what is cached and does no lookup, so this is null until some call has
		// bound.
		if (DiagnosticsClient.isBound()) {
			return service.asBinder();
		} else {
			return (IBinder) null;
		}
	}

	@Override
	public long createIncident(int alarm, int diagStatusAlarmId, int eventId, int eventSubId, int eventLevel, String appName, String appVersion) throws RemoteException {
		ensureBound();

		return service.createIncident(alarm, diagStatusAlarmId, eventId, eventSubId, eventLevel, appName, appVersion);
	}

	@Override
	public int addXmlFile(long incidentID, String xmlFileName) throws RemoteException {
		ensureBound();

		return service.addXmlFile(incidentID, xmlFileName);
	}

	@Override
	public int addFile(long incidentID, int compressionType, String fileName) throws RemoteException {
		ensureBound();

		return service.addFile(incidentID, compressionType, fileName);
	}

	@Override
	public ParcelFileDescriptor openFile(long incidentID, String fileName, String appName) throws RemoteException {
		ensureBound();

		return service.openFile(incidentID, fileName, appName);
	}

	@Override
	public int sendFile(long incidentID, ParcelFileDescriptor pfd, String fileName, long length) throws RemoteException {
		ensureBound();
		// A null descriptor throws NullPointerException here, before any remote call.
		Log.d(TAG, "send_file() pfd.fd= " + pfd.getFd());

		return service.sendFile(incidentID, pfd, fileName, length);
	}

	@Override
	public String getIncident(long incidentID) throws RemoteException {
		ensureBound();

		return service.getIncident(incidentID);
	}

	@Override
	public String getInfo() throws RemoteException {
		ensureBound();

		return service.getInfo();
	}

	@Override
	public String getAppInfo(String appName) throws RemoteException {
		ensureBound();

		return service.getAppInfo(appName);
	}

    /*
     * Determines whether diagnostics _cannot_ be captured: returns 1 if DdtTokenChecker.isInternalBuild() is true
     * or DDT is not permitted for user 0, otherwise 0.
     */
    @Override
    public int getCaptureBlocked() {
        // Decided on this device without any call to the service, so it works when unbound.
        if (DdtTokenChecker.isInternalBuild() || !DdtTokenChecker.isDdtPermitted(0)) {
            return 1;
        } else {
            return 0;
        }
    }

	/**
	 * Every remote call goes through here, so a failed lookup shows up as RemoteException rather
	 * than NullPointerException.
	 */
	private static void ensureBound() throws RemoteException {
		service = getService();

		if (service == null) {
			throw new RemoteException("Unable to bind to diagnostic service");
		}
	}

	/**
	 * Utility function to bind to the service without making a remote call.  Also returns the service for convenience.
	 *
	 * @return The DiagnosticsService object.
	 */
	public static DiagnosticsService getService() {
		// A lookup that fails leaves the cache null, so the next call tries again. Once set, the
		// reference is reused until its binder dies, and then it is looked up again.
		if (service != null && !service.asBinder().isBinderAlive()) {
			service = null;
		}
		if (service == null) {
			IBinder sm = ServiceManager.getService("diagnostics");
			service = DiagnosticsService.Stub.asInterface(sm);
		}
		return service;
	}

	/**
	 * To check if we are bound to diagnostic service
	 *
	 * @return boolean - True when we are bound; fals otherwise
	 */
	public static boolean isBound() {
		return service != null;
	}

}
