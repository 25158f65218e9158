/*
 * Converts API model objects, collections and scalar values into GPrimitive trees built by
 * CoreFactory. valueToPrimitive(Object) is the entry point and picks an encoder by runtime type.
 * Each model encoder creates an object node, writes one named key per getter, and passes every
 * getter result back through valueToPrimitive, so nested models and lists are encoded recursively.
 * Collections become array nodes filled element by element the same way. The class keeps no state
 * of its own; every method converts only its argument.
 */
package com.briroto.enroute.android.api;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GTrack;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GLatLng;
import com.briroto.android.core.GList;
import com.briroto.android.core.GLocation;
import com.briroto.android.core.GPrimitive;

import java.util.List;

/**
 * Implements GCommon but declares no instance members, and every method here is static.
 */
public class ObjectEncoder implements GCommon {
    // Primitive type codes: 1 = array, 2 = object, 64 = null (used for unsupported values).
    public static GPrimitive valueToPrimitive(Object value) {
        // The first instanceof test that matches wins, so an object implementing several of these
        // types is encoded by the earliest branch. A GPrimitive is returned as the same reference,
        // not wrapped. A null value fails every test and, like any unmatched type, yields code 64.
        // Among boxed scalars only Long and String are matched: an Integer, Double or Boolean
        // passed as Object falls through to code 64, because only the primitive overloads below
        // handle those.
        return
                (value instanceof GPlace) ? parsePlace((GPlace) value) :
                (value instanceof GLocation) ? parseLocation((GLocation) value) :
                (value instanceof GAgent) ? parseAgent((GAgent) value) :
                (value instanceof GGlobalConfig) ? parseGlobalConfig((GGlobalConfig) value) :
                (value instanceof GInvite) ? parseInvite((GInvite) value) :
                (value instanceof GLatLng) ? parseLatLng((GLatLng) value) :
                (value instanceof GOperation) ? parseOperation((GOperation) value) :
                (value instanceof GOrganization) ? parseOrganization((GOrganization) value) :
                (value instanceof GOrgConfig) ? parseOrgConfig((GOrgConfig) value) :
                (value instanceof GSession) ? parseSession((GSession) value) :
                (value instanceof GTask) ? parseTask((GTask) value) :
                (value instanceof GTicket) ? parseTicket((GTicket) value) :
                (value instanceof GTrack) ? parseTrack((GTrack) value) :
                (value instanceof GPrimitive) ? (GPrimitive)value :
                (value instanceof GArray) ? parseArray((GArray)value) :
                (value instanceof GList) ? parseList((GList)value) :
                (value instanceof List) ? parseAnyList((List<?>)value) :
                (value instanceof Long) ? parseLong((Long)value) :
                (value instanceof String) ? parseString((String)value) :
                        CoreFactory.createPrimitive(64);
    }
    /**
     * The overload is chosen at compile time from the argument's static type. A getter returning
     * primitive boolean lands here, while one returning Boolean goes to the Object overload.
     */
    public static GPrimitive valueToPrimitive(boolean value) {
        return CoreFactory.createPrimitive(value);
    }
    /**
     * An int or short argument widens to long and lands here rather than in the double overload,
     * since long is the more specific match; for example, valueToPrimitive(3) encodes the long
     * value 3.
     */
    public static GPrimitive valueToPrimitive(long value) {
        return CoreFactory.createPrimitive(value);
    }
    /**
     * A float argument widens to double and is encoded here; for example, 1.5f arrives as 1.5.
     */
    public static GPrimitive valueToPrimitive(double value) {
        return CoreFactory.createPrimitive(value);
    }
    public static GPrimitive parseArray(GArray object) {
        // Type code 1 is passed as an int literal, while valueToPrimitive(long) passes a long.
        // Changing the static type of either argument can change which CoreFactory overload is
        // called.
        GPrimitive node = CoreFactory.createPrimitive(1);
        // Each element goes through the full dispatcher, so a list of GLocation becomes an array
        // of object nodes. A null element is put as a code-64 node rather than skipped, and
        // elements are put in the source's iteration order.
        for (Object element : object) node.put(valueToPrimitive(element));
        return node;
    }
    /**
     * Same encoding as parseArray, for values matched by the GList branch.
     */
    public static GPrimitive parseList(GList object) {
        GPrimitive node = CoreFactory.createPrimitive(1);
        for (Object element : object) node.put(valueToPrimitive(element));
        return node;
    }
    /**
     * Reached from the dispatcher only after the GPrimitive, GArray and GList checks fail, so a
     * List that is also a GList is encoded by parseList instead; the result is the same array
     * encoding either way.
     */
    private static GPrimitive parseAnyList(List<?> object) {
        GPrimitive node = CoreFactory.createPrimitive(1);
        for (Object element : object) node.put(valueToPrimitive(element));
        return node;
    }
    public static GPrimitive parseLong(Long object) {
        // The dispatcher never passes null here, since instanceof is false for null, but a direct
        // call with null throws NullPointerException on longValue().
        return CoreFactory.createPrimitive(object.longValue());
    }
    public static GPrimitive parseString(String object) {
        // A direct call hands the string straight to CoreFactory; only the Object overload turns a
        // null into code 64 before reaching this point.
        return CoreFactory.createPrimitive(object);
    }
    public static GPrimitive parsePlace(GPlace object) {
        // Both the plain coordinates and the E6 forms returned by the getters are written, so the
        // position appears under four keys.
        GPrimitive node = CoreFactory.createPrimitive(2);
        // Every key is always written: a getter returning null through the Object overload becomes
        // a code-64 node rather than an absent key.
        node.put("name", valueToPrimitive(object.getName()));
        node.put("latitude", valueToPrimitive(object.getLatitude()));
        node.put("longitude", valueToPrimitive(object.getLongitude()));
        node.put("latitudeE6", valueToPrimitive(object.getLatitudeE6()));
        node.put("longitudeE6", valueToPrimitive(object.getLongitudeE6()));
        return node;
    }
    public static GPrimitive parseLocation(GLocation object) {
        // The four coordinate keys use the same names as in parsePlace and parseLatLng, so readers
        // of those keys can handle all three node kinds alike.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("provider", valueToPrimitive(object.getProvider()));
        node.put("altitude", valueToPrimitive(object.getAltitude()));
        node.put("bearing", valueToPrimitive(object.getBearing()));
        node.put("speed", valueToPrimitive(object.getSpeed()));
        node.put("hAccuracy", valueToPrimitive(object.getHAccuracy()));
        node.put("vAccuracy", valueToPrimitive(object.getVAccuracy()));
        node.put("time", valueToPrimitive(object.getTime()));
        node.put("latitude", valueToPrimitive(object.getLatitude()));
        node.put("longitude", valueToPrimitive(object.getLongitude()));
        node.put("latitudeE6", valueToPrimitive(object.getLatitudeE6()));
        node.put("longitudeE6", valueToPrimitive(object.getLongitudeE6()));
        return node;
    }
    public static GPrimitive parseAgent(GAgent object) {
        GPrimitive node = CoreFactory.createPrimitive(2);
        // roles and tags go back through the dispatcher, so a List, GList or GArray result becomes
        // an array node and any unmatched type becomes code 64.
        node.put("id", valueToPrimitive(object.getId()));
        node.put("brirotoUsername", valueToPrimitive(object.getBrirotoUsername()));
        node.put("brirotoAvatarUrl", valueToPrimitive(object.getBrirotoAvatarUrl()));
        node.put("name", valueToPrimitive(object.getName()));
        node.put("email", valueToPrimitive(object.getEmail()));
        node.put("roles", valueToPrimitive(object.getRoles()));
        node.put("tags", valueToPrimitive(object.getTags()));
        return node;
    }
    public static GPrimitive parseGlobalConfig(GGlobalConfig object) {
        GPrimitive node = CoreFactory.createPrimitive(2);
        // Yields a single-key object node, which also appears nested under globalConfig when
        // parseOrganization encodes an organization.
        node.put("minAppBuild", valueToPrimitive(object.getMinAppBuild()));
        return node;
    }
    public static GPrimitive parseInvite(GInvite object) {
        GPrimitive node = CoreFactory.createPrimitive(2);
        // requestTicket and error recurse through the dispatcher, so a GTicket value there is
        // encoded in full by parseTicket, while the is-prefixed flags use the boolean overload
        // when they return primitive boolean.
        node.put("type", valueToPrimitive(object.getType()));
        node.put("subtype", valueToPrimitive(object.getSubtype()));
        node.put("name", valueToPrimitive(object.getName()));
        node.put("address", valueToPrimitive(object.getAddress()));
        node.put("brand", valueToPrimitive(object.getBrand()));
        node.put("visible", valueToPrimitive(object.isVisible()));
        node.put("createOnly", valueToPrimitive(object.isCreateOnly()));
        node.put("code", valueToPrimitive(object.getCode()));
        node.put("reference", valueToPrimitive(object.getReference()));
        node.put("url", valueToPrimitive(object.getUrl()));
        node.put("state", valueToPrimitive(object.getState()));
        node.put("createdTime", valueToPrimitive(object.getCreatedTime()));
        node.put("lastViewTime", valueToPrimitive(object.getLastViewTime()));
        node.put("viewers", valueToPrimitive(object.getViewers()));
        node.put("viewing", valueToPrimitive(object.getViewing()));
        node.put("text", valueToPrimitive(object.getText()));
        node.put("requestTicket", valueToPrimitive(object.getRequestTicket()));
        node.put("error", valueToPrimitive(object.getError()));
        return node;
    }
    public static GPrimitive parseLatLng(GLatLng object) {
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("latitude", valueToPrimitive(object.getLatitude()));
        node.put("longitude", valueToPrimitive(object.getLongitude()));
        node.put("latitudeE6", valueToPrimitive(object.getLatitudeE6()));
        node.put("longitudeE6", valueToPrimitive(object.getLongitudeE6()));
        return node;
    }
    public static GPrimitive parseOperation(GOperation object) {
        // When ticket holds a GTicket it is encoded in full by parseTicket, alongside the flat
        // ticketId, ticketPhase and ticketVisible keys, so ticket data can appear in both forms
        // within one operation node.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("state", valueToPrimitive(object.getState()));
        node.put("id", valueToPrimitive(object.getId()));
        node.put("startTime", valueToPrimitive(object.getStartTime()));
        node.put("ticketId", valueToPrimitive(object.getTicketId()));
        node.put("inviteUrl", valueToPrimitive(object.getInviteUrl()));
        node.put("inviteCode", valueToPrimitive(object.getInviteCode()));
        node.put("taskId", valueToPrimitive(object.getTaskId()));
        node.put("ticket", valueToPrimitive(object.getTicket()));
        node.put("ticketPhase", valueToPrimitive(object.getTicketPhase()));
        node.put("phase", valueToPrimitive(object.getPhase()));
        node.put("ticketVisible", valueToPrimitive(object.isTicketVisible()));
        return node;
    }
    public static GPrimitive parseOrganization(GOrganization object) {
        // baseLocation, globalConfig and config recurse into their own encoders, so one call
        // encodes the whole organization tree; for example, a GOrgConfig under config yields a
        // nested node with the keys written by parseOrgConfig.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("id", valueToPrimitive(object.getId()));
        node.put("name", valueToPrimitive(object.getName()));
        node.put("adminEmail", valueToPrimitive(object.getAdminEmail()));
        node.put("brirotoApiServer", valueToPrimitive(object.getBrirotoApiServer()));
        node.put("brirotoApiKey", valueToPrimitive(object.getBrirotoApiKey()));
        node.put("moderators", valueToPrimitive(object.getModerators()));
        node.put("baseLocation", valueToPrimitive(object.getBaseLocation()));
        node.put("globalConfig", valueToPrimitive(object.getGlobalConfig()));
        node.put("config", valueToPrimitive(object.getConfig()));
        return node;
    }
    public static GPrimitive parseOrgConfig(GOrgConfig object) {
        // Each key drops the should or is prefix of its getter; for example, shouldAutoExtend() is
        // written under autoExtend and isRoutingEnabled() under routingEnabled. Keep this mapping
        // when adding fields so key names stay consistent.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("brandingId", valueToPrimitive(object.getBrandingId()));
        node.put("confirmDuration", valueToPrimitive(object.shouldConfirmDuration()));
        node.put("defaultDuration", valueToPrimitive(object.getDefaultDuration()));
        node.put("autoExtend", valueToPrimitive(object.shouldAutoExtend()));
        node.put("shareSpeed", valueToPrimitive(object.shouldShareSpeed()));
        node.put("phaseSupportEnabled", valueToPrimitive(object.isPhaseSupportEnabled()));
        node.put("completionPhases", valueToPrimitive(object.getCompletionPhases()));
        node.put("sessionModeEnabled", valueToPrimitive(object.isSessionModeEnabled()));
        node.put("keepLocationAlive", valueToPrimitive(object.shouldKeepLocationAlive()));
        node.put("etaQueryPeriod", valueToPrimitive(object.getEtaQueryPeriod()));
        node.put("stopDuration", valueToPrimitive(object.getStopDuration()));
        node.put("activeSessionTimeout", valueToPrimitive(object.getActiveSessionTimeout()));
        node.put("sessionControlMode", valueToPrimitive(object.getSessionControlMode()));
        node.put("routingEnabled", valueToPrimitive(object.isRoutingEnabled()));
        node.put("routingProfile", valueToPrimitive(object.getRoutingProfile()));
        node.put("baseGeofenceRadius", valueToPrimitive(object.getBaseGeofenceRadius()));
        node.put("taskGeofenceRadius", valueToPrimitive(object.getTaskGeofenceRadius()));
        node.put("advancedXoaProfile", valueToPrimitive(object.getAdvancedXoaProfile()));
        node.put("completeArrivedTask", valueToPrimitive(object.shouldCompleteArrivedTask()));
        node.put("autoRefresh", valueToPrimitive(object.shouldAutoRefresh()));
        node.put("autoRefreshPeriod", valueToPrimitive(object.getAutoRefreshPeriod()));
        node.put("autoFinish", valueToPrimitive(object.shouldAutoFinish()));
        node.put("autoFinishDuration", valueToPrimitive(object.getAutoFinishDuration()));
        node.put("arrivalPhase", valueToPrimitive(object.getArrivalPhase()));
        node.put("finalPhase", valueToPrimitive(object.getFinalPhase()));
        node.put("voipEnabled", valueToPrimitive(object.isVoipEnabled()));
        node.put("voipProfile", valueToPrimitive(object.getVoipProfile()));
        return node;
    }
    public static GPrimitive parseSession(GSession object) {
        // tasks is encoded element by element, so each GTask becomes a parseTask node, and
        // operation becomes a parseOperation node, alongside the flat orgId, agentId and
        // operationId keys.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("id", valueToPrimitive(object.getId()));
        node.put("createdTime", valueToPrimitive(object.getCreatedTime()));
        node.put("description", valueToPrimitive(object.getDescription()));
        node.put("tasks", valueToPrimitive(object.getTasks()));
        node.put("state", valueToPrimitive(object.getState()));
        node.put("startTime", valueToPrimitive(object.getStartTime()));
        node.put("orgId", valueToPrimitive(object.getOrgId()));
        node.put("agentId", valueToPrimitive(object.getAgentId()));
        node.put("operationId", valueToPrimitive(object.getOperationId()));
        node.put("operation", valueToPrimitive(object.getOperation()));
        node.put("completionReason", valueToPrimitive(object.getCompletionReason()));
        return node;
    }
    public static GPrimitive parseTask(GTask object) {
        // operation and ticket recurse into parseOperation and parseTicket when they hold those
        // types. metadata is encoded only if it matches a dispatcher branch (a model, GPrimitive,
        // list type, Long or String); otherwise it becomes code 64.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("state", valueToPrimitive(object.getState()));
        node.put("id", valueToPrimitive(object.getId()));
        node.put("operation", valueToPrimitive(object.getOperation()));
        node.put("description", valueToPrimitive(object.getDescription()));
        node.put("dueTime", valueToPrimitive(object.getDueTime()));
        node.put("ticket", valueToPrimitive(object.getTicket()));
        node.put("metadata", valueToPrimitive(object.getMetadata()));
        return node;
    }
    public static GPrimitive parseTicket(GTicket object) {
        // destination, track, invites, eta, route and requestTicket all recurse through the
        // dispatcher. A ticket whose requestTicket is another GTicket therefore produces a nested
        // ticket node, and the depth of that nesting follows the object graph.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("id", valueToPrimitive(object.getId()));
        node.put("watching", valueToPrimitive(object.isWatching()));
        node.put("mine", valueToPrimitive(object.isMine()));
        node.put("sibling", valueToPrimitive(object.isSibling()));
        node.put("visibility", valueToPrimitive(object.getVisibility()));
        node.put("visible", valueToPrimitive(object.isVisible()));
        node.put("code", valueToPrimitive(object.getCode()));
        node.put("reference", valueToPrimitive(object.getReference()));
        node.put("state", valueToPrimitive(object.getState()));
        node.put("owner", valueToPrimitive(object.getOwner()));
        node.put("user", valueToPrimitive(object.getUser()));
        node.put("active", valueToPrimitive(object.isActive()));
        node.put("completed", valueToPrimitive(object.isCompleted()));
        node.put("invites", valueToPrimitive(object.getInvites()));
        node.put("duration", valueToPrimitive(object.getDuration()));
        node.put("startTime", valueToPrimitive(object.getStartTime()));
        node.put("expireTime", valueToPrimitive(object.getExpireTime()));
        node.put("message", valueToPrimitive(object.getMessage()));
        node.put("destination", valueToPrimitive(object.getDestination()));
        node.put("track", valueToPrimitive(object.getTrack()));
        node.put("eta", valueToPrimitive(object.getEta()));
        node.put("route", valueToPrimitive(object.getRoute()));
        node.put("travelMode", valueToPrimitive(object.getTravelMode()));
        node.put("someoneWatching", valueToPrimitive(object.isSomeoneWatching()));
        node.put("requestTicket", valueToPrimitive(object.getRequestTicket()));
        node.put("requestNoReply", valueToPrimitive(object.getRequestNoReply()));
        node.put("requestScenario", valueToPrimitive(object.getRequestScenario()));
        node.put("name", valueToPrimitive(object.getName()));
        node.put("partnerIds", valueToPrimitive(object.getPartnerIds()));
        return node;
    }
    public static GPrimitive parseTrack(GTrack object) {
        // locations and newLocations are encoded as separate arrays, so a location present in both
        // lists is written twice. distance goes through whichever overload its getter's declared
        // type selects.
        GPrimitive node = CoreFactory.createPrimitive(2);
        node.put("locations", valueToPrimitive(object.getLocations()));
        node.put("newLocations", valueToPrimitive(object.getNewLocations()));
        node.put("distance", valueToPrimitive(object.getDistance()));
        return node;
    }
}
