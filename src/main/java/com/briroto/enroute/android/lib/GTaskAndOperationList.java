/*
 * Pairs a list of operations with a list of tasks, each of them returned as a GArray.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GCommon;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

interface GTaskAndOperationList extends GCommon
{
	GArray<GOperation> getOperations();
	GArray<GTask> getTasks();
}
