package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Fetches a user's profile and copies the server's name and avatar into the local user where those
 * fields are marked as synced.
 */
class UserUpdateRequest extends ApiRequest
{
    private static class UserResponseParser extends JsonResponseHandler
    {
        @Override
        public boolean primitive(int key, GJsonPrimitive pri)
        {
            switch (key)
            {
                // The switch value is the nesting depth: result sits at the top level, profile
                // fields one level down and favorites two levels down.
                case 1:
                    if (currentKey.equals("result"))
                    {
                        result = pri.ownString(true);
                    }
                    break;

                case 2:
                    if (currentKey.equals("name"))
                    {
                        name = pri.ownString(false);
                    }
                    else if (currentKey.equals("avatar"))
                    {
                        avatarUrl = pri.ownString(false);
                    }
                    else if (currentKey.equals("account_created"))
                    {
                        accountCreated = pri.getLong();
                    }
                    else if (currentKey.equals("time"))
                    {
                        _time = pri.getLong();
                    }
                    else if (currentKey.equals("error"))
                    {
                        errorCode = pri.ownString(true);
                    }
                    else if (currentKey.equals("error_detail"))
                    {
                        errorDetail = pri.ownString(true);
                    }
                    break;

                case 3:
                    if (currentKey.equals("favorites"))
                    {
                        favorites = pri.ownString(false);
                    }
                    break;
            }
            return true;
        }

        @Override
        public boolean endObject(int name)
        {
            switch (name)
            {
                case 1:
                    // Closing the top-level object hands parsing back to the previous handler on
                    // the stack.
                    jsonStack.popHandler();
                    break;
            }
            return true;
        }

        public String name;
        public String avatarUrl;
        /**
         * Zero means the response had no account_created value, and process then leaves the stored
         * creation time alone.
         */
        public long accountCreated = 0;
        public String favorites;
    }

    public UserUpdateRequest(GBrirotoPrivate briroto, GUserPrivate user)
    {
        // Intialize
        _briroto = briroto;
        _user = user;
        _self = user.isSelf();
        _userId = user.getId();

        // Create response
        _response = new UserResponseParser();
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/");

        // Add option to user id
        boolean includePushToken;
        if (_self)
        {
            // Add user id
            builder.append("self");

            // Request access to favorites field
            builder.append("?fields=versions");

            includePushToken = true;
        }
        else
        {
            // Add user id
            builder.append(_userId);
            includePushToken = false;
        }

        // The return value is true only for self, which tells the base request to include the push
        // token.
        return includePushToken;
    }

    @Override
    public boolean process()
    {
        boolean ok = false;
        if (_response.result.equals("ok"))
        {
            // Collection of different properties that might need to be updated
            boolean triggerUserUpdate = false;
            boolean storageSaveRequired = false;

            // Check to see if the nickname should be updated
            if (!Helpers.safeEquals(_response.name, _user.getNickname()) && _user.isNicknameSynced())
            {
                // Remember that we had to change the nickname
                triggerUserUpdate = true;
                storageSaveRequired = true;

                // Update nickname
                _user.setNicknameCore(_response.name);
            }

            // Check to see if the avatar should be updated
            GImagePrivate imgAvatar = (GImagePrivate)_user.getAvatar();
            if (!Helpers.safeEquals(_response.avatarUrl, imgAvatar.getUrl()) && _user.isAvatarSynced())
            {
                // Remember that we had to change the avatar
                storageSaveRequired = true;

                // There is a new image, so azzign the url
                imgAvatar.setState(0);
                imgAvatar.setUrl(_response.avatarUrl);
                imgAvatar.setHashCode(null);

                // Trigger state change
                imgAvatar.eventsOccurred(_briroto, 7, 1, imgAvatar);
            }

            // Should there be an event notification sent out?
            if (triggerUserUpdate)
            {
                _user.eventsOccurred(_briroto, 3, 1, _user);
            }

            // Any changes to the global storage?
            if (storageSaveRequired)
            {
                ((GUserManagerPrivate)_briroto.getUserManager()).save();
            }

            // Process self-user separately
            if (_self)
            {
                GConfigPrivate config = (GConfigPrivate)_briroto.getConfig();

                // Account created timestamp obtained? Check to see if we already have it
                long createdOld = config.getAccountCreationTime();
                boolean createdKnown = (0L != _response.accountCreated);
                // The config is saved only when a non-zero time differs from the stored one, which
                // avoids redundant writes.
                if (createdKnown && (createdOld != _response.accountCreated))
                {
                    config.setAccountCreationTime(_response.accountCreated);
                    config.save();
                }

                if (null != _response.favorites)
                {
                    ((GFavoritesManagerPrivate)_briroto.getFavoritesManager()).checkFavoritesVersion(_response.favorites);
                }
            }

            ok = true;
        }
        else if (!_user.isSelf())
        {
            ((GUserManagerPrivate)_briroto.getUserManager()).removeUser(_user);
        }
        return ok;
    }

    @Override
    public void cancel()
    {
        // Clear old handler (to avoid race conditions)
        _response = new UserResponseParser();
        _responseHandler = _response;
    }

    // parameters
    private String _userId;
    private boolean _self;

    // previous data that was known
    private GUserPrivate _user;

    // result
    private UserResponseParser _response;

    // link to controller
    private GBrirotoPrivate _briroto;
}
