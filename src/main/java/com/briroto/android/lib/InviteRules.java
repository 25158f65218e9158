package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * The names under which invite types travel in URLs, templates and server payloads.
 */
class InviteRules
{
    /**
     * The name of the invite type, or an empty string for an unknown type.
     */
    public static String typeToString(int type)
    {
        // Each case from 1 to 11 needs a matching name here, because parseInviteType finds a type
        // only by comparing against these names.
        String name;
        switch (type)
        {
            case 1:  name = Helpers.staticString("account");   break;
            case 2:  name = Helpers.staticString("email");     break;
            case 3:  name = Helpers.staticString("sms");       break;
            case 4:  name = Helpers.staticString("twitter");   break;
            case 5:  name = Helpers.staticString("facebook");  break;
            case 6:  name = Helpers.staticString("link");      break;
            case 7:  name = Helpers.staticString("group");     break;
            case 8:  name = Helpers.staticString("share");     break;
            case 9:  name = Helpers.staticString("clipboard"); break;
            case 10: name = Helpers.staticString("evernote");  break;
            case 11: name = Helpers.staticString("app");       break;
            // Type 0 and anything above 11 fall here. parseInviteType never asks for those values.
            default: name = Helpers.emptyString();             break;
        }
        return name;
    }

    /**
     * The invite type of the given name, ignoring case; 0 for an empty or unknown name.
     */
    public static int parseInviteType(String name)
    {
        if (!Helpers.isEmpty(name))
        {
            // This bound must equal the highest case in typeToString, or a newly added type would
            // never parse.
            for (int type = 1; type <= 11; ++type)
            {
                if (name.equalsIgnoreCase(typeToString(type)))
                {
                    return type;
                }
            }
        }
        // 0 is no type, since typeToString has no name for it.
        return 0;
    }
}
