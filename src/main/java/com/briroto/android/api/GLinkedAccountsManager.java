package com.briroto.android.api;

/**
 * Looks up the user's linked accounts by type.
 */
public interface GLinkedAccountsManager
{
    /**
     * The linked account of the given GC.LINKED_ACCOUNT_TYPE_* type, or null.
     */
    GLinkedAccount getAccount(String type);

    void refresh();
}
