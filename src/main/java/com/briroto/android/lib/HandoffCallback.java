/*
 * Handoff provider that can also deliver a data record for an id, with a flag saying whether to
 * show it.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;

/* package private */ interface HandoffCallback extends GHandoffProviderPrivate {
    public void deliver(final String id, final GPrimitive data, final boolean show);
}
