/*
 * Checks that MagnetProperties survives a round trip through a byte[][] payload made of one header
 * row followed by key and value rows. It also checks that single add and delete updates are built
 * and applied, and that malformed payloads leave the properties as they were. The last test shows
 * that MagnetSharedProperties applies a node's update only after it has parsed that node's full
 * list.
 */
package com.samsung.magnet.service.properties;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagnetPropertiesTest {

	/**
	 * getBytes uses the platform default charset, and assertArrayEquals compares the resulting
	 * arrays by content.
	 */
	private static byte[] b(String s) {
		return s.getBytes();
	}

	@Test
	public void listPayloadHasHeaderThenKeyAndValueRows() {
		MagnetProperties props = new MagnetProperties();
		props.set("a", b("1"));
		props.set("b", b("2"));
		byte[][] payload = props.toPayload();
		// Two entries give one header row plus two rows each, so 1 + 2 × 2 = 5.
		assertEquals(5, payload.length);
		assertArrayEquals(b("PROP_LIST"), payload[0]);

		// Reading the same payload back gives both pairs again.
		MagnetProperties copy = new MagnetProperties(payload);
		assertEquals(2, copy.size());
		assertArrayEquals(b("2"), copy.get("b"));

		// a null key drops its value, a trailing key without value is ignored
		MagnetProperties odd = new MagnetProperties(new byte[][] { b("PROP_LIST"), null, b("x"), b("k"), b("v"), b("t") });
		// After the header, (null, "x") is dropped, ("k", "v") is kept and "t" has no value row,
		// which leaves 1 entry.
		assertEquals(1, odd.size());
		assertArrayEquals(b("v"), odd.get("k"));
	}

	@Test
	public void addAndDeletePayloads() {
		MagnetProperties props = new MagnetProperties();
		// set returns the update row set for peers: a PROP_ADD header, then the key, then the
		// value.
		byte[][] add = props.set("k", b("v"));
		assertArrayEquals(new byte[][] { b("PROP_ADD"), b("k"), b("v") }, add);

		MagnetProperties remote = new MagnetProperties();
		remote.setProperty(add);
		assertArrayEquals(b("v"), remote.get("k"));
		remote.setProperty(new byte[][] { b("PROP_DEL"), b("k") });
		assertNull(remote.get("k"));
	}

	@Test
	public void invalidPayloadsChangeNothing() {
		// Both a null payload and a payload with an unknown header give empty properties.
		assertEquals(0, new MagnetProperties(null).size());
		assertEquals(0, new MagnetProperties(new byte[][] { b("OTHER"), b("k"), b("v") }).size());
		MagnetProperties props = new MagnetProperties();
		props.set("k", b("v"));
		// An add with no value, an unknown PROP_SET header and a delete with no key all leave k=v
		// in place.
		props.setProperty(new byte[][] { b("PROP_ADD"), b("x") });
		props.setProperty(new byte[][] { b("PROP_SET"), b("k"), b("w") });
		props.setProperty(new byte[][] { b("PROP_DEL") });
		assertEquals(1, props.size());
		assertArrayEquals(b("v"), props.get("k"));
	}

	@Test
	public void remoteUpdateNeedsTheNodesListFirst() {
		MagnetSharedProperties shared = new MagnetSharedProperties();
		byte[][] update = new MagnetProperties().set("k", b("v"));
		// No list from "n" has been parsed yet, so this update is dropped.
		shared.parseRemoteProperty("n", update);
		assertNull(shared.getProperty("k", "n"));
		// An empty list is enough to register "n", and the same update then applies.
		shared.parseRemoteProperties("n", new MagnetProperties().toPayload());
		shared.parseRemoteProperty("n", update);
		assertArrayEquals(b("v"), shared.getProperty("k", "n"));
		// A null node name finds nothing, even though "n" holds k.
		assertNull(shared.getProperty("k", null));
	}
}
