package com.briroto.android.api;

import com.briroto.android.testing.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertTrue;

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
}
