/*
 * Robolectric tests of SDK start-up. One starts an SDK through TestSupport and checks that it has
 * an account. The other removes BrirotoService from the shadow package manager and checks that
 * verify() still returns while start() throws a BrirotoException naming that service.
 */
package com.briroto.android.api;

import android.content.ComponentName;
import android.content.Context;

import com.briroto.android.hal.BrirotoException;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BrirotoFactoryTest
{
    @Test
    public void startCreatesAnAccountAndLogsIn()
    {
        GBriroto briroto = TestSupport.startSdk("first");
        assertTrue(briroto.hasUserAccount());
        briroto.stop();
    }

    @Test
    public void startNeedsTheServiceInTheManifest()
    {
        TestSupport.installApp();
        Context context = TestSupport.context();
        GBriroto briroto = BrirotoFactory.createBriroto(context, TestSupport.API_KEY, "1.0", "noservice");
        // The manifest that src/main ships passes both checks
        briroto.verify();

        // From here on the package manager no longer lists BrirotoService for this context.
        shadowOf(context.getPackageManager()).removeService(new ComponentName(context, BrirotoService.class));
        briroto.verify();
        try
        {
            briroto.start();
            fail("started without the service");
        }
        catch (BrirotoException e)
        {
            assertEquals("Missing required manifest service: " + BrirotoService.class.getName(), e.getMessage());
        }
        // A start that threw leaves the SDK not started.
        assertFalse(briroto.isStarted());
    }
}
