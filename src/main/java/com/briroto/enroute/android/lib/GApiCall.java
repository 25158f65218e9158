/*
 * Describes one server API call: its method type, content type, URL and body, response parsing and
 * processing, result or error, and its retry and batching behavior.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;

public interface GApiCall extends GCommon
{
	int methodType();

	String contentType();

	String url();

	byte[] postData();

	int postDataLength();

	void parseResponse(GPrimitive result);

	void processResult();

	String getResult();

	String getError();

	boolean shouldRetry();

	void reset();

	GPrimitive post();

	boolean canBatch();
}
