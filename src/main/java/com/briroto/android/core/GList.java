package com.briroto.android.core;

import java.util.List;

/**
 * A list of values that can be encoded element by element.
 */
public interface GList<T> extends List<T>
{
}
