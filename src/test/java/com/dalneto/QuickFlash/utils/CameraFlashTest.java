/*
 * Checks CameraFlash's choice of flash mode from the modes the camera reports: torch when offered,
 * then on, else none. Each test sets the modes through the test base, builds a fresh CameraFlash
 * and switches the light.
 */
package com.dalneto.QuickFlash.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalneto.QuickFlash.AppTestBase;

import org.junit.Test;

public class CameraFlashTest extends AppTestBase {

	@Test
	public void torchIsChosenFirstAndGoesOnAndOff() {
		// Torch is listed last yet chosen, so the choice does not follow list order.
		setFlashModes("auto", "on", "off", "torch");
		CameraFlash mFlash = new CameraFlash(mApp);
		assertEquals(CameraFlash.FLASH_TORCH, mFlash.isFlashMode());
		assertTrue(mFlash.flashOn());
		assertEquals("torch", mFlash.getFlashMode());
		assertTrue(mFlash.flashOff());
		assertEquals("off", mFlash.getFlashMode());
		assertFalse(mFlash.isFlashOn());
	}

	@Test
	public void ledModeWhenOnlyFlashOnIsSupported() {
		// With no modes set here, the test base's camera parameters lead to FLASH_ON.
		CameraFlash mFlash = new CameraFlash(mApp);
		assertEquals(CameraFlash.FLASH_ON, mFlash.isFlashMode());
		assertTrue(mFlash.isFlashSupport());
		assertTrue(mFlash.flashOn());
		assertTrue(mFlash.isLedOn());
		// ledOn returns false when the camera is already open from flashOn.
		assertFalse("a second ledOn finds the camera open", mFlash.ledOn());
		mFlash.flashOff();
		assertFalse(mFlash.isFlashOn());
	}

	@Test
	public void noFlashModeMeansNoSupportAndNothingLights() {
		setFlashModes("off");
		CameraFlash mFlash = new CameraFlash(mApp);
		assertEquals(CameraFlash.FLASH_NONE, mFlash.isFlashMode());
		assertFalse(mFlash.isFlashSupport());
		assertFalse(mFlash.flashOn());
	}
}
