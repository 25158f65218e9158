package com.briroto.android.lib;

/**
 * A user known only by its id, made while no SDK object could resolve it (a pushed user message
 * that arrives before start).
 */
class UnresolvedUser extends UserImpl
{
}
