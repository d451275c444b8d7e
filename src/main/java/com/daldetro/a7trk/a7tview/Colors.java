/*
 * Holds ten mutable color settings with fixed defaults and a plain getter and setter for each.
 * Anyone holding a reference shares one live set of values, since ColorDialog writes into the
 * instance it is given.
 */
package com.daldetro.a7trk.a7tview;

import java.awt.Color;

/**
 * Holds various colors used by the A7tView application.
 */
public class Colors {
    /**
     * Each field is set to a non-null default by the constructor and changes only through its
     * setter.
     */
    private Color   backgroundColor;
    private Color   rawColor;
    private Color   lumpColor;
    private Color   directionColor;
    private Color   crowdColor;
    private Color   baseColor;
    private Color   sliderColor;
    private Color   centerColor;
    private Color   zeroColor;
    private Color   clipColor;

    /**
     * Defaults are a white background, yellow for the center, zero and clip lines, and black for
     * both crowd and slider. Those groups share a color until one of them is changed.
     */
    public Colors() {
        backgroundColor = Color.white;
        rawColor = Color.magenta;
        lumpColor = Color.blue;
        directionColor = Color.red;
        crowdColor = Color.black;
        baseColor = Color.green;
        sliderColor = Color.black;
        centerColor = Color.yellow;
        zeroColor = Color.yellow;
        clipColor = Color.yellow;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    /**
     * The setters store the argument as given with no null check. ColorDialog never passes null
     * because it returns early when the chooser is cancelled.
     */
    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public Color getRawColor() {
        return rawColor;
    }

    public void setRawColor(Color rawColor) {
        this.rawColor = rawColor;
    }

    public Color getLumpColor() {
        return lumpColor;
    }

    public void setLumpColor(Color lumpColor) {
        this.lumpColor = lumpColor;
    }

    public Color getDirectionColor() {
        return directionColor;
    }

    public void setDirectionColor(Color directionColor) {
        this.directionColor = directionColor;
    }

    public Color getCrowdColor() {
        return crowdColor;
    }

    public void setCrowdColor(Color crowdColor) {
        this.crowdColor = crowdColor;
    }

    public Color getBaseColor() {
        return baseColor;
    }

    public void setBaseColor(Color baseColor) {
        this.baseColor = baseColor;
    }

    public Color getSliderColor() {
        return sliderColor;
    }

    public void setSliderColor(Color sliderColor) {
        this.sliderColor = sliderColor;
    }

    public Color getCenterColor() {
        return centerColor;
    }

    public void setCenterColor(Color centerColor) {
        this.centerColor = centerColor;
    }

    public Color getZeroColor() {
        return zeroColor;
    }

    public void setZeroColor(Color zeroColor) {
        this.zeroColor = zeroColor;
    }

    public Color getClipColor() {
        return clipColor;
    }

    public void setClipColor(Color clipColor) {
        this.clipColor = clipColor;
    }
}
