package com.briroto.android.rpc;

import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GUserManagerPrivate;

/**
 * Represents 'stop_watching_user' method
 */
/* package */ class StopWatchingUserMethod implements GRpcMethod
{
    /**
     * Gets method name
     *
     * @return   method name
     */
    @Override
    public String getName()
    {
        return Helpers.staticString("stop_watching_user");
    }

    //
    // Consumer methods
    //

    /**
     * Encodes the specified state and parameters into the transmittable message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Provider
     * @param   params        method params, depends on implementation
     */
    @Override
    public void call(GMessageGateway gateway, GConnection connection, GArray<Object> params)
    {
        String id = (String)params.at(0);

        // Send user id.
        GPrimitive msg = RpcMessages.createMessage(getName());
        GPrimitive args = CoreFactory.createPrimitive(2);
        args.put(Helpers.staticString("id"), id);
        msg.put(Helpers.staticString("arguments"), args);

        gateway.sendData(connection, msg);
    }


    //
    // Provider methods
    //

    /**
     * Handles the received message
     *
     * @param   gateway       message gateway instance
     * @param   connection    the object which represents a connection to Provider
     * @param   msg           the received message
     * @param   params        method params, depends on implementation
     */
    @Override
    public void handle(GMessageGateway gateway, GConnection connection, GPrimitive msg, GArray<Object> params)
    {
        GBrirotoPrivate briroto = RpcMessages.providerUnpackBriroto(params);
        // The cast needs the private manager for extractFromCache and invite-code lookup.
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();

        // Load user info.
        GPrimitive args = msg.get(Helpers.staticString("arguments"));
        // A missing arguments block is dropped with no error reply, unlike a missing id and code.
        if (args == null)
        {
            return;
        }

        // See if user id is provided.
        GUser user = null;
        String id = args.getString(Helpers.staticString("id"));
        // A present id takes precedence; any code is then ignored, even when the id lookup fails.
        if (id != null)
        {
            // Make sure user can be found given supplied identifier.
            user = userManager.extractFromCache(id, false);
            if (user == null)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.USER_ID_NOT_FOUND());
                // The unresolved id goes back as the third param so the client can tie the error
                // to its request.
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, id));
                return;
            }
        }
        else
        {
            // Client doesn't have an id for the user.  Code is required.
            String code = args.getString(Helpers.staticString("code"));
            // A stop needs either an id or an invite code; with neither, CODE_OR_ID_REQUIRED is
            // returned.
            if (null == code)
            {
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.CODE_OR_ID_REQUIRED());
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, null));
                return;
            }

            // Find entry.
            user = userManager.findUserByInviteCode(code);
            if (user == null)
            {
                // Let client know the code was not found in case it wants to take some action.
                GPrimitive error = CoreFactory.createPrimitive(RpcErrors.INVITE_CODE_NOT_FOUND());
                // The code is echoed back so the client can act on the unmatched invite.
                connection.getProtocol().call(gateway, connection, ErrorResponseMethod.name(), RpcMessages.packParameters(getName(), error, code));
                return;
            }
        }

        // User has been found, stop watching it.
        user.stopWatching();
    }
}
