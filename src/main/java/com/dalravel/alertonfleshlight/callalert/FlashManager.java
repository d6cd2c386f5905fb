package com.dalravel.alertonfleshlight.callalert;

import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;
import android.os.SystemClock;

import java.io.IOException;

/**
 * One shared instance drives the camera torch. run() is meant for a background thread and blinks
 * until stop() is called or the repeat count runs out.
 */
public class FlashManager implements Runnable {

	private boolean isFlashOn = false;
	private Camera camera;
	private Camera.Parameters params;
	private volatile boolean mFinished = true;
	// True from the start of run() until its camera is released, even after stop().
	private boolean mActive = false;
	public volatile boolean done = true;
	public static FlashManager instance;
	private boolean isNormalMode;
	private int countNormalMode;
	private volatile int time_on = 200;
	private volatile int time_off = 200;
	private int repeat = 0;

	public int getTime_on() {
		return time_on;
	}

	public void setTime_on(int time_on) {
		this.time_on = time_on;
	}

	public int getTime_off() {
		return time_off;
	}

	public void setTime_off(int time_off) {
		this.time_off = time_off;
	}

	public int getRepeat() {
		return repeat;
	}

	public void setRepeat(int repeat) {
		this.repeat = repeat;
	}

	public boolean isNormalMode() {
		return isNormalMode;
	}

	public void setNormalMode(boolean isNormalMode) {
		this.isNormalMode = isNormalMode;
	}

	public void increaseCoundNormalMode() {
		countNormalMode++;
	}

	public int getCountNormalMode() {
		return countNormalMode;
	}

	/**
	 * Overwrites the settings of the existing instance, so the latest caller's timings and mode
	 * apply.
	 */
	public static FlashManager getInstance(int time_on, int time_off, int repeat, boolean isNormalMode) {
		if (instance == null) {
			instance = new FlashManager();
		}
		instance.setNormalMode(isNormalMode);
		instance.setTime_on(time_on);
		instance.setTime_off(time_off);
		instance.setRepeat(repeat);
		return instance;
	}

	public static FlashManager getInstance() {
		if (instance == null) {
			instance = new FlashManager();
		}
		return instance;
	}

	/**
	 * These 500 ms defaults replace the 200 ms field initialisers.
	 */
	private FlashManager() {
		this.time_on = 500;
		this.time_off = 500;
		this.repeat = 0;
	}

	private FlashManager(int time_on, int time_off, int repeat) {
		this.time_on = time_on;
		this.time_off = time_off;
		this.repeat = repeat;
	}

	// Blinks until stopped when repeat is 0, otherwise blinks repeat times
	public void run() {
		// A second run() that starts while one is active returns at once.
		if (claim()) {

			getCamera();

			if (repeat == 0) {
				while (!mFinished) {
					turnOnFlash();
					SystemClock.sleep(time_on);

					turnOffFlash();
					SystemClock.sleep(time_off);
				}
			}
			else {
				for (int i=0;i<repeat;i++) {
					// Checked before each cycle so stop() ends a counted run early; a cycle
					// already under way finishes both sleeps first.
					if (mFinished) {
						break;
					}

					turnOnFlash();
					SystemClock.sleep(time_on);

					turnOffFlash();
					SystemClock.sleep(time_off);
				}
			}

			// Does nothing if the flash is already off. If an earlier turnOffFlash threw, this
			// retries it.
			turnOffFlash();

			if (camera != null) {
				try {camera.stopPreview();}
				catch (RuntimeException e) { }

				try {
					camera.release();
					camera = null;
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// Set last so isRunning() stays true until the camera is released, and together with
			// mActive so a re-arm is never left without a run.
			synchronized (this) {
				mFinished = true;
				mActive = false;
			}
		}
	}

	/**
	 * Arms the flag and tells whether this run() is the only active one. One that is active, even
	 * stopped and still finishing its cycle, is only re-armed, and goes on with the latest settings.
	 */
	private synchronized boolean claim() {
		boolean first = !mActive;
		mActive = true;
		mFinished = false;
		return first;
	}

	public void turnOnFlash() {
		// If setParameters throws, isFlashOn stays unchanged, so the next call retries.
		if (!isFlashOn && camera != null && params != null) {
			try {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
				camera.setParameters(params);
				isFlashOn = true;
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	public void turnOffFlash() {
		if (isFlashOn && camera != null && params != null) {
			try {
				params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
				camera.setParameters(params);
				isFlashOn = false;
			}
			catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	private void getCamera() {
		// Releases any camera still held before opening a new one.
		if (camera != null) {
			try {
				camera.release();
				camera = null;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		if (camera == null) {
			try {
				camera = Camera.open();
				params = camera.getParameters();

				// Nexus devices need a preview surface for the torch to work
				if(Build.MODEL.contains("Nexus")) {
					try {
						camera.setPreviewTexture(new SurfaceTexture(0));
					} catch (IOException e) {
					}
				}

				camera.startPreview();
			} catch (RuntimeException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * This only sets the flag. The loop exits after its current on and off sleeps, so it can take
	 * up to time_on + time_off ms.
	 */
	public void stop() {
		mFinished = true;
		countNormalMode = 0;
	}

	public boolean isRunning() {
		return !mFinished;
	}

}
