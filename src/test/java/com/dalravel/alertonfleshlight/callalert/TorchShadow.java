package com.dalravel.alertonfleshlight.callalert;

import static org.junit.Assert.fail;

import android.hardware.Camera;

import com.example.service.AccessService;
import com.example.service.NotificationService;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * Test helper: Robolectric's Camera shadow, counting how often the torch went on and keeping the
 * last flash mode and camera, and a reset of the app's singletons and the services' static state,
 * which outlive a test's application.
 */
@Implements(Camera.class)
public class TorchShadow extends ShadowCamera {
	public static volatile int torchOn;
	public static volatile String lastMode;
	public static volatile TorchShadow last;
	/** When set, each torch-on waits for it, so a test can act while a flash is mid-cycle. */
	public static volatile CountDownLatch hold;

	@Implementation
	protected void setParameters(Camera.Parameters params) {
		if (Camera.Parameters.FLASH_MODE_TORCH.equals(params.getFlashMode())) {
			torchOn++;
			try {
				if (hold != null) {
					hold.await();
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
		super.setParameters(params);
		lastMode = params.getFlashMode();
		last = this;
	}

	public static void reset() throws Exception {
		if (FlashManager.instance != null) {
			FlashManager.instance.stop();
			await(() -> !FlashManager.instance.isRunning());
		}
		FlashManager.instance = null;
		Field prefs = SharePreferenceUtils.class.getDeclaredField("instance");
		prefs.setAccessible(true);
		prefs.set(null, null);
		Robolectric.buildService(AccessService.class).create().destroy();
		Robolectric.buildService(NotificationService.class).create().destroy();
		AccessService.appList = null;
		NotificationService.appList = null;
		torchOn = 0;
		hold = null;
		lastMode = null;
		last = null;
	}

	/** True once the torch went on and the flash has ended with it off and the camera released. */
	public static boolean flashedAndReleased() {
		return torchOn > 0 && last != null && last.isReleased() && Camera.Parameters.FLASH_MODE_OFF.equals(lastMode);
	}

	public static void await(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.sleep(2);
		}
	}
}
