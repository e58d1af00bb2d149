package com.zalnoren.mbs.services.media.control;

import javax.microedition.media.Control;

/**
 * The picture properties of a video; each setter returns the value that is then in force.
 */
public interface AdvancedImageTonalityControl extends Control {

	public int getBrightness();
	public int getContrast();
	public int getGamma();
	public int getHue();
	public int getSaturation();

	public int setBrightness(int brightness);
	public int setContrast(int contrast);
	public int setGamma(int gamma);
	public int setHue(int hue);
	public int setSaturation(int saturation);
}
