/*
 * Checks that creating a LocationListenerImplementor registers its managed type name with its Java
 * class and method list in Runtime. It also checks that construction records a TypeManager
 * activation only when the exact class, not a subclass, is instantiated.
 */
package mono.com.mapzen.android.lost.api;

import static org.junit.Assert.*;

import mono.android.TypeManager;
import org.junit.Test;

public class LocationListenerImplementorTest {

	private static final String TYPE = "Com.Mapzen.Android.Lost.Api.ILocationListenerImplementor, MapzenLost, Version=1.0.0.0, Culture=neutral, PublicKeyToken=null";

	/**
	 * Matches by reference identity and type name, so activations recorded for instances from
	 * other tests are not counted.
	 */
	private static long activations(Object peer) {
		return TypeManager.getActivations().stream()
				.filter(a -> a.instance == peer && TYPE.equals(a.typeName)).count();
	}

	@Test
	public void registersTypeAndMethods() {
		// Constructing an instance first makes the registration that the lookups below read
		// happen.
		new LocationListenerImplementor();
		assertSame(LocationListenerImplementor.class, mono.android.Runtime.getRegisteredType(TYPE));
		assertEquals(LocationListenerImplementor.__md_methods, mono.android.Runtime.getRegisteredMethods(TYPE));
		assertTrue(LocationListenerImplementor.__md_methods.startsWith("n_onLocationChanged:(Landroid/location/Location;)V:"));
	}

	@Test
	public void activatesOnceForTheClassItself() {
		assertEquals(1, activations(new LocationListenerImplementor()));
		// An anonymous subclass is a different runtime class, so no activation is expected for it.
		assertEquals(0, activations(new LocationListenerImplementor() { }));
	}
}
