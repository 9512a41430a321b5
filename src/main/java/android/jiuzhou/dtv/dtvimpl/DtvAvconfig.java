/*
 * Exposes video-output and audio-output settings to Java by forwarding each call to a matching
 * private native method. Each public method turns its enum arguments into ints with ordinal() and
 * returns the native int result unchanged. The native side therefore receives values by enum
 * declaration position.
 */
package android.jiuzhou.dtv.dtvimpl;

import android.jiuzhou.dtv.avconfig.AoutDev;
import android.jiuzhou.dtv.avconfig.AoutDigitalMode;
import android.jiuzhou.dtv.avconfig.AspectRatio;
import android.jiuzhou.dtv.avconfig.AspectRatioAndConversion;
import android.jiuzhou.dtv.avconfig.Conversion;
import android.jiuzhou.dtv.avconfig.TimingMode;
import android.jiuzhou.dtv.avconfig.VoutColorSpace;
import android.jiuzhou.dtv.avconfig.VoutDencMode;
import android.jiuzhou.dtv.avconfig.VoutDev;

public class DtvAvconfig {
	private native int native_JzVoutSetAspectRatio(int dev, int aspectRatio,
			int conversion);

	/**
	 * Unlike the setter, this takes no ordinals for ratio or conversion; the caller's
	 * AspectRatioAndConversion object itself is passed, so native code can write into it.
	 */
	private native int native_JzVoutGetAspectRatio(int dev,
			AspectRatioAndConversion aspectRatioConversion);

	private native int native_JzVoutSetTimingMode(int dev, int timingMode);

	private native int native_JzVoutGetTimingMode(int dev);

	private native int native_JzVoutSetDencMode(int mode);

	private native int native_JzVoutGetDencMode();

	private native int native_JzVideoSetColorSpace(int dev, int colorSpace);

	private native int native_JzVideoGetColorSpace(int dev);

	private native int native_JzAoutSetDigitalMode(int dev, int mode);

	private native int native_JzAoutGetDigitalMode(int dev);

	public int JzVoutSetAspectRatio(VoutDev dev, AspectRatio aspectRatio,
			Conversion conversion) {
		// Reordering constants in VoutDev, AspectRatio or Conversion changes the ints sent here. A
		// null enum argument throws NullPointerException from ordinal() before native code runs.
		return native_JzVoutSetAspectRatio(dev.ordinal(),
				aspectRatio.ordinal(), conversion.ordinal());
	}

	public int JzVoutGetAspectRatio(VoutDev dev,
			AspectRatioAndConversion aspectRatioConversion) {
		return native_JzVoutGetAspectRatio(dev.ordinal(), aspectRatioConversion);
	}

	public int JzVoutSetTimingMode(VoutDev dev, TimingMode timingMode) {
		return native_JzVoutSetTimingMode(dev.ordinal(),
				timingMode.ordinal());
	}

	public int JzVoutGetTimingMode(VoutDev dev) {
		return native_JzVoutGetTimingMode(dev.ordinal());
	}

	/**
	 * This is the only setter with no device argument; the mode ordinal alone selects the setting.
	 */
	public int JzVoutSetDencMode(VoutDencMode mode) {
		return native_JzVoutSetDencMode(mode.ordinal());
	}

	public int JzVoutGetDencMode() {
		return native_JzVoutGetDencMode();
	}

	public int JzVideoSetColorSpace(VoutDev dev, VoutColorSpace colorSpace) {
		return native_JzVideoSetColorSpace(dev.ordinal(),
				colorSpace.ordinal());
	}

	public int JzVideoGetColorSpace(VoutDev dev) {
		return native_JzVideoGetColorSpace(dev.ordinal());
	}

	public int JzAoutSetDigitalMode(AoutDev dev, AoutDigitalMode mode) {
		return native_JzAoutSetDigitalMode(dev.ordinal(), mode.ordinal());
	}

	public int JzAoutGetDigitalMode(AoutDev dev) {
		return native_JzAoutGetDigitalMode(dev.ordinal());
	}
}
