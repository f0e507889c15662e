/*
 * Stand-in for the diagnostics events SDK's EventAttributes (outside SDK, no registry serves it):
 * the named values of one event, written out as a JSON object. Resolving an event hands it to the
 * platform's telemetry service; none runs here, so the stand-in writes the event's JSON to the log
 * (tag "Telemetry") and reports that as its result.
 */
package com.garrobex.diagnostics.events;

import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;

import com.garrobex.telemetry.ResultCode;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

public class EventAttributes {
    private final Map<String, Object> attributes = new LinkedHashMap<>();

    public EventAttributes(EventTypes.Type type, AppInfo appInfo) {
    }

    /** The first value put under a name stays. */
    public void put(String name, Object value) {
        attributes.putIfAbsent(name, value);
    }

    public Object get(String name) {
        return attributes.get(name);
    }

    public Map<String, Object> getAttributes() {
        return attributes;
    }

    public ResultCode resolve() {
        Log.i("Telemetry", toString());
        return ResultCode.SUCCESS;
    }

    public ResultCode resolve(UserHandle user) throws RemoteException {
        Log.i("Telemetry", user + " " + toString());
        return ResultCode.SUCCESS;
    }

    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                Object v = e.getValue();
                json.put(e.getKey(), v instanceof Number || v instanceof Boolean ? v : String.valueOf(v));
            }
        } catch (JSONException ex) {
            Log.e("Telemetry", "attribute not written: " + ex.getMessage());
        }
        return json.toString();
    }
}
