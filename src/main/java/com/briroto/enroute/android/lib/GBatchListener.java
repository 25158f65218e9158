/*
 * Receives BatchQueue outcomes: a completed batch, a failed batch, or a session failure with its
 * error code.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GCommon;

interface GBatchListener extends GCommon
{
	void batchCompleted(BatchQueue batchQueue);

	void batchFailed(BatchQueue batchQueue);

    void sessionFailed(String errorCode);
}
