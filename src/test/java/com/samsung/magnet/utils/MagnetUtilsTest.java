/*
 * Checks the MagnetUtils payload helpers, which store a byte[][] or a List<byte[]> in a Bundle as
 * a count under "array_size" plus one array per index key; either form reads back as either type.
 * It shows that null, empty and never-written payloads all read back as empty. It also tests that
 * a directory tree is emptied while the top folder is kept, and that it can then be deleted whole.
 * Finally it checks a stored service status, which is false until it is first set.
 */
package com.samsung.magnet.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MagnetUtilsTest {

	@Test
	public void payloadBundleRoundTrips() {
		// The empty middle row checks that a zero-length entry is kept rather than skipped.
		byte[][] payload = { { 1, 2 }, {}, { 3 } };
		Bundle data = new Bundle();
		MagnetUtils.putArrayOfBytesOnBundle(payload, data);
		assertEquals(3, data.getInt("array_size"));
		// Each row is stored under its index as a decimal string, so the first row is under "0".
		assertArrayEquals(new byte[] { 1, 2 }, data.getByteArray("0"));
		assertArrayEquals(payload, MagnetUtils.getArrayOfBytes(data));
		List<byte[]> list = MagnetUtils.getByteArrayList(data);
		assertEquals(3, list.size());
		assertArrayEquals(new byte[] { 3 }, list.get(2));

		Bundle fromList = new Bundle();
		// The list writer produces the same layout, so the array reader gets the same three rows
		// back.
		MagnetUtils.putByteArrayListOnBundle(Arrays.asList(payload), fromList);
		assertArrayEquals(payload, MagnetUtils.getArrayOfBytes(fromList));
	}

	@Test
	public void nullAndEmptyPayloadsReadBackEmpty() {
		Bundle nullArray = new Bundle();
		MagnetUtils.putArrayOfBytesOnBundle(null, nullArray);
		Bundle emptyArray = new Bundle();
		MagnetUtils.putArrayOfBytesOnBundle(new byte[0][], emptyArray);
		Bundle nullList = new Bundle();
		MagnetUtils.putByteArrayListOnBundle(null, nullList);
		// A Bundle that was never written must read back as empty as well.
		for (Bundle b : new Bundle[] { nullArray, emptyArray, nullList, new Bundle() }) {
			assertEquals(0, MagnetUtils.getArrayOfBytes(b).length);
			assertTrue(MagnetUtils.getByteArrayList(b).isEmpty());
		}
	}

	@Test
	public void emptiesAndDeletesFolders() throws Exception {
		Context ctx = RuntimeEnvironment.getApplication();
		File dir = new File(ctx.getFilesDir(), "tree");
		File sub = new File(dir, "sub");
		// mkdirs creates both levels, and the assertion fails if a tree from an earlier run is
		// still there.
		assertTrue(sub.mkdirs());
		new FileOutputStream(new File(sub, "a.bin")).close();
		new FileOutputStream(new File(dir, "b.bin")).close();

		// Removes the nested subfolder and both files but keeps the folder itself; deleteAll below
		// then removes the folder too.
		MagnetUtils.deleteAllContentsInDirectory(dir);
		assertTrue(dir.isDirectory());
		assertEquals(0, dir.listFiles().length);

		new FileOutputStream(new File(dir, "c.bin")).close();
		MagnetUtils.deleteAll(dir);
		assertFalse(dir.exists());
	}

	@Test
	public void serviceStatusPreference() {
		Context ctx = RuntimeEnvironment.getApplication();
		assertFalse(MagnetUtils.getServiceStatus(ctx));
		MagnetUtils.setServiceStatus(ctx, true);
		assertTrue(MagnetUtils.getServiceStatus(ctx));
		MagnetUtils.setServiceStatus(ctx, false);
		assertFalse(MagnetUtils.getServiceStatus(ctx));
	}
}
