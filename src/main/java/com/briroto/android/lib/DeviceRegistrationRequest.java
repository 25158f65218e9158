package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Platform;

/**
 * Registers the device for push with an auth id, or unregisters it when none is given.
 */
class DeviceRegistrationRequest extends ApiRequest
{
    public DeviceRegistrationRequest(GBrirotoPrivate briroto, String provider, String authId)
    {
        // Stash everything
        _briroto = briroto;
        this.provider = provider;
        this.authId = authId;

        // Are we registering or unregistering?
        hasAuthId = !Helpers.isEmpty(this.authId);

        // We will just check the root for the result
        response = new JsonResponseParser();
        _responseHandler = response;
    }

    @Override
    public boolean url(StringBuilder sb)
    {
        sb.append("users/self/");
        sb.append(hasAuthId ? "register_device" : "unregister_device");
        sb.append("?provider=");
        // The provider is appended without URL encoding, unlike the auth id.
        sb.append(provider);
        if (hasAuthId)
        {
            sb.append("&auth_id=");
            sb.append(Helpers.urlEncode(authId));
        }
        return true;
    }

    @Override
    public int methodType()
    {
        return 2;
    }

    @Override
    public boolean process()
    {
        // Is everything okay?
        boolean result = false;
        if (response.result.equals("ok"))
        {
            // If this is our push type then let us flag that we've registered that as our token
            if (provider.equals(Platform.getPushType()))
            {
                // Remember the registration token
                if (hasAuthId)
                {
                    GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();
                    config.saveRegistrationToken(authId);
                }

                // Let anyone interested in our push registration status know that we just registered or unregistered
                int eventFlags = hasAuthId ? 512 : 1024;
                _briroto.eventsOccurred(_briroto, 65538, eventFlags, authId);
            }
            result = true;
        }
        return result;
    }

    @Override
    public void cancel()
    {
        // Clear response
        response = new JsonResponseParser();
        _responseHandler = response;
    }

    // What we are going to register for
    private String provider;

    // If we are registering this is the unique auth id
    private String authId;
    private boolean hasAuthId;

    // Pointer back to Briroto
    private GBrirotoPrivate _briroto;

    // Response
    private JsonResponseParser response;
}
