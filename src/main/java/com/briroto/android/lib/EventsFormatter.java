/*
 * Turns a listener code and an event bit mask into one readable log line. format picks a branch by
 * the listener code and writes a bracketed label. It then walks that listener's known bits,
 * appending each set bit's name and clearing that bit from its local copy of the mask. Bits that
 * no check claimed are appended as a raw EVENTS_ value, and a non-null extra object is appended in
 * braces. No state is kept between calls, and every dynamic piece passes through identity
 * unchanged.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.hal.Helpers;

/**
 * Has no fields, so each call to format works only on its own arguments and locals.
 */
public class EventsFormatter {

    /**
     * Builds the line by concatenation in a fixed order: label, named events, leftover bits, then
     * extra. Each appended piece ends in one space, so a non-empty result always ends with a
     * trailing space. With what 0, events 0 and extra null the result is the empty string.
     * Example: what 1 and events 0x108 match only the 0x8 and 0x100 checks, giving
     * "[LISTENER_PLATFORM] PLATFORM_LOGIN_SUCCEEDED PLATFORM_STARTED " with nothing left over.
     */
    public static String format(GBriroto briroto, int what, int events, Object extra) {
        // Starts empty so that a call with nothing to report returns an empty string rather than
        // null.
        String output = "";

        // Listener codes are tested in an else-if chain, so at most one label is written. Each
        // code appears once, which means the order of the branches does not change the result even
        // though the codes are not ascending.
        if (1 == what) {
            output += "[LISTENER_PLATFORM] ";

            // Each check tests one bit, appends its name, then clears that bit. The clearing keeps
            // a named bit out of the EVENTS_ remainder at the end. This listener has no check for
            // 0x1, 0x10 or 0x1000000, so those bits only ever show up in that remainder.
            if (0 != (events & 0x2)) {
                output += "PLATFORM_ACCOUNT_CREATED ";
                // Clearing with &= ~mask changes only the local parameter; an int is passed by
                // value, so the caller's mask is untouched.
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "PLATFORM_ACCOUNT_CREATE_FAILED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "PLATFORM_LOGIN_SUCCEEDED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x20)) {
                output += "PLATFORM_LOGIN_FAILED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "PLATFORM_SESSION_FAILED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "PLATFORM_SYNCED_WITH_SERVER ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "PLATFORM_STARTED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "PLATFORM_STOPPED ";
                events &= ~0x200;
            }

            if (0 != (events & 0x400)) {
                output += "PLATFORM_LOCATION ";
                events &= ~0x400;
            }

            if (0 != (events & 0x800)) {
                output += "PLATFORM_LOCATIONS_APPENDED ";
                events &= ~0x800;
            }

            if (0 != (events & 0x1000)) {
                output += "PLATFORM_DATA_APPENDED ";
                events &= ~0x1000;
            }

            if (0 != (events & 0x2000)) {
                output += "PLATFORM_USER_ADDED ";
                events &= ~0x2000;
            }

            if (0 != (events & 0x4000)) {
                output += "PLATFORM_USER_REMOVED ";
                events &= ~0x4000;
            }

            if (0 != (events & 0x8000)) {
                output += "PLATFORM_USER_CHANGED ";
                events &= ~0x8000;
            }

            // This grouped mask is 0x10000 | 0x8000 | 0x4000 | 0x2000 | 0x400. It runs after the
            // single-bit checks for four of those bits, so it can only match bits that none of the
            // checks above have cleared.
            if (0 != (events & 0x1e400)) {
                output += "PLATFORM_USER_LIST_CHANGED ";
                events &= ~0x1e400;
            }

            if (0 != (events & 0x10000)) {
                output += "PLATFORM_USER_LIST_REORDERED ";
                events &= ~0x10000;
            }

            if (0 != (events & 0x20000)) {
                output += "PLATFORM_TICKET_ADDED ";
                events &= ~0x20000;
            }

            if (0 != (events & 0x40000)) {
                output += "PLATFORM_TICKET_REMOVED ";
                events &= ~0x40000;
            }

            if (0 != (events & 0x80000)) {
                output += "PLATFORM_TICKET_CHANGED ";
                events &= ~0x80000;
            }

            if (0 != (events & 0x100000)) {
                output += "PLATFORM_TICKET_LIST_REORDERED ";
                events &= ~0x100000;
            }

            if (0 != (events & 0x200000)) {
                output += "PLATFORM_TICKET_ARRIVED ";
                events &= ~0x200000;
            }

            if (0 != (events & 0x400000)) {
                output += "PLATFORM_INVITE_TICKET ";
                events &= ~0x400000;
            }

            if (0 != (events & 0x800000)) {
                output += "PLATFORM_INVITE_REQUEST ";
                events &= ~0x800000;
            }

            // There is no check for 0x1000000 between 0x800000 and 0x2000000, so that bit falls
            // through to the remainder.
            if (0 != (events & 0x2000000)) {
                output += "PLATFORM_RATE_LIMITED ";
                events &= ~0x2000000;
            }

            // The grouped mask 0x3e0000 is the union of 0x20000, 0x40000, 0x80000, 0x100000 and
            // 0x200000, the five ticket bits tested just above. Like the other grouped checks, it
            // sees only the bits those checks left set.
            if (0 != (events & 0x3e0000)) {
                output += "PLATFORM_TICKET_LIST_CHANGED ";
                events &= ~0x3e0000;
            }
        } else if (2 == what) {
            // Only 0x1 and 0x2 have names for this listener. Any higher bit is passed on to the
            // remainder.
            output += "[LISTENER_INVITE] ";

            if (0 != (events & 0x1)) {
                output += "INVITE_DECODED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "INVITE_INVALID_CODE ";
                events &= ~0x2;
            }
        } else if (3 == what) {
            // 0x40 is tested before 0x2, so when both are set RESIGNING is printed before
            // ACTIVE_TICKET_CHANGED. Output order follows check order, not bit order.
            output += "[LISTENER_USER] ";

            if (0 != (events & 0x1)) {
                output += "USER_NICKNAME_CHANGED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x40)) {
                output += "USER_ACTIVE_TICKET_RESIGNING ";
                events &= ~0x40;
            }

            if (0 != (events & 0x2)) {
                output += "USER_ACTIVE_TICKET_CHANGED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "USER_TICKET_ADDED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "USER_TICKET_REMOVED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "USER_AVATAR_UPLOADED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "USER_AVATAR_NOT_UPLOADED ";
                events &= ~0x20;
            }
        } else if (4 == what) {
            // This branch has no single-bit check for 0x8 or 0x400. Those two bits are left for
            // the grouped TICKET_CHANGED check at the end.
            output += "[LISTENER_TICKET] ";

            if (0 != (events & 0x1)) {
                output += "TICKET_CREATED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "TICKET_EXPIRED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "TICKET_FIRST_VIEWED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x10)) {
                output += "TICKET_DURATION_CHANGED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "TICKET_MESSAGE_CHANGED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "TICKET_DESTINATION_CHANGED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "TICKET_TRACK_CHANGED ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "TICKET_ETA_CHANGED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "TICKET_ROUTE_CHANGED ";
                events &= ~0x200;
            }

            // 0x800 is named here but lies outside the grouped TICKET_CHANGED mask below.
            if (0 != (events & 0x800)) {
                output += "TICKET_INVALID_CODE ";
                events &= ~0x800;
            }

            if (0 != (events & 0x1000)) {
                output += "TICKET_INVITE_CREATED ";
                events &= ~0x1000;
            }

            if (0 != (events & 0x2000)) {
                output += "TICKET_INVITE_SENT ";
                events &= ~0x2000;
            }

            if (0 != (events & 0x4000)) {
                output += "TICKET_INVITE_UPDATED ";
                events &= ~0x4000;
            }

            if (0 != (events & 0x8000)) {
                output += "TICKET_INVITE_REMOVED ";
                events &= ~0x8000;
            }

            if (0 != (events & 0x10000)) {
                output += "TICKET_INVITE_FAILED ";
                events &= ~0x10000;
            }

            if (0 != (events & 0x20000)) {
                output += "TICKET_REQUEST_CREATED ";
                events &= ~0x20000;
            }

            if (0 != (events & 0x40000)) {
                output += "TICKET_REQUEST_SENT ";
                events &= ~0x40000;
            }

            if (0 != (events & 0x80000)) {
                output += "TICKET_REQUEST_FAILED ";
                events &= ~0x80000;
            }

            if (0 != (events & 0x100000)) {
                output += "TICKET_FAILED ";
                events &= ~0x100000;
            }

            if (0 != (events & 0x200000)) {
                output += "TICKET_ARRIVED ";
                events &= ~0x200000;
            }

            if (0 != (events & 0x400000)) {
                output += "TICKET_DATA_APPENDED ";
                events &= ~0x400000;
            }

            if (0 != (events & 0x800000)) {
                output += "TICKET_DATA_CLEARED ";
                events &= ~0x800000;
            }

            if (0 != (events & 0x1000000)) {
                output += "TICKET_TRANSFERRED ";
                events &= ~0x1000000;
            }

            if (0 != (events & 0x2000000)) {
                output += "TICKET_NOT_TRANSFERRED ";
                events &= ~0x2000000;
            }

            if (0 != (events & 0x4000000)) {
                output += "TICKET_COMPLETED ";
                events &= ~0x4000000;
            }

            // 0x1f000 spans the five invite bits from 0x1000 through 0x10000, and each of them has
            // a single-bit check above.
            if (0 != (events & 0x1f000)) {
                output += "TICKET_INVITE_CHANGED ";
                events &= ~0x1f000;
            }

            // 0x531f7fa is 0x4000000 | 0x1000000 | 0x300000 | 0x1f000 | 0x7fa. Of those bits, only
            // 0x8 and 0x400 have no check above. For example, events 0x8 gives "[LISTENER_TICKET]
            // TICKET_CHANGED ", and events 0x408 gives the same line, because one grouped check
            // clears both bits at once.
            if (0 != (events & 0x531f7fa)) {
                output += "TICKET_CHANGED ";
                events &= ~0x531f7fa;
            }
        } else if (5 == what) {
            // 0x4, 0x8 and 0x20 have no names for this listener, so they pass to the remainder.
            output += "[LISTENER_NETWORK] ";

            if (0 != (events & 0x1)) {
                output += "NETWORK_START_FAILING ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "NETWORK_RECOVERED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x10)) {
                output += "NETWORK_WILL_SEND_REQUEST ";
                events &= ~0x10;
            }

            if (0 != (events & 0x40)) {
                output += "NETWORK_IS_SENDING_REQUEST ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "NETWORK_POST_RATE_CALCULATED ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "NETWORK_RESPONSE_RECEIVED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "NETWORK_CLOCKS_SYNCED ";
                events &= ~0x200;
            }
        } else if (6 == what) {
            // Single-bit listener: any bit other than 0x1 ends up in the EVENTS_ remainder.
            output += "[LISTENER_BATTERY] ";

            if (0 != (events & 0x1)) {
                output += "BATTERY_STATE_CHANGED ";
                events &= ~0x1;
            }
        } else if (7 == what) {
            // Same shape as the battery branch: only 0x1 is named.
            output += "[LISTENER_IMAGE] ";

            if (0 != (events & 0x1)) {
                output += "IMAGE_CHANGED ";
                events &= ~0x1;
            }
        } else if (8 == what) {
            // 0x2, 0x4, 0x8, 0x40 and 0x80 are not named here and go to the remainder.
            output += "[LISTENER_LOCATION] ";

            if (0 != (events & 0x1)) {
                output += "LOCATION_STATE_CHANGED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x10)) {
                output += "LOCATION_REGION_ENTERED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "LOCATION_REGION_LEFT ";
                events &= ~0x20;
            }

            if (0 != (events & 0x100)) {
                output += "LOCATION_PROFILE_CHANGED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "LOCATION_PROVIDER_STOPPED ";
                events &= ~0x200;
            }
        } else if (9 == what) {
            // 0x10 sits between the named bits but has no check, so it is reported only as
            // leftover.
            output += "[LISTENER_GROUPS] ";

            if (0 != (events & 0x1)) {
                output += "GROUPS_INVITE ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "GROUPS_DECODED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "GROUPS_GROUP_ADDED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "GROUPS_GROUP_REMOVED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x20)) {
                output += "GROUPS_SYNCED_WITH_SERVER ";
                events &= ~0x20;
            }
        } else if (10 == what) {
            // 0x80 and every bit from 0x800 through 0x20000 have no name for this listener.
            output += "[LISTENER_GROUP] ";

            if (0 != (events & 0x1)) {
                output += "GROUP_INVALID_CODE ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "GROUP_INVITE_CREATED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "GROUP_INVITE_SENT ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "GROUP_INVITE_FAILED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "GROUP_MEMBER_ADDED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "GROUP_MEMBER_REMOVED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "GROUP_ORDER_CHANGED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x100)) {
                output += "GROUP_FIRST_VIEWED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "GROUP_MEMBER_TICKET_CHANGED ";
                events &= ~0x200;
            }

            if (0 != (events & 0x400)) {
                output += "GROUP_MEMBER_TICKET_RESIGNING ";
                events &= ~0x400;
            }

            if (0 != (events & 0x40000)) {
                output += "GROUP_FAILED ";
                events &= ~0x40000;
            }

            if (0 != (events & 0x80000)) {
                output += "GROUP_NAME_CHANGED ";
                events &= ~0x80000;
            }

            if (0 != (events & 0x100000)) {
                output += "GROUP_CREATED ";
                events &= ~0x100000;
            }
        } else if (16 == what) {
            // Only the lowest two bits are named; anything else is leftover.
            output += "[LISTENER_PLACE_SEARCH] ";

            if (0 != (events & 0x1)) {
                output += "PLACE_SEARCH_COMPLETED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "PLACE_SEARCH_FAILED ";
                events &= ~0x2;
            }
        } else if (65538 == what) {
            // Writes the same label as code 1, so the label alone does not tell the two codes
            // apart; only the event names differ. 0x800 has no check here. 0x4000000 is tested
            // before 0x1000, so STATE_CHANGED is printed ahead of USER_MESSAGE and the names after
            // it.
            output += "[LISTENER_PLATFORM] ";

            if (0 != (events & 0x1)) {
                output += "PLATFORM_URL_INVITES ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "PLATFORM_URL_TICKET ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "PLATFORM_URL_SCREEN ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "PLATFORM_URL_GROUPS ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "PLATFORM_NOTIFICATION ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "PLATFORM_STANDALONE_USER_ADDED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "PLATFORM_STANDALONE_USER_REMOVED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "PLATFORM_LOGGING_ENABLED ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "PLATFORM_LOGGING_DISABLED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x200)) {
                output += "PLATFORM_DEVICE_REGISTERED ";
                events &= ~0x200;
            }

            if (0 != (events & 0x400)) {
                output += "PLATFORM_DEVICE_UNREGISTERED ";
                events &= ~0x400;
            }

            if (0 != (events & 0x4000000)) {
                output += "PLATFORM_STATE_CHANGED ";
                events &= ~0x4000000;
            }

            if (0 != (events & 0x1000)) {
                output += "PLATFORM_USER_MESSAGE ";
                events &= ~0x1000;
            }

            if (0 != (events & 0x2000)) {
                output += "PLATFORM_SHARING ";
                events &= ~0x2000;
            }

            if (0 != (events & 0x4000)) {
                output += "PLATFORM_NOT_SHARING ";
                events &= ~0x4000;
            }

            if (0 != (events & 0x8000)) {
                output += "PLATFORM_WRONG_SERVER ";
                events &= ~0x8000;
            }
        } else if (65539 == what) {
            // One named bit; the rest of the mask goes to the remainder.
            output += "[LISTENER_PERSONS] ";

            if (0 != (events & 0x1)) {
                output += "SEARCH_COMPLETED ";
                events &= ~0x1;
            }
        } else if (11 == what) {
            // The two single-bit checks run first, so the grouped CONFIG_CHANGED check below only
            // sees what they leave.
            output += "[LISTENER_CONFIG] ";

            if (0 != (events & 0x1)) {
                output += "CONFIG_XOA_CHANGED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "CONFIG_LOCATION_SHARING_CHANGED ";
                events &= ~0x2;
            }

            // 0xf covers 0x1 through 0x8. Since 0x1 and 0x2 are already cleared at this point, it
            // matches only 0x4 or 0x8. Example: events 0x5 gives "CONFIG_XOA_CHANGED
            // CONFIG_CHANGED " after the label, while events 0x3 gives the two single names and no
            // CONFIG_CHANGED.
            if (0 != (events & 0xf)) {
                output += "CONFIG_CHANGED ";
                events &= ~0xf;
            }
        } else if (65540 == what) {
            // Single-bit listener; any other bit appears only as leftover.
            output += "[LISTENER_CALENDAR] ";

            if (0 != (events & 0x1)) {
                output += "CALENDAR_CHANGED ";
                events &= ~0x1;
            }
        } else if (18 == what) {
            // Same single-bit shape as the calendar branch.
            output += "[LISTENER_FAVORITES] ";

            if (0 != (events & 0x1)) {
                output += "FAVORITES_CHANGED ";
                events &= ~0x1;
            }
        } else if (17 == what) {
            // The four lowest bits are all named; 0x10 and above pass to the remainder.
            output += "[LISTENER_PAIRING] ";

            if (0 != (events & 0x1)) {
                output += "PAIRING_CODE_CLAIMED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "PAIRING_CODE_FAILED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "PAIRING_GET_CODE_SUCCEEDED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "PAIRING_GET_CODE_FAILED ";
                events &= ~0x8;
            }
        } else if (20 == what) {
            // Only 0x1 and 0x2 are named for this listener.
            output += "[LISTENER_CONFIRMATION_CODE] ";

            if (0 != (events & 0x1)) {
                output += "CONFIRMATION_CODE_SENT ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "CONFIRMATION_CODE_FAILED ";
                events &= ~0x2;
            }
        } else if (65542 == what) {
            // Bits 0x1 through 0x10 are named in ascending order; higher bits are leftover.
            output += "[LISTENER_PUSH] ";

            if (0 != (events & 0x1)) {
                output += "PUSH_INVITE ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "PUSH_GROUP ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "PUSH_VIEWER ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "PUSH_DATA_VALUE ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "PUSH_REFRESH ";
                events &= ~0x10;
            }
        } else if (13 == what) {
            // The eight lowest bits are all named, so only bits from 0x100 upward can reach the
            // remainder.
            output += "[LISTENER_LINKED_ACCOUNTS] ";

            if (0 != (events & 0x1)) {
                output += "ACCOUNT_LINK_SUCCEEDED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "ACCOUNT_LINK_FAILED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "ACCOUNT_UNLINK_SUCCEEDED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "ACCOUNT_UNLINK_FAILED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "ACCOUNT_REFRESH_SUCCEEDED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "ACCOUNT_REFRESH_FAILED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "ACCOUNT_LIST_REFRESH_SUCCEEDED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "ACCOUNT_LIST_REFRESH_FAILED ";
                events &= ~0x80;
            }
        } else if (21 == what) {
            // 0x1 has no check in this branch, so it is reported only through the remainder.
            output += "[LISTENER_CARDS] ";

            if (0 != (events & 0x2)) {
                output += "CARD_MANAGER_CARD_ADDED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "CARD_MANAGER_CARD_REMOVED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x8)) {
                output += "CARD_MANAGER_SYNCED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x10)) {
                output += "CARD_MANAGER_SYNC_FAILED ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "CARD_MANAGER_CARD_TYPES_UPDATED ";
                events &= ~0x20;
            }
        } else if (22 == what) {
            // 0x2, 0x4, 0x10 and 0x200 have no names here and fall through as leftover.
            output += "[LISTENER_CARD] ";

            if (0 != (events & 0x1)) {
                output += "CARD_STATE_CHANGED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x8)) {
                output += "CARD_NAME_UPDATED ";
                events &= ~0x8;
            }

            if (0 != (events & 0x20)) {
                output += "CARD_MEMBER_ADDED ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "CARD_MEMBER_REMOVED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "CARD_INVITE_ADDED ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "CARD_INVITE_REMOVED ";
                events &= ~0x100;
            }

            if (0 != (events & 0x400)) {
                output += "CARD_MEMBER_DELETE_FAILED ";
                events &= ~0x400;
            }

            if (0 != (events & 0x800)) {
                output += "CARD_REQUEST_FAILED ";
                events &= ~0x800;
            }
        } else if (24 == what) {
            // 0x8 sits between the named bits without a check.
            output += "[LISTENER_CARD_MEMBER] ";

            if (0 != (events & 0x1)) {
                output += "CARD_MEMBER_STARTED_SHARING ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "CARD_MEMBER_STOPPED_SHARING ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "CARD_MEMBER_TICKET_DECODED ";
                events &= ~0x4;
            }

            if (0 != (events & 0x10)) {
                output += "CARD_MEMBER_STARTED_REQUESTING ";
                events &= ~0x10;
            }

            if (0 != (events & 0x20)) {
                output += "CARD_MEMBER_STOPPED_REQUESTING ";
                events &= ~0x20;
            }

            if (0 != (events & 0x40)) {
                output += "CARD_MEMBER_REQUEST_DECODED ";
                events &= ~0x40;
            }

            if (0 != (events & 0x80)) {
                output += "CARD_MEMBER_REQUEST_DECLINED ";
                events &= ~0x80;
            }

            if (0 != (events & 0x100)) {
                output += "CARD_MEMBER_STATE_CHANGED ";
                events &= ~0x100;
            }
        } else if (25 == what) {
            // Three named bits; 0x8 and above are leftover.
            output += "[LISTENER_CARD_INVITE] ";

            if (0 != (events & 0x1)) {
                output += "CARD_INVITE_CREATED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "CARD_INVITE_SENT ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "CARD_INVITE_FAILED ";
                events &= ~0x4;
            }
        } else if (23 == what) {
            // Two named bits; everything above 0x2 goes to the remainder.
            output += "[LISTENER_CARD_ACTIVITY] ";

            if (0 != (events & 0x1)) {
                output += "CARD_ACTIVITY_CHANGED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "CARD_ACTIVITY_SYNCED ";
                events &= ~0x2;
            }
        } else if (30 == what) {
            // Three named bits; anything from 0x8 upward is reported raw.
            output += "[LISTENER_INVITE_VIEWERS] ";

            if (0 != (events & 0x1)) {
                output += "INVITE_VIEWERS_ADDED ";
                events &= ~0x1;
            }

            if (0 != (events & 0x2)) {
                output += "INVITE_VIEWERS_REMOVED ";
                events &= ~0x2;
            }

            if (0 != (events & 0x4)) {
                output += "INVITE_VIEWERS_CLEARED ";
                events &= ~0x4;
            }
        } else if (0 != what) {
            output += "[LISTENER_" + identity(Helpers.toString(what)) + "] ";
        }

        // Runs after every branch. For an unknown code no bits were cleared, so the whole mask
        // appears here. Example: what 1 with events 0x11 matches no platform check, so the line
        // becomes the label followed by an EVENTS_ piece for 0x11.
        if (0 != events) {
            output += "EVENTS_" + identity(Helpers.toString(events)) + " ";
        }

        // extra is read only through toString, and a null extra is skipped. An extra whose
        // toString returns null is concatenated as the text null, giving "{null} ".
        if (null != extra) {
            output += "{" + identity(extra.toString()) + "} ";
        }

        return output;
    }

    /**
     * Returns its argument unchanged, including null. Every dynamically built piece in format
     * passes through it.
     */
    static public String identity(String in) {
        return in;
    }
}
