/*
 * Defines integer constants for an event system: a reserved range for listener identifiers, one
 * type number for each listener family, and a set of event codes for each family. Most codes
 * within a family are distinct single-bit flags, so several events can be combined with bitwise OR
 * and tested with AND. A few constants are ready-made masks built from those bits. Code values
 * repeat between families, so a code on its own does not show which family it came from. The class
 * has no state and no methods; every member is a compile-time constant.
 */
package com.briroto.android.api;

public class BrirotoEvents
{
    /**
     * The reserved listener ID range is inclusive at both ends and spans 0x10000, that is 65536,
     * values. It lies far above the listener type numbers below, so the two sets cannot collide.
     */
    public static final int LISTENER_ID_MIN                             = 0x7FFF0000;
    /**
     * 0x7FFFFFFF equals Integer.MAX_VALUE, so adding one to it wraps to Integer.MIN_VALUE rather
     * than moving upward.
     */
    public static final int LISTENER_ID_MAX                             = 0x7FFFFFFF;

    /**
     * Listener type numbers are plain identifiers, not bit flags. They run from 1 to 25 and then
     * jump to 30 for invite viewers, so 26 through 29 are unassigned here.
     */
    public static final int LISTENER_PLATFORM                           = 1;
    public static final int LISTENER_INVITE                             = 2;
    public static final int LISTENER_USER                               = 3;
    public static final int LISTENER_TICKET                             = 4;
    public static final int LISTENER_NETWORK                            = 5;
    public static final int LISTENER_BATTERY                            = 6;
    public static final int LISTENER_IMAGE                              = 7;
    public static final int LISTENER_LOCATION                           = 8;
    public static final int LISTENER_GROUPS                             = 9;
    public static final int LISTENER_GROUP                              = 10;
    public static final int LISTENER_CONFIG                             = 11;
    public static final int LISTENER_HANDOFF                            = 12;
    public static final int LISTENER_LINKED_ACCOUNTS                    = 13;
    public static final int LISTENER_APPLICATIONS                       = 14;
    public static final int LISTENER_TRIGGERS                           = 15;
    public static final int LISTENER_PLACE_SEARCH                       = 16;
    public static final int LISTENER_PAIRING                            = 17;
    public static final int LISTENER_FAVORITES                          = 18;
    public static final int LISTENER_DIRECTIONS                         = 19;
    public static final int LISTENER_CONFIRMATION_CODE                  = 20;
    public static final int LISTENER_CARDS                              = 21;
    public static final int LISTENER_CARD                               = 22;
    public static final int LISTENER_CARD_ACTIVITY                      = 23;
    public static final int LISTENER_CARD_MEMBER                        = 24;
    public static final int LISTENER_CARD_INVITE                        = 25;
    public static final int LISTENER_INVITE_VIEWERS                     = 30;

    /**
     * BATTERY_STATE_CHANGED and IMAGE_CHANGED both use 1, since each is the only code in its
     * family.
     */
    public static final int BATTERY_STATE_CHANGED                       = 0x00000001;

    public static final int IMAGE_CHANGED                               = 0x00000001;

    /**
     * Ticket flags are not declared in bit order. TICKET_VISIBILITY_CHANGED (0x8) comes after
     * 0x20, and TICKET_ETA_CHANGED (0x100) comes after TICKET_ROUTE_CHANGED (0x200). Every
     * single-event ticket constant is still a distinct power of two.
     */
    public static final int TICKET_CREATED                              = 0x00000001;
    public static final int TICKET_EXPIRED                              = 0x00000002;
    public static final int TICKET_FIRST_VIEWED                         = 0x00000004;
    public static final int TICKET_DURATION_CHANGED                     = 0x00000010;
    public static final int TICKET_MESSAGE_CHANGED                      = 0x00000020;
    public static final int TICKET_VISIBILITY_CHANGED                   = 0x00000008;
    public static final int TICKET_DESTINATION_CHANGED                  = 0x00000040;
    public static final int TICKET_TRACK_CHANGED                        = 0x00000080;
    public static final int TICKET_ROUTE_CHANGED                        = 0x00000200;
    public static final int TICKET_ETA_CHANGED                          = 0x00000100;
    public static final int TICKET_TRAVEL_MODE_CHANGED                  = 0x00000400;
    /**
     * TICKET_CHANGED is a mask. Its bits are EXPIRED 0x2, VISIBILITY 0x8, DURATION through
     * TRAVEL_MODE (0x10 to 0x400), the five invite bits 0x1000 to 0x10000, FAILED 0x100000,
     * ARRIVED 0x200000, TRANSFERRED 0x1000000 and COMPLETED 0x4000000. It leaves out CREATED,
     * FIRST_VIEWED, INVALID_CODE, the request bits, DATA_APPENDED, DATA_CLEARED and
     * NOT_TRANSFERRED, so an AND test against this mask does not match those events.
     */
    public static final int TICKET_CHANGED                              = 0x0531F7FA;
    public static final int TICKET_ARRIVED                              = 0x00200000;
    public static final int TICKET_COMPLETED                            = 0x04000000;
    public static final int TICKET_TRANSFERRED                          = 0x01000000;
    public static final int TICKET_NOT_TRANSFERRED                      = 0x02000000;
    public static final int TICKET_INVALID_CODE                         = 0x00000800;
    public static final int TICKET_DATA_APPENDED                        = 0x00400000;
    public static final int TICKET_DATA_CLEARED                         = 0x00800000;
    /**
     * TICKET_INVITE_CHANGED is the OR of the five TICKET_INVITE_* flags: 0x1000 + 0x2000 + 0x4000
     * + 0x8000 + 0x10000 = 0x1F000.
     */
    public static final int TICKET_INVITE_CHANGED                       = 0x0001F000;

    /**
     * The request flags take bits 0x20000 to 0x80000, between the invite bits and TICKET_FAILED.
     * None of them is part of TICKET_CHANGED.
     */
    public static final int TICKET_REQUEST_CREATED                      = 0x00020000;
    public static final int TICKET_REQUEST_SENT                         = 0x00040000;
    public static final int TICKET_REQUEST_FAILED                       = 0x00080000;

    public static final int TICKET_FAILED                               = 0x00100000;
    public static final int TICKET_INVITE_CREATED                       = 0x00001000;
    public static final int TICKET_INVITE_SENT                          = 0x00002000;
    public static final int TICKET_INVITE_UPDATED                       = 0x00004000;
    public static final int TICKET_INVITE_REMOVED                       = 0x00008000;
    public static final int TICKET_INVITE_FAILED                        = 0x00010000;

    /**
     * INVITE_DECODED and INVITE_INVALID_CODE have the same values, 1 and 2, as
     * INVITE_VIEWERS_ADDED and INVITE_VIEWERS_REMOVED. The code value alone does not separate
     * these two groups.
     */
    public static final int INVITE_DECODED                              = 1;
    public static final int INVITE_INVALID_CODE                         = 2;
    /**
     * The viewer codes 1, 2 and 4 are distinct bits, so several of them can be ORed together.
     */
    public static final int INVITE_VIEWERS_ADDED                        = 1;
    public static final int INVITE_VIEWERS_REMOVED                      = 2;
    public static final int INVITE_VIEWERS_CLEARED                      = 4;

    public static final int USER_NICKNAME_CHANGED                       = 0x00000001;
    public static final int USER_ACTIVE_TICKET_CHANGED                  = 0x00000002;
    public static final int USER_TICKET_ADDED                           = 0x00000004;
    public static final int USER_TICKET_REMOVED                         = 0x00000008;
    public static final int USER_AVATAR_UPLOADED                        = 0x00000010;
    public static final int USER_AVATAR_NOT_UPLOADED                    = 0x00000020;
    /**
     * USER_CHANGED is 0x1F = 0x1 + 0x2 + 0x4 + 0x8 + 0x10. It covers nickname, active ticket,
     * ticket added, ticket removed and avatar uploaded, and leaves out AVATAR_NOT_UPLOADED (0x20).
     */
    public static final int USER_CHANGED                                = 0x0000001F;
    /**
     * ACTIVE_TICKET_RESIGNING (0x40) is declared after the USER_CHANGED mask and is not part of
     * it.
     */
    public static final int USER_ACTIVE_TICKET_RESIGNING                = 0x00000040;

    /**
     * The network codes use two state bits (0x1, 0x2) and then request lifecycle bits from 0x10 to
     * 0x400. Bits 0x4 and 0x8 are unassigned.
     */
    public static final int NETWORK_START_FAILING                       = 0x00000001;
    public static final int NETWORK_RECOVERED                           = 0x00000002;
    public static final int NETWORK_WILL_SEND_REQUEST                   = 0x00000010;
    public static final int NETWORK_IS_PREPARING_REQUEST                = 0x00000020;
    public static final int NETWORK_IS_SENDING_REQUEST                  = 0x00000040;
    public static final int NETWORK_POST_RATE_CALCULATED                = 0x00000080;
    public static final int NETWORK_RESPONSE_RECEIVED                   = 0x00000100;
    public static final int NETWORK_CLOCKS_SYNCED                       = 0x00000200;
    public static final int NETWORK_PUSH_AVAILABILITY_CHANGED           = 0x00000400;

    /**
     * Platform flags are not declared in bit order. The lowest bit used is 0x2, so 0x1 is
     * unassigned, and 0x8000000 is skipped before PLATFORM_CARD_INVITE. Each single-event value is
     * a distinct power of two.
     */
    public static final int PLATFORM_STARTED                            = 0x00000100;
    public static final int PLATFORM_STOPPED                            = 0x00000200;
    public static final int PLATFORM_SYNCED_WITH_SERVER                 = 0x00000080;
    public static final int PLATFORM_LOGIN_SUCCEEDED                    = 0x00000008;
    public static final int PLATFORM_LOGIN_FAILED                       = 0x00000020;
    public static final int PLATFORM_SESSION_FAILED                     = 0x00000040;
    public static final int PLATFORM_ACCOUNT_CREATE_FAILED              = 0x00000004;
    public static final int PLATFORM_ACCOUNT_CREATED                    = 0x00000002;
    public static final int PLATFORM_LOCATION                           = 0x00000400;
    public static final int PLATFORM_TICKET_CHANGED                     = 0x00080000;
    public static final int PLATFORM_TICKET_LIST_REORDERED              = 0x00100000;
    /**
     * PLATFORM_TICKET_LIST_CHANGED is 0x3E0000 = ADDED 0x20000 + REMOVED 0x40000 + CHANGED 0x80000
     * + LIST_REORDERED 0x100000 + ARRIVED 0x200000.
     */
    public static final int PLATFORM_TICKET_LIST_CHANGED                = 0x003E0000;
    public static final int PLATFORM_TICKET_ADDED                       = 0x00020000;
    public static final int PLATFORM_TICKET_REMOVED                     = 0x00040000;
    public static final int PLATFORM_TICKET_ARRIVED                     = 0x00200000;
    public static final int PLATFORM_USER_ADDED                         = 0x00002000;
    public static final int PLATFORM_USER_REMOVED                       = 0x00004000;
    public static final int PLATFORM_USER_CHANGED                       = 0x00008000;
    public static final int PLATFORM_USER_LIST_REORDERED                = 0x00010000;
    /**
     * PLATFORM_USER_LIST_CHANGED is 0x1E400 = USER_ADDED 0x2000 + USER_REMOVED 0x4000 +
     * USER_CHANGED 0x8000 + USER_LIST_REORDERED 0x10000 + 0x400. That last bit has the same value
     * as PLATFORM_LOCATION, so an AND test against this mask also matches a location event.
     */
    public static final int PLATFORM_USER_LIST_CHANGED                  = 0x0001E400;
    public static final int PLATFORM_DATA_APPENDED                      = 0x00001000;
    public static final int PLATFORM_LOCATIONS_APPENDED                 = 0x00000800;
    public static final int PLATFORM_INVITE_REQUEST                     = 0x00800000;
    public static final int PLATFORM_INVITE_TICKET                      = 0x00400000;
    public static final int PLATFORM_FIRST_LAUNCH                       = 0x01000000;
    public static final int PLATFORM_RATE_LIMITED                       = 0x02000000;
    public static final int PLATFORM_STATE_CHANGED                      = 0x04000000;
    public static final int PLATFORM_CARD_INVITE                        = 0x10000000;
    public static final int PLATFORM_CARD_REQUEST                       = 0x20000000;

    /**
     * Location codes leave gaps: 0x2 through 0x8 and 0x40 through 0x80 are unassigned.
     */
    public static final int LOCATION_STATE_CHANGED                      = 0x00000001;
    public static final int LOCATION_REGION_ENTERED                     = 0x00000010;
    public static final int LOCATION_REGION_LEFT                        = 0x00000020;
    public static final int LOCATION_PROFILE_CHANGED                    = 0x00000100;
    public static final int LOCATION_PROVIDER_STOPPED                   = 0x00000200;

    /**
     * Each account operation takes two adjacent bits, success first and failure second. For
     * example, link uses 0x1 and 0x2, and list refresh uses 0x40 and 0x80. A mask of both bits
     * matches either outcome.
     */
    public static final int ACCOUNT_LINK_SUCCEEDED                      = 0x00000001;
    public static final int ACCOUNT_LINK_FAILED                         = 0x00000002;
    public static final int ACCOUNT_UNLINK_SUCCEEDED                    = 0x00000004;
    public static final int ACCOUNT_UNLINK_FAILED                       = 0x00000008;
    public static final int ACCOUNT_REFRESH_SUCCEEDED                   = 0x00000010;
    public static final int ACCOUNT_REFRESH_FAILED                      = 0x00000020;
    public static final int ACCOUNT_LIST_REFRESH_SUCCEEDED              = 0x00000040;
    public static final int ACCOUNT_LIST_REFRESH_FAILED                 = 0x00000080;

    public static final int APPLICATIONS_APP_ADDED                      = 0x00000001;
    public static final int APPLICATIONS_APP_REMOVED                    = 0x00000002;
    public static final int APPLICATIONS_APP_CHANGED                    = 0x00000004;
    public static final int APPLICATIONS_APP_LAUNCHED                   = 0x00000008;

    /**
     * The handoff codes 1, 2 and 4 are written in decimal but are distinct bits.
     */
    public static final int HANDOFF_PROVIDER_CONNECTED                  = 1;
    public static final int HANDOFF_PROVIDER_AVAILABLE                  = 2;
    public static final int HANDOFF_PROVIDER_DISCONNECTED               = 4;

    public static final int CONFIG_XOA_CHANGED                          = 0x00000001;
    public static final int CONFIG_LOCATION_SHARING_CHANGED             = 0x00000002;
    public static final int CONFIG_TICKET_SENT_CHANGED                  = 0x00000004;
    public static final int CONFIG_ACCOUNTS_LINKED_CHANGED              = 0x00000008;
    /**
     * CONFIG_CHANGED is 0xF = 0x1 + 0x2 + 0x4 + 0x8, which is every CONFIG flag declared above.
     */
    public static final int CONFIG_CHANGED                              = 0x0000000F;

    /**
     * Group-list codes skip 0x10, so GROUPS_SYNCED_WITH_SERVER sits at 0x20.
     */
    public static final int GROUPS_INVITE                               = 0x00000001;
    public static final int GROUPS_DECODED                              = 0x00000002;
    public static final int GROUPS_GROUP_ADDED                          = 0x00000004;
    public static final int GROUPS_GROUP_REMOVED                        = 0x00000008;
    public static final int GROUPS_SYNCED_WITH_SERVER                   = 0x00000020;

    /**
     * Single-group codes leave gaps: 0x80 and 0x800 through 0x20000 are unassigned. GROUP_CREATED
     * (0x100000) is the highest bit in this family.
     */
    public static final int GROUP_INVALID_CODE                          = 0x00000001;
    public static final int GROUP_INVITE_CREATED                        = 0x00000002;
    public static final int GROUP_INVITE_SENT                           = 0x00000004;
    public static final int GROUP_INVITE_FAILED                         = 0x00000008;
    public static final int GROUP_MEMBER_ADDED                          = 0x00000010;
    public static final int GROUP_MEMBER_REMOVED                        = 0x00000020;
    public static final int GROUP_ORDER_CHANGED                         = 0x00000040;
    public static final int GROUP_FIRST_VIEWED                          = 0x00000100;
    public static final int GROUP_MEMBER_TICKET_CHANGED                 = 0x00000200;
    public static final int GROUP_MEMBER_TICKET_RESIGNING               = 0x00000400;
    public static final int GROUP_CREATED                               = 0x00100000;
    public static final int GROUP_FAILED                                = 0x00040000;
    public static final int GROUP_NAME_CHANGED                          = 0x00080000;

    public static final int TRIGGERS_TRIGGER_ADDED                      = 0x00000001;
    public static final int TRIGGERS_TRIGGER_REMOVED                    = 0x00000002;
    public static final int TRIGGERS_TRIGGER_ACTIVATED                  = 0x00000004;

    /**
     * Place-search and pairing outcomes are small powers of two. Pairing uses four distinct bits,
     * 1 through 8.
     */
    public static final int PLACE_SEARCH_COMPLETED                      = 1;
    public static final int PLACE_SEARCH_FAILED                         = 2;

    public static final int PAIRING_CODE_CLAIMED                        = 1;
    public static final int PAIRING_CODE_FAILED                         = 2;
    public static final int PAIRING_GET_CODE_SUCCEEDED                  = 4;
    public static final int PAIRING_GET_CODE_FAILED                     = 8;

    public static final int FAVORITES_CHANGED                           = 1;

    public static final int DIRECTIONS_SUCCEEDED                        = 1;
    public static final int DIRECTIONS_FAILED                           = 2;
    /**
     * DIRECTIONS_CHANGED is 3, the bitwise OR of SUCCEEDED (1) and FAILED (2). An AND test for
     * either of those bits therefore also matches 3.
     */
    public static final int DIRECTIONS_CHANGED                          = 3;

    public static final int CONFIRMATION_CODE_SENT                      = 1;
    public static final int CONFIRMATION_CODE_FAILED                    = 2;

    /**
     * CARD_STATE_CHANGED and CARD_ACTIVITY_CHANGED both use 1, and CARD_ACTIVITY_SYNCED adds bit
     * 0x2.
     */
    public static final int CARD_STATE_CHANGED                          = 0x00000001;
    public static final int CARD_ACTIVITY_CHANGED                       = 0x00000001;
    public static final int CARD_ACTIVITY_SYNCED                        = 0x00000002;

    /**
     * Card-manager codes start at 0x2 and run up to 0x20. CARD_NAME_UPDATED (0x8) has the same
     * value as CARD_MANAGER_SYNCED.
     */
    public static final int CARD_MANAGER_CARD_ADDED                     = 0x00000002;
    public static final int CARD_MANAGER_CARD_REMOVED                   = 0x00000004;
    public static final int CARD_MANAGER_SYNCED                         = 0x00000008;
    public static final int CARD_MANAGER_SYNC_FAILED                    = 0x00000010;
    public static final int CARD_MANAGER_CARD_TYPES_UPDATED             = 0x00000020;

    public static final int CARD_NAME_UPDATED                           = 0x00000008;

    /**
     * Several card-member values coincide. CARD_MEMBER_ADDED and STOPPED_REQUESTING are both 0x20,
     * and REQUEST_DECODED and REMOVED are both 0x40. A mask test cannot tell either pair apart.
     */
    public static final int CARD_MEMBER_STARTED_SHARING                 = 0x00000001;
    public static final int CARD_MEMBER_STOPPED_SHARING                 = 0x00000002;
    public static final int CARD_MEMBER_TICKET_DECODED                  = 0x00000004;
    public static final int CARD_MEMBER_REQUEST_DECODED                 = 0x00000040;
    public static final int CARD_MEMBER_ADDED                           = 0x00000020;
    public static final int CARD_MEMBER_STARTED_REQUESTING              = 0x00000010;
    public static final int CARD_MEMBER_STOPPED_REQUESTING              = 0x00000020;
    public static final int CARD_MEMBER_REMOVED                         = 0x00000040;
    public static final int CARD_MEMBER_REQUEST_DECLINED                = 0x00000080;
    public static final int CARD_MEMBER_STATE_CHANGED                   = 0x00000100;
    public static final int CARD_MEMBER_DELETE_FAILED                   = 0x00000400;

    /**
     * Card invite codes use 0x1 to 0x4 and then jump to 0x80 and 0x100, leaving 0x8 through 0x40
     * unassigned.
     */
    public static final int CARD_INVITE_CREATED                         = 0x00000001;
    public static final int CARD_INVITE_SENT                            = 0x00000002;
    public static final int CARD_INVITE_FAILED                          = 0x00000004;
    public static final int CARD_INVITE_ADDED                           = 0x00000080;
    public static final int CARD_INVITE_REMOVED                         = 0x00000100;

    /**
     * CARD_REQUEST_FAILED uses 0x800. No CARD_MEMBER or CARD_INVITE constant has that value.
     */
    public static final int CARD_REQUEST_FAILED                         = 0x00000800;
}
