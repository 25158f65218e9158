package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Invite code arithmetic. A code is a number written in base 32 (digits and the letters without
 * I, L, O and U, most significant first) followed by one check character, the number modulo 31.
 * The two low bits of the number are its aspect: 1 ticket invite or request, 2 group invite,
 * 3 card; 0 is no code.
 */
public class TicketCode
{
    /**
     * The code in its plain form (upper case, without spaces or dashes, O read as 0 and I, L as
     * 1), or null when the text is not a valid code.
     */
    public static String cleanupInviteCode(String code)
    {
        if (Helpers.isEmpty(code))
        {
            return null;
        }

        StringBuilder sb = new StringBuilder(code.length());
        for (int i = 0, n = code.length(); i < n; ++i)
        {
            char c = code.charAt(i);
            if ((' ' == c) || ('-' == c))
            {
                continue;
            }
            c = normalize(c);
            if (ALPHABET.indexOf(c) < 0)
            {
                return null;
            }
            sb.append(c);
        }

        String clean = sb.toString();
        // Text that fails the length or check test yields 0, so it is rejected the same way as a
        // number with aspect 0.
        return (0 != getInviteAspect(base32ToLong(clean))) ? clean : null;
    }

    /**
     * The number of a code given in any spelling cleanupInviteCode accepts; 0 when it is none.
     */
    public static long toLong(String code)
    {
        String clean = cleanupInviteCode(code);
        return (null == clean) ? 0 : base32ToLong(clean);
    }

    /**
     * The number of a code without separators (letters in either case); 0 when a character is
     * not a code character, the length is wrong or the check character does not match.
     */
    public static long base32ToLong(String code)
    {
        // The length counts the check character: 5 to 13 characters in all.
        if ((null == code) || (code.length() < MIN_LENGTH) || (code.length() > MAX_LENGTH))
        {
            return 0;
        }

        long value = 0;
        int last = code.length() - 1;
        for (int i = 0; i < last; ++i)
        {
            int digit = ALPHABET.indexOf(normalize(code.charAt(i)));
            if (digit < 0)
            {
                return 0;
            }
            // Five bits per digit. For example, the digits 1 and A give 1 * 32 + 10 = 42.
            value = (value << 5) | digit;
        }

        int check = ALPHABET.indexOf(normalize(code.charAt(last)));
        // The check is the number modulo 31, so only the first 31 alphabet characters can be a
        // check. Z (index 31) never matches. For 42 the check is index 11, 'B'.
        return (check == (int)(value % 31)) ? value : 0;
    }

    /**
     * 0 for no code, 1 for a ticket invite or request, 2 for a group invite, 3 for a card.
     */
    public static int getInviteAspect(long value)
    {
        // Values from base32ToLong stay positive (at most 60 bits). For example, 42 & 3 = 2, a
        // group invite.
        return (value <= 0) ? 0 : (int)(value & 3);
    }

    private static char normalize(char c)
    {
        c = Character.toUpperCase(c);
        if ('O' == c)
        {
            return '0';
        }
        if (('I' == c) || ('L' == c))
        {
            return '1';
        }
        return c;
    }

    private static final String ALPHABET = Helpers.staticString("0123456789ABCDEFGHJKMNPQRSTVWXYZ");

    // 4 to 12 digits (at most 60 bits, so the number stays positive) and the check character
    private static final int MIN_LENGTH = 5;
    private static final int MAX_LENGTH = 13;
}
