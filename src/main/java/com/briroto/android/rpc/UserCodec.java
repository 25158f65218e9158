package com.briroto.android.rpc;

import com.briroto.android.api.GUser;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GUserPrivate;

/**
 * Converts a user to a GPrimitive and back: its id and, with details, its nickname.
 */
class UserCodec
{
    public static void putUser(GUser user, GPrimitive prim, boolean put_details)
    {
        String id = user.getId();
        // An empty id is left out rather than sent as an empty string.
        if (!Helpers.isEmpty(id))
        {
            prim.put(Helpers.staticString("id"), id);
        }

        // Without details, only the id goes out.
        if (put_details)
        {
            String nickname = user.getNickname();
            if (!Helpers.isEmpty(nickname))
            {
                prim.put(Helpers.staticString("nickname"), nickname);
            }
        }
    }

    public static void parseUser(GUserPrivate user, GPrimitive prim)
    {
        // Unlike the nickname, the id is set whether or not prim has one.
        user.setId(prim.getString(Helpers.staticString("id")));

        // A missing nickname leaves the user's own in place.
        String nickname = prim.getString(Helpers.staticString("nickname"));
        if (null != nickname)
        {
            user.setNicknameCore(nickname);
        }
    }
}
