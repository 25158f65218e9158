package com.briroto.android.lib;

import com.briroto.android.api.GDataRow;
import com.briroto.android.api.GUser;

/**
 * A data message pushed to a user.
 */
public interface GUserMessage
{
    GUser getUser();

    GDataRow getMessage();
}
