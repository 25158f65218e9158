/*
 * Declares the request manager, which holds the base URL and access token, exposes a job queue and
 * its watchdog, and accepts API calls through addCall and invokeCall. Login works either with a
 * username and password or with an existing access token and its lifetime in seconds. The outcome
 * is reported back through loginSucceeded, loginFailed and logoutSucceeded. start takes the
 * authentication mode that getAuthenticationMode returns.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.lib.GJobQueue;
import com.briroto.enroute.android.api.GEnRouteManager;

public interface GRequestManager extends GCommon
{
    boolean start(GEnRouteManager tracker, GContextHolder contextHolder, int authenticationMode);

    void stop();

    boolean isStarted();

    boolean isPaused();
    void setPaused(boolean paused);

    int getAuthenticationMode();

	GJobQueue getJobQueue();

	void startJobQueueWatchdog();

	void stopJobQueueWatchdog();

	void addCall(GApiCall call);

	void invokeCall(GApiCall call);

	String getBaseUrl();

	String getAccessToken();

	void setBaseUrl( String baseUrl );

	void login( String username, String password );

	void login( String accessToken, long tokenExpiresInSeconds );

    void logout(int reason);

    void loginSucceeded( String brirotoId, long accessTokenExpiresInSeconds );

    void loginFailed( String errorMsg );

    void logoutSucceeded();

    boolean isLoginNeeded();
}
