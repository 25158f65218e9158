/*
 * Generic one-way conversion from a FROM value to a TO value.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GCommon;

/* package private */ interface Converter<FROM, TO> extends GCommon {
    public TO convert(final FROM from);
}
