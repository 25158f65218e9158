package com.briroto.android.lib;

import com.briroto.android.lib.json.GJsonHandlerStack;
import com.briroto.android.lib.json.GJsonPrimitive;

/**
 * Parses the body of a group invite (invites/{code} with type "group_invite"): "group_id" and
 * the "moderator" object {id, name}. Pushed at the depth of the object that holds them; pops
 * itself when that object ends.
 */
class GroupInviteHandler extends JsonResponseHandler
{
    public String groupId;
    public GUserPrivate moderator;

    public GroupInviteHandler(GJsonHandlerStack jsonStack, int depth)
    {
        this.jsonStack = jsonStack;
        _depth = depth;
        // Created up front, so moderator is never null even when the body has no "moderator"
        // object; its id then stays unset.
        moderator = LibFactory.createUser();
    }

    @Override
    public boolean startPair(int depth, String name)
    {
        // The key is kept at every depth, so each primitive is matched against the most recent
        // pair name.
        currentKey = name;
        // Remember which pair of the invite object the nested values belong to
        if (depth == _depth)
        {
            _section = name;
        }
        return true;
    }

    @Override
    public boolean primitive(int depth, GJsonPrimitive value)
    {
        // Values that come before any pair has started are ignored.
        if (null == currentKey)
        {
            return true;
        }

        // "group_id" counts only directly in the invite object; a "group_id" nested deeper is
        // ignored.
        if (depth == _depth)
        {
            if (currentKey.equals("group_id"))
            {
                groupId = value.ownString(false);
            }
        }
        else if ((depth == _depth + 1) && "moderator".equals(_section))
        {
            if (currentKey.equals("id"))
            {
                moderator.setId(value.ownString(false));
            }
            else if (currentKey.equals("name"))
            {
                moderator.setNicknameCore(value.ownString(false));
            }
        }
        return true;
    }

    @Override
    public boolean endObject(int depth)
    {
        // Nested objects end at deeper depths and do not pop; only the end of the invite object
        // hands control back.
        if (depth == _depth)
        {
            jsonStack.popHandler();
        }
        return true;
    }

    private int _depth;
    private String _section;
}
