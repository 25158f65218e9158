/*
 * Pairs a user with a data-row message; the constructor stores both references and the getters
 * return them as given, without copying or null checks.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

class UserMessageImpl implements GUserMessage
{
    private GUser user;
    private GDataRow message;

    public UserMessageImpl(GUser user, GDataRow message)
    {
        this.user = user;
        this.message = message;
    }

    @Override
    public GUser getUser()
    {
        return user;
    }

    @Override
    public GDataRow getMessage()
    {
        return message;
    }
}
