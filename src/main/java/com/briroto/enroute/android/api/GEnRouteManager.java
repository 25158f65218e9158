package com.briroto.enroute.android.api;

import com.briroto.android.api.GBriroto;
import com.briroto.android.toolbox.listener.GSource;

/**
 * Top-level entry point, created by EnRouteFactory; every other manager is reached through its
 * getters.
 */
public interface GEnRouteManager extends GSource
{
    /**
     * Returns an ActiveAgentsManager for managing the active agents in an org.
     *
     */
    public GActiveAgentsManager getActiveAgentsManager();

    /**
     * Returns an AgentManager for managing the agents in an org.
     *
     */
    public GAgentManager getAgentManager();

    /**
     * Returns the current authentication mode.
     *
     */
    public int getAuthenticationMode();

    /**
     * Returns the base URL used by the SDK.
     *
     */
    public String getBaseUrl();

    /**
     * Returns the object for logging diagnostic events which will aid in debugging potential issues.
     *
     */
    public GDiagnosticsCollector getDiagnosticsCollector();

    /**
     * The EnRoute token related to the org which was logged in with
     *
     */
    public String getEnRouteToken();

    /**
     * Returns the EtaPlanner for anticipating transit times.
     *
     */
    public GEtaPlanner getEtaPlanner();

    /**
     * Returns the GBriroto object associated with this EnRouteManager.
     *
     */
    public GBriroto getBriroto();

    /**
     * Returns the logged in Agent object
     *
     */
    public GAgent getLoggedInAgent();

    /**
     * Returns the organization object.
     *
     */
    public GOrganization getOrganization();

    /**
     * Get SDK Version String.
     *
     */
    public String getSdkVersion();

    /**
     * Returns a SessionManager for managing sessions.
     *
     */
    public GSessionManager getSessionManager();

    /**
     * Returns a TaskManager for managing the tasks associated with the logged-in agent.
     *
     */
    public GTaskManager getTaskManager();

    /**
     * Handles a remote notification received by the mobile device and processes any needed data.
     *
     */
    public void handleRemoteNotification(String json_payload);

    /**
     * Returns true if this manager has been set active.
     *
     */
    public boolean isActive();

    /**
     * Check this before calling a login method; the choice between the two logins should follow
     * getAuthenticationMode().
     */
    public boolean isLoginNeeded();

    /**
     * Separate from isActive(): the started and active flags are set by different calls.
     */
    public boolean isStarted();

    /**
     * Logs in with the given credentials.
     *
     */
    public boolean loginWithCredentials(String username, String password);

    /**
     * Logs in with the given token.
     *
     */
    public boolean loginWithToken(String authToken, long serverId);

    /**
     * Pass one of the LOGOUT_REASON_* values from EnRouteConstants.
     */
    public void logout(int reason_code);

    /**
     * Starts a general refresh of the organization's objects.
     *
     */
    public void refresh();

    /**
     * Registers the given device token for the given platform.
     *
     */
    public void registerDeviceToken(String device_token, String platform_code);

    /**
     * Sets whether this manager is active.
     *
     */
    public void setActive(boolean active);

    /**
     * Sets the current authentication mode (AUTH_MODE_*).
     *
     */
    public void setAuthenticationMode(int mode);

    /**
     * Sets the base URL to be used by the SDK.
     *
     */
    public void setBaseUrl(String base_url);

    /**
     * Sets an application-specific name and version to this SDK.
     *
     */
    public void setVersion(String name, String version);

    /**
     * Starts the EnRouteManager.
     *
     */
    public boolean start();

    /**
     * Stops the EnRouteManager.
     *
     */
    public void stop();
}
