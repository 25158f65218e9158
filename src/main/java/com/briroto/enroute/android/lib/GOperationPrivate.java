/*
 * Adds package-internal mutators to the public operation: merging another operation into this one
 * and setting its state, ticket and invite code.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GTicket;
import com.briroto.enroute.android.api.GOperation;

interface GOperationPrivate extends GOperation
{
	/*
     * Merges the provided operation into this operation
     */
	public void merge(GOperation operation);

	public void setState(int state);

    public void setTicket(GTicket ticket);

    public void setInviteCode(String inviteCode);
}
