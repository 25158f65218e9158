/*
 * Keeps invites as recipients, with lookup, optional filtering and removal by position.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;

/**
 * The recently used recipients, most recent first.
 */
interface GRecipientsManager
{
    void start(GBriroto briroto);

    void stop();

    GArray<GInvite> getRecipients();

    GArray<GInvite> getRecipients(String filter);

    void addRecipient(GInvite invite);

    boolean hasRecipient(GInvite invite);

    /**
     * The index counts in the most-recent-first order of getRecipients().
     */
    void removeRecipient(int index);
}
