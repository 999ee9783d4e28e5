/*
 * Checks Configuration values that live in the app's preferences, which AppTestBase clears before
 * each test. Covered here are the Morse speed, held between 1 and 10 with 5 as its default, and
 * the flash time limit, kept as an index into a list of minutes. The size of a rounded
 * ShapeDrawable is checked too. setContext comes first wherever a value is read or stored.
 */
package com.dalneto.QuickFlash;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ShapeDrawable;

import org.junit.Test;

public class ConfigurationTest extends AppTestBase {

	@Test
	public void morseSpeedIsClampedToOneToTen() {
		Configuration.setContext(mApp);
		assertEquals(5, Configuration.getMorseCodeSpeed());
		assertEquals(1, Configuration.setMorseCodeSpeed(0));
		assertEquals(10, Configuration.setMorseCodeSpeed(12));
		assertEquals(10, Configuration.getMorseCodeSpeed());
		assertEquals(7, Configuration.setMorseCodeSpeed(7));
	}

	@Test
	public void timeLimitIndexMapsToMinutes() {
		Configuration.setContext(mApp);
		assertEquals(3, Configuration.getFlashTimeLimit());
		// Index 6 is expected to give 15, as index 5 does.
		int[] nMinutes = { 1, 2, 3, 5, 10, 15, 15 };
		for (int i = 0; i < nMinutes.length; i++) {
			Configuration.setFlashTimeLimitIndex(i);
			assertEquals(nMinutes[i], Configuration.getFlashTimeLimit());
		}
		// minutes are stored as the index of the longest limit not above them
		Configuration.setFlashTimeLimit(4);
		assertEquals(2, Configuration.getFlashTimeLimitIndex());
		// Worked case: 20 is above 15, the longest limit, so it is held as the last index and
		// reads back as 15.
		Configuration.setFlashTimeLimit(20);
		assertEquals(15, Configuration.getFlashTimeLimit());
	}

	@Test
	public void roundedShapeKeepsItsWidthAndHeight() {
		// The expected 80 and 20 are 40 and 10 times the first argument, 2f.
		ShapeDrawable mShape = Configuration.getDrawable(2f, 40, 10, 0x33ffffff, new float[8]);
		assertEquals(80, mShape.getIntrinsicWidth());
		assertEquals(20, mShape.getIntrinsicHeight());
	}
}
