/*
 * Checks HackStorage's three save slots (Save, Save_2 and SaveByBundle) against the public DCIM
 * folder that setUp creates. Each Load returns what was saved plus a trailing newline, and a slot
 * never saved loads as an empty string. If the DCIM copy of the first slot is deleted, that slot
 * still reports it exists and still loads its value.
 */
package com.zaldaria.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Environment;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HackStorageTest
{
	private Activity activity;
	private HackStorage storage = new HackStorage();
	private File dcim;

	@Before
	public void setUp()
	{
		activity = Robolectric.setupActivity(Activity.class);
		dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
		dcim.mkdirs();
	}

	@Test
	public void savesAndLoadsThreeSlots()
	{
		storage.Save("first", activity);
		storage.Save_2("second", activity);
		storage.SaveByBundle("third", activity);

		assertTrue(storage.IsFileExists(activity));
		assertTrue(storage.IsFileExists_2(activity));
		assertTrue(storage.IsFileExistsByBundle(activity));
		assertEquals("first\n", storage.Load(activity));
		assertEquals("second\n", storage.Load_2(activity));
		assertEquals("third\n", storage.LoadByBundle(activity));
		// After the three saves, a hidden file named after the package is present in DCIM.
		assertTrue(new File(dcim, ".com.zaldaria.tools").exists());
	}

	@Test
	public void missingSlotIsEmptyAndLoadFallsBackToFilesFolder()
	{
		assertEquals("", storage.Load_2(activity));
		assertFalse(storage.IsFileExists_2(activity));

		storage.Save("kept", activity);
		// delete returning true proves the first slot wrote .info into DCIM.
		assertTrue(new File(dcim, ".info").delete());
		assertTrue(storage.IsFileExists(activity));
		assertEquals("kept\n", storage.Load(activity));
	}
}
