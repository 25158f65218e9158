package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Sends a nickname change to the server and, on an "ok" result, stores the trimmed nickname
 * locally and marks it as synced.
 */
class UpdateNicknameRequest extends ApiRequest
{
    public UpdateNicknameRequest(GBrirotoPrivate briroto, GUserPrivate user, String nickname, String reason)
    {
        // Intialize
        _briroto = briroto;
        _user = user;
        _reason = reason;

        // Get the maximum acceptable length
        int maximumNicknameLength = _briroto.getConfig().getMaximumNicknameLength();

        // Trim nickname to maximum length prior to storing it
        _nickname = Helpers.substrlen(_user.getNickname(), 0, maximumNicknameLength);
        // True only when trimming shortened the user's current nickname, so process still writes
        // the shortened value back even if the user's nickname no longer matches.
        _nicknameChanged = !Helpers.safeEquals(_nickname, _user.getNickname());

        // Trim old nickname to maximum length prior to storing it
        if (!Helpers.isEmpty(nickname))
        {
            // Stays null when the given nickname is empty, and then no old_name parameter is sent.
            _oldNickname = Helpers.substrlen(nickname, 0, maximumNicknameLength);
        }

        // Setup response parser
        _response = new JsonResponseParser();
        _responseHandler = _response;
    }

    @Override
    public boolean url(StringBuilder builder)
    {
        builder.append("users/self/update?");
        builder.append("name=");

        // Create and encode data (nickname is always included -> even if it is empty!)
        if (!Helpers.isEmpty(_nickname))
        {
            builder.append(Helpers.urlEncode(_nickname));
        }

        if (!Helpers.isEmpty(_oldNickname))
        {
            builder.append("&old_name=");
            builder.append(Helpers.urlEncode(_oldNickname));
        }

        if (!Helpers.isEmpty(_reason))
        {
            builder.append("&reason=");
            // Unlike the names, the reason is appended without URL encoding, so it must already be
            // URL-safe.
            builder.append(_reason);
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
        boolean ok = false;
        if (_response.result.equals("ok"))
        {
            // Check to see if the nickname should be updated
            boolean shouldUpdateNickname = _nicknameChanged || Helpers.safeEquals(_nickname, _user.getNickname());

            // Is there anything we need to update?
            if (shouldUpdateNickname)
            {
                // Update nickname
                _user.setNicknameCore(_nickname);
                _user.setNicknameSynced(true);

                // Save data
                ((GUserManagerPrivate)_briroto.getUserManager()).save();
            }

            ok = true;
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

    private JsonResponseParser _response;
    private GBrirotoPrivate _briroto;
    private GUserPrivate _user;
    private String _oldNickname;
    private String _nickname;
    private boolean _nicknameChanged;
    private String _reason;
}
