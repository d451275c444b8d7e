/*
 * Bundles a checkbox, a color and an integer zoom for one source. The color and zoom can be
 * changed later, while the checkbox stays the one given at construction.
 */
package com.daldetro.a7trk.a7tview;

import java.awt.Color;

import javax.swing.JCheckBox;

public class SourceControl {
	private JCheckBox checkBox;
	private Color color;
	private int zoom;
	
	public SourceControl(JCheckBox checkBoxIn, Color colorIn, int zoomIn) {
		checkBox = checkBoxIn;
		color = colorIn;
		zoom = zoomIn;
	}
	
	public Color getColor() { return color; };
	public void setColor(Color colorIn) { color = colorIn; };
	
	public int getZoom() { return zoom; };
	public void setZoom(int zoomIn) { zoom = zoomIn; };
	
	public JCheckBox getCheckBox() { return checkBox; };
}
