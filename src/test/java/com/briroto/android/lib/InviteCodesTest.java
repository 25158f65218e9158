package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GEventSink;
import com.briroto.android.core.GArray;
import com.briroto.android.testing.TestSupport;
import com.briroto.android.testing.TestSupport.Events;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.briroto.android.testing.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Invite codes in texts and links. Codes are (serial << 2 | aspect) in base 32 with a check
 * character: YY5014 and YY4ESA are ticket codes (serials 8111360, 8111222), 1352B a group code
 * and 1357G a card code.
 */
@RunWith(RobolectricTestRunner.class)
public class InviteCodesTest
{
    @Test
    public void codesAreFoundComparedAndCleanedUp()
    {
        GBriroto briroto = TestSupport.startSdk("k2-codes");

        // Lower case, a hyphen and the look-alike letters o and i are all read as the code YY5014
        // when it sits in a briroto.com link.
        GArray<String> found = briroto.extractInviteCodes("Where I am: https://www.briroto.com/yy5-oi4");
        assertEquals(1, found.length());
        assertEquals("YY5014", found.at(0));
        // The same code on another host is not extracted, and the result is null rather than an
        // empty array.
        assertNull(briroto.extractInviteCodes("Where I am: https://example.com/YY5014"));

        assertEquals(1, briroto.getInviteAspect("YY5014"));
        assertEquals(2, briroto.getInviteAspect("1352B"));
        assertEquals(3, briroto.getInviteAspect("1357G"));
        // A wrong check character gives aspect 0, the value no valid code has here.
        assertEquals(0, briroto.getInviteAspect("YY5015"));

        // Spaces and the letter L for 1 are accepted when comparing.
        assertTrue(briroto.compareInviteCodes("YY5014", "yy5 OL4"));
        assertFalse(briroto.compareInviteCodes("YY5014", "YY4ESA"));
        // An invalid code does not even equal itself.
        assertFalse(briroto.compareInviteCodes("YY5015", "YY5015"));

        assertEquals("YY5014", briroto.cleanupInviteCode(" yy5-oi4 "));
        // A wrong check character, too short, a letter not in the alphabet
        assertNull(briroto.cleanupInviteCode("YY5015"));
        assertNull(briroto.cleanupInviteCode("Y14"));
        assertNull(briroto.cleanupInviteCode("YU5014"));
        briroto.stop();
    }

    /**
     * A well-formed code the server does not know fails (invite_code); a malformed one is not
     * even asked for.
     */
    @Test
    public void aCodeThatLeadsNowhereIsRejected()
    {
        GBriroto briroto = TestSupport.startSdk("k2-codes");
        // The malformed code yields no sink at all, so no server call is made.
        assertNull(briroto.decodeInvite("YY5015", 0));

        GEventSink sink = briroto.decodeInvite("YY4ESA", 0);
        Events events = new Events();
        sink.addListener(events);
        assertTrue(waitFor(() -> events.has(2, 2)));
        // The failure carries the code it was about.
        assertEquals("YY4ESA", events.find(2, 2).extra);
        assertFalse(events.has(2, 1));
        briroto.stop();
    }
}
