/*
 * Fetches the user's group IDs from "users/self/groups" and merges them into the group manager.
 * GroupsResponse collects the result, time, error fields and each group ID while the JSON is
 * parsed. When the result is "ok", process creates each group the manager doesn't already know,
 * sets its state to 2, and adds and views it. It then sets the private-groups flag from whether
 * any ID came back. cancel swaps in a fresh handler, so partial parse results are dropped.
 */
package com.briroto.android.lib;

import com.briroto.android.hal.GVector;
import com.briroto.android.lib.json.GJsonPrimitive;

class GroupsSyncJob extends ApiRequest
{
	public GroupsSyncJob(GBrirotoPrivate briroto)
	{
		_briroto = briroto;
		response = new GroupsResponse();
		_responseHandler = response;
	}

	public boolean url(StringBuilder builder)
	{
		builder.append("users/self/groups");
		return false;
	}

	public boolean process()
	{
		boolean success = false;

		if ( response.result.equals("ok") )
		{
			success = true;

			GGroupManagerPrivate groupManager = (GGroupManagerPrivate) _briroto.getGroupManager();

			int n = response.groupIds.size();
			for ( int i = 0; i < n; ++i )
			{
				String groupId = response.groupIds.elementAt(i);

				GGroupPrivate group = (GGroupPrivate) groupManager.findGroupByGroupId(groupId);
				// Groups already known to the manager are left as they are.
				if ( null == group )
				{
					group = new GroupImpl(false);

					// Set group fields and add the group.
					group.setId(groupId);
					group.setState(2);
					groupManager.addGroup(group);
					groupManager.viewGroup(group);
				}
			}

			// Private groups are enabled when the server returned any groups.
			GConfigPrivate stats = (GConfigPrivate) _briroto.getConfigPrivate();
			stats.setPrivateGroups((n>0));

			// With no groups to view, check whether the server sync is complete.
			if ( 0 == n )
			{
				groupManager.checkServerSyncComplete();
			}
		}

		return success;
	}

	public void cancel()
	{
		response = new GroupsResponse();
		_responseHandler = response;
	}

	private static class GroupsResponse extends JsonResponseHandler
	{
		public GVector<String> groupIds = new GVector<String>();

		public boolean primitive(int type, GJsonPrimitive value)
		{
			// Values of types 1 and 2 are matched by key, while every type-3 value is appended as
			// a group ID in arrival order without checking its key.
			switch ( type )
			{
				case 1:
				{
					if ( currentKey.equals("result") )
					{
						result = value.ownString(true);
					}
				}
				break;

				case 2:
				{
					if ( currentKey.equals("time") )
					{
						_time = value.getLong();
					}
					else if ( currentKey.equals("error") )
					{
						errorCode = value.ownString(true);
					}
					else if ( currentKey.equals("error_detail") )
					{
						errorDetail = value.ownString(true);
					}
				}
				break;

				case 3:
				{
					groupIds.addElement(value.ownString(true));
				}
				break;
			}

			return true;
		}

		public boolean endObject(int type)
		{
			// Only the end of a type-1 object hands parsing back to the previous handler on the
			// stack.
			if ( 1 == type )
			{
				jsonStack.popHandler();
			}

			return true;
		}
	}

	private GBrirotoPrivate _briroto;

	private GroupsResponse response;
}
