package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Sends the avatar URL set on this device for the user to the server. Until the server has it,
 * the user's avatar is marked not synced (and stored so), so it is sent again at the next start.
 * The user hears USER_AVATAR_UPLOADED (3/0x10) or USER_AVATAR_NOT_UPLOADED (3/0x20).
 */
class AvatarUploaderImpl implements GAvatarUploader
{
    /**
     * Sets users/self avatar on the server.
     */
    private static class AvatarUpdateRequest extends ApiRequest
    {
        public AvatarUpdateRequest(GBrirotoPrivate briroto, UserImpl user, String avatarUrl)
        {
            _briroto = briroto;
            _user = user;
            _avatarUrl = avatarUrl;

            _response = new JsonResponseParser();
            _responseHandler = _response;
        }

        @Override
        public boolean url(StringBuilder url)
        {
            url.append("users/self/update?avatar=");
            url.append(Helpers.urlEncode(_avatarUrl));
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
            // Any result other than "ok" is reported as USER_AVATAR_NOT_UPLOADED and leaves the
            // avatar not synced.
            boolean ok = _response.result.equals("ok");
            if (ok)
            {
                // A newer avatar set meanwhile stays waiting for its own request
                if (Helpers.safeEquals(_avatarUrl, ((GImagePrivate)_user.getAvatar()).getUrl()))
                {
                    _user.setAvatarSynced(true);
                    ((GUserManagerPrivate)_briroto.getUserManager()).save();
                }
                // Uploaded is reported even when a newer avatar has replaced this one meanwhile.
                _user.eventsOccurred(_briroto, 3, 16, _user);
            }
            else
            {
                _user.eventsOccurred(_briroto, 3, 32, _user);
            }
            return ok;
        }

        @Override
        public void cancel()
        {
            // Clear old handler (to avoid race conditions)
            _response = new JsonResponseParser();
            _responseHandler = _response;
        }

        private GBrirotoPrivate _briroto;
        private UserImpl _user;
        private String _avatarUrl;
        private JsonResponseParser _response;
    }

    public AvatarUploaderImpl()
    {
    }

    /**
     * At start: sends an avatar of the user of this device that did not reach the server before.
     */
    public static void prepare(GBrirotoPrivate briroto)
    {
        UserImpl self = (UserImpl)briroto.getUserManagerPrivate().getSelf();
        // Without a self user, or with the avatar already synced, nothing is sent.
        if ((null != self) && !self.isAvatarSynced())
        {
            String avatarUrl = ((GImagePrivate)self.getAvatar()).getUrl();
            // An avatar with no URL has nothing to send and stays not synced.
            if (!Helpers.isEmpty(avatarUrl))
            {
                briroto.getServerPost().invokeEndpoint(new AvatarUpdateRequest(briroto, self, avatarUrl), true);
            }
        }
    }

    /**
     * Gives the user the avatar at the URL at once and sends it to the server.
     */
    public static void upload(GBrirotoPrivate briroto, GUserPrivate user, String avatarUrl)
    {
        UserImpl userImpl = (UserImpl)user;
        GImagePrivate avatar = (GImagePrivate)userImpl.getAvatar();
        // The old image is reset: state 0 so load fetches again, no hash code so the cache key
        // becomes the new URL, no drawable.
        avatar.setState(0);
        avatar.setUrl(avatarUrl);
        avatar.setHashCode(null);
        avatar.setDrawable(null);
        // Marked not synced and saved before the request, so an upload that fails or is cut off is
        // sent again by prepare at the next start.
        userImpl.setAvatarSynced(false);
        ((GUserManagerPrivate)briroto.getUserManager()).save();
        // Listener 7 tells viewers the avatar changed before the server has answered.
        avatar.eventsOccurred(briroto, 7, 1, avatar);

        briroto.getServerPost().invokeEndpoint(new AvatarUpdateRequest(briroto, userImpl, avatarUrl), true);
    }

    @Override
    public void start(GBrirotoPrivate briroto)
    {
        // Made while running: send what is waiting now
        prepare(briroto);
    }

    @Override
    public void stop()
    {
        // Nothing is held between uploads: each request carries what it needs
    }
}
