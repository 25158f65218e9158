package com.briroto.android.api;

/**
 * An account of another service (Twitter, Facebook, Evernote, ...) linked to the user.
 */
public interface GLinkedAccount
{
    /**
     * One of the GC.LINKED_ACCOUNT_TYPE_* values.
     */
    String getType();

    /**
     * 2 when connected; 5 when the server reports the account as not linked.
     */
    int getState();
}
