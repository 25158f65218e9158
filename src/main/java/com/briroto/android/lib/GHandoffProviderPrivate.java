/*
 * Declares no members of its own beyond the public handoff provider.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GHandoffProvider;

interface GHandoffProviderPrivate extends GHandoffProvider
{
}
