package com.briroto.android.lib;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GDirections;
import com.briroto.android.api.GDirectionsManager;
import com.briroto.android.api.GPlace;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.testing.TestSupport;
import com.briroto.stub.server.RoutingProviderStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Directions from each source (1 on the device, 3 a routing provider, 4 the SDK's server).
 */
@RunWith(RobolectricTestRunner.class)
public class DirectionsTest
{
    /**
     * Each test gets a fresh SDK, so a source set in one test never carries into another.
     */
    @Before
    public void setUp()
    {
        _briroto = TestSupport.startSdk("directions");
        _directions = _briroto.getDirectionsManager();
    }

    @After
    public void tearDown()
    {
        _briroto.stop();
    }

    @Test
    public void eachSourceGivesAnEtaThatGrowsWithDistance()
    {
        GConfig config = _briroto.getConfig();
        // 4, the SDK's server, is the default source
        assertEquals(4, config.getDirectionsProvider().getLong("src"));
        checkEtaGrows();
        // The travel mode reaches the server: walking takes longer than driving
        assertTrue(eta(FAR, 3) > eta(FAR, 1));

        // The source is switched to 1 for the next checks.
        assertTrue(config.setDirectionsProvider(JsonSerializer.toPrimitive("{\"src\":1}")));
        checkEtaGrows();

        assertTrue(config.setDirectionsProvider(provider(RoutingProviderStandIn.APP_CODE)));
        checkEtaGrows();
    }

    @Test
    public void unknownSourcesAndFailedRequestsReportFailure()
    {
        GConfig config = _briroto.getConfig();
        // An unknown source, or a routing provider without its app code, is refused
        assertFalse(config.setDirectionsProvider(JsonSerializer.toPrimitive("{\"src\":2}")));
        assertFalse(config.setDirectionsProvider(JsonSerializer.toPrimitive("{\"src\":3,\"data\":{\"app_id\":\"a\"}}")));
        // Both refused settings leave the default source in place.
        assertEquals(4, config.getDirectionsProvider().getLong("src"));

        // The server refuses a destination off the globe
        assertEquals(-1, eta(BrirotoFactory.createPlace(95, 0, null), 1));

        // The routing provider refuses an app code it does not know
        assertTrue(config.setDirectionsProvider(provider("wrong-code")));
        assertEquals(-1, eta(FAR, 1));
    }

    /**
     * Activity recognition needs Play services, which this device lacks: switching it on leaves
     * it off, and the travel mode stays what was set.
     */
    @Test
    public void activityRecognitionWithoutPlayServicesStaysOff()
    {
        _directions.setTravelMode(2);
        _directions.enableActivityRecognition(true);
        assertFalse(_directions.isActivityRecognitionEnabled());
        assertFalse(_directions.isDeviceStationary());
        assertEquals(2, _directions.getTravelMode());
    }

    private void checkEtaGrows()
    {
        // All places share a longitude. NEAR is 0.0093° north of ORIGIN (about 1.0 km) and FAR
        // 0.0493° (about 5.5 km), so FAR should take longer.
        long near = eta(NEAR, 1);
        long far = eta(FAR, 1);
        assertTrue("near " + near + " far " + far, (near > 0) && (far > near));
    }

    private static com.briroto.android.core.GPrimitive provider(String appCode)
    {
        // The app code is pasted into the JSON unescaped, so it must not hold quotes.
        return JsonSerializer.toPrimitive("{\"src\":3,\"data\":{\"url\":\"https://" + TestSupport.server().host()
            + RoutingProviderStandIn.PATH + "\",\"app_id\":\"" + RoutingProviderStandIn.APP_ID + "\",\"app_code\":\""
            + appCode + "\"}}");
    }

    /**
     * The travel time from ORIGIN in ms, with a route of at least two points; -1 when it fails.
     */
    private long eta(GPlace destination, int mode)
    {
        TestSupport.Events events = new TestSupport.Events();
        GDirections directions = _directions.queryDirections(ORIGIN, destination, mode);
        directions.addListener(events);
        // The wait covers success and failure alike. An event with 2 marks the failure, returned
        // as -1.
        assertTrue(TestSupport.waitFor(() -> events.has(19, 3)));
        if (events.has(19, 2))
        {
            return -1;
        }
        // A route needs at least two points, a start and an end.
        assertTrue(directions.getTrack().length() >= 2);
        return directions.getEta();
    }

    private static final GPlace ORIGIN = BrirotoFactory.createPlace(51.5007, -0.1246, null);
    private static final GPlace NEAR = BrirotoFactory.createPlace(51.5100, -0.1246, null);
    private static final GPlace FAR = BrirotoFactory.createPlace(51.5500, -0.1246, null);
    private GBriroto _briroto;
    private GDirectionsManager _directions;
}
