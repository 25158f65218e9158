package com.briroto.android.lib;

/**
 * A user as the user manager keeps and stores it: self, the watched users read back from the
 * users store and the users taken into the user cache by id.
 */
class PersistedUserEntry extends UserImpl
{
}
