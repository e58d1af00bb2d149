/*
 * Exposes the picture brightness, contrast, gamma, hue and saturation of a wrapped MPlayer. Each
 * getter reads the like-named player property as text and parses it as an int. Each setter passes
 * the value to the matching MPlayer setter with a true flag, then reads the property back.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;
import com.zalnoren.mbs.services.media.control.AdvancedImageTonalityControl;

public class MPAdvancedImageTonalityControl implements AdvancedImageTonalityControl {

    /**
     * Supplied once at construction and shared by every getter and setter.
     */
    private MPlayer mplayer;


    public MPAdvancedImageTonalityControl(MPlayer _mplayer) {
    	mplayer = _mplayer;
    }

    /** @inheritDoc */
    public int getBrightness() {
        // Integer.parseInt throws NumberFormatException when the property text is not a plain
        // integer, for example "12.5".
        return Integer.parseInt(mplayer.getProperty("brightness"));
    }

    /** @inheritDoc */
    public int getContrast() {
        return Integer.parseInt(mplayer.getProperty("contrast"));
    }

    /** @inheritDoc */
    public int getGamma() {
        return Integer.parseInt(mplayer.getProperty("gamma"));
    }

    /** @inheritDoc */
    public int getHue() {
        return Integer.parseInt(mplayer.getProperty("hue"));
    }

    /** @inheritDoc */
    public int getSaturation() {
        return Integer.parseInt(mplayer.getProperty("saturation"));
    }

    /** @inheritDoc */
    public int setBrightness(int _brightness) {
        // The re-read value is returned, not _brightness, so the result is whatever the player
        // reports after the call.
        mplayer.setBrightness(_brightness, true);
        return getBrightness();
    }

    /** @inheritDoc */
    public int setContrast(int _contrast) {
        mplayer.setContrast(_contrast, true);
        return getContrast();
    }

    /** @inheritDoc */
    public int setGamma(int _gamma) {
        mplayer.setGamma(_gamma, true);
        return getGamma();
    }

    /** @inheritDoc */
    public int setHue(int _hue) {
        mplayer.setHue(_hue, true);
        return getHue();
    }

    /** @inheritDoc */
    public int setSaturation(int _saturation) {
        mplayer.setSaturation(_saturation, true);
        return getSaturation();
    }

}
