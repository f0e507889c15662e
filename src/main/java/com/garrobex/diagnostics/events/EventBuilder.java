/*
 * Collects named attributes for a diagnostics event and turns them into a validated event in
 * build(). build() rejects caller-set reserved keys and malformed JSON-looking values, stamps the
 * app name, version and event id, and then checks the funnel rules. State lives in an
 * EventAttributes created from the event type and app info. The built flag gates resolveResult, so
 * callers must run build() first or they get ResultCode.INVALID. Failures surface as
 * EventException carrying a negative code.
 */
package com.garrobex.diagnostics.events;

import android.os.RemoteException;
import android.os.UserHandle;

import com.garrobex.diagnostics.events.exceptions.EventException;
import com.garrobex.camera.util.DebugLog;
import com.garrobex.telemetry.ResultCode;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base event class for creating events for use with the diagnostics framework
 */

public class EventBuilder
{
    /**
     * Copied from AppInfo and the event type at construction; setReservedAttributes writes them
     * into attributes only during build().
     */
    private String appName;
    private String appVersion;
    private String eventId;
    /**
     * These stay null unless assigned. Each is written to attributes only when non-null, and
     * build() then checks them against the funnel rules.
     */
    private String funnel = null;
    private Integer funnelStep = null;
    private Boolean funnelExited = null;

    /**
     * Set only at the end of a successful build(). Once true, build() returns at once and
     * resolveResult delegates to attributes.
     */
    private boolean built = false;
    protected EventAttributes attributes;

    protected EventBuilder(EventTypes.Type evId, AppInfo appInfo)
    {
        this.appName = appInfo.getAppName();
        this.appVersion = appInfo.getAppVersion();
        this.eventId = evId.getId();

        this.attributes = new EventAttributes(evId, appInfo);
    }

    /**
     * Null values are dropped rather than stored, so a null leaves any earlier value for that name
     * in place and otherwise makes the key read back as absent in build(). Returns this for
     * chaining.
     */
    public EventBuilder addAttribute(String name, Object value)
    {
        if (value != null)
        {
            attributes.put(name, value);
        }
        return this;
    }

    /**
     * Resolves with a null handle, so the no-argument attributes.resolve() runs. Before build() it
     * tests ResultCode.INVALID instead.
     */
    public final boolean isFailed() throws RemoteException {
        return !resolveResult(null).isSuccess();
    }

    /**
     * Returns the result of the event.
     * @param handle the user handle of the user we would like to be used for resolving the result.
     * @return The result of the event, or ResultCode.INVALID if the builder is not built.
     * @throws RemoteException
     */
    public ResultCode resolveResult(UserHandle handle) throws RemoteException {
        if (this.built)
        {
            if (handle == null)
            {
                return attributes.resolve();
            }
            else
            {
                return attributes.resolve(handle);
            }
        }
        else
        {
            return ResultCode.INVALID;
        }
    }

    @Override
    public String toString()
    {
        return attributes.toString();
    }

    /**
     * Goes through all attributes to ensure they do not have any reserved attribute
     * names in them. If they do we cannot proceed with sending the event to diagnostics.
     */
    private void validateAttributes() throws EventException
    {
        // Keys are lowercased before lookup, so a caller-set "AppName" or "EVENTID" fails with
        // code -8 just as "appname" does.
        List<String> reservedKeys = getReservedAttributes();
        Map<String, Object> map = attributes.getAttributes(); // Getting the map of attributes from the event
        if (map != null)
        {
            Iterator it = map.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry pairs = (Map.Entry) it.next();
                String key = (String) pairs.getKey();
                String value = String.valueOf(map.get(key));
                if (reservedKeys.contains(key.toLowerCase()))
                {
                    DebugLog.error("apiDDT", "Event is invalid: A reserved attribute was set on the event. This is not allowed.");
                    throw new EventException(-8);
                }
                // Only values whose string form starts with { and ends with } are parsed. For
                // example "{a}" fails with -5, while "[1]" or "a}" passes unchecked.
                if ( this.isJsonObject(value) )
                {
                    try
                    {
                        JSONObject jsononbject = new JSONObject(value);
                    }
                    catch (JSONException e)
                    {
                        DebugLog.error("apiDDT", "value " + value + " is not valid JSON");
                        throw new EventException(-5);
                    }
                }
            }
        }
    }

    private boolean isJsonObject(String value)
    {
        boolean isJson = false;
        if ((value != null) && value.startsWith("{") && value.endsWith("}"))
        {
            isJson = true;
        }
        return isJson;
    }


    public EventBuilder build() throws EventException
    {
        // A second call returns at once without revalidating, so attributes added after a
        // successful build are not checked.
        if (this.built)
        {
            return this;
        }
        // Validation must come before stamping, or the reserved keys written by
        // setReservedAttributes would trip the reserved-key check with -8.
        validateAttributes(); // make sure the attributes are good
        setReservedAttributes();

        // Read back after stamping. Because addAttribute skips null, a null app name leaves the
        // key absent and gives -2, and an empty one also gives -2; the version gives -3 in the
        // same way.
        String tempAppName = (String) attributes.get("appname");
        if (tempAppName == null || tempAppName.isEmpty())
        {
            DebugLog.error("apiDDT", "Event is invalid: Null or empty application name in event");
            throw new EventException(-2);
        }

        String tempAppVersion = (String) attributes.get("appversion");
        if (tempAppVersion == null || tempAppVersion.isEmpty())
        {
            DebugLog.error("apiDDT", "Event is invalid: Null or empty application version in event");
            throw new EventException(-3);
        }

        Boolean tempFunnelExited = (Boolean) attributes.get("funnelExited");
        Integer tempFunnelStep = (Integer) attributes.get("funnelstep");
        String tempFunnelName = (String) attributes.get("funnel");

        // All funnel checks use -6: an empty name fails, a step needs a name, and exited needs
        // both name and step. For example, step 2 with no funnel name fails at the second check.
        if (tempFunnelName != null && tempFunnelName.isEmpty())
        {
            DebugLog.error("apiDDT", "Event is invalid: The funnel name is empty in event");
            throw new EventException(-6);
        }
        if (tempFunnelStep != null && (tempFunnelName == null))
        {
            DebugLog.error("apiDDT", "Event is invalid: The funnel step was set, but funnel name is not set or is empty in event");
            throw new EventException(-6);
        }
        if ((tempFunnelExited != null) &&
                ((tempFunnelName == null) ||
                        (tempFunnelStep == null)))
        {
            DebugLog.error("apiDDT", "Event is invalid: Funnel exited is set but funnel name or step is not");
            throw new EventException(-6);
        }

        this.built = true;
        return this;
    }

    /**
     * Writes go through addAttribute, so a null app name, version or event id is not stored;
     * build() then rejects the first two.
     */
    private void setReservedAttributes()
    {
        addAttribute("appname", appName);
        addAttribute("appversion", appVersion);
        addAttribute("eventid", eventId);
        if (funnel != null)
        {
            addAttribute("funnel", funnel);
        }
        if (funnelStep != null)
        {
            addAttribute("funnelstep", funnelStep);
        }
        if (funnelExited != null)
        {
            addAttribute("funnelExited", funnelExited);
        }
        DebugLog.info("apiDDT", "EventBuilder - Completed setReservedAttributesOnEvent");
    }


    /**
     * Returns a new fixed-size list on each call. "time" is reserved against callers even though
     * setReservedAttributes never writes it.
     */
    public List<String> getReservedAttributes()
    {
        List<String> reservedkeys = Arrays.asList(
                "appname".toLowerCase(),
                "appversion".toLowerCase(),
                "eventid".toLowerCase(),
                "time".toLowerCase(),
                "funnel".toLowerCase(),
                "funnelstep".toLowerCase());
        DebugLog.debug("apiDDT", "EventBuilder.getReservedAttributes()  - # Total Reserved Attributes=" +  reservedkeys.size());
        return reservedkeys;
    }
}
