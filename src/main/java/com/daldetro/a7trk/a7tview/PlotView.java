/*
 * Shows a Plottable as a line chart in its own window. The constructor lays out five parts: a
 * title, y-axis labels, the drawing panel above the x-axis labels, and a column of colored
 * checkboxes, one per dataset. Each paint finds the data range of the checked datasets, scales it
 * to the panel and draws one polyline per checked dataset. Dataset 0 supplies the x values shared
 * by every line, so legend entry i draws dataset i + 1. Toggling a checkbox only triggers a
 * repaint, so the range and scale always follow whichever datasets are checked.
 */
package com.daldetro.a7trk.a7tview;

import com.daldetro.a7trk.decode.Plottable;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class PlotView extends JFrame {
	private Plottable plot;
	/**
	 * Line colors are chosen by dataset index modulo 3, so a fourth dataset is drawn black again.
	 */
	private Color[] colors = new Color[3];
	/**
	 * The constructor replaces this six-slot array with one sized to the plot's dataset count.
	 */
	private JCheckBox[] legend = new JCheckBox[6];
	
    public PlotView(Plottable plot) {
    	Box titleBox, westBox, eastBox, plotBox, xLabelBox;
    	
    	this.plot = plot;

        plotPanel = new JPanel();
    	titleBox = new Box(BoxLayout.X_AXIS);	// title along top
    	westBox = new Box(BoxLayout.Y_AXIS);		// y-axis along left
    	eastBox = new Box(BoxLayout.Y_AXIS);		// legend along right
    	plotBox = new Box(BoxLayout.Y_AXIS);		// plot
        xLabelBox = new Box(BoxLayout.X_AXIS);	// x-axis along bottom
        xMinLabel = new JLabel();
        xMaxLabel = new JLabel();
        yMinLabel = new JLabel();
        yMaxLabel = new JLabel();
        			
        //
        // plotPanel
        //
        plotPanel.setPreferredSize(new Dimension(344, 200));
        
        //
        //  titleBox
        //
		titleBox.add(Box.createGlue());
		titleBox.add(new JLabel(this.plot.getName()));
		titleBox.add(Box.createGlue());
		titleBox.validate();

        //
        //  xLabelBox
        //
		xLabelBox.add(xMinLabel);
		xLabelBox.add(Box.createGlue());
		xLabelBox.add(new JLabel(this.plot.getXLabel()));
		xLabelBox.add(Box.createGlue());
		xLabelBox.add(xMaxLabel);
		// Capping the height at the preferred height makes the vertical plotBox give all spare
		// height to plotPanel, while the large width lets the row stretch.
		xLabelBox.setMaximumSize(new Dimension(10000, xLabelBox.getPreferredSize().height));
		xLabelBox.validate();
		
        //
        //  westBox
        //
		westBox.add(Box.createVerticalStrut(titleBox.getPreferredSize().height));
		westBox.add(yMaxLabel);
		westBox.add(Box.createGlue());
		westBox.add(new JLabel(this.plot.getYLabel()));
		westBox.add(Box.createGlue());
		westBox.add(yMinLabel);
		// The top and bottom struts match the title and x-label heights, so the y min and max
		// labels line up with the plot panel's edges.
		westBox.add(Box.createVerticalStrut(xLabelBox.getPreferredSize().height));
		
        //
        //  plotBox
        //
        plotBox.add(plotPanel);
        plotBox.add(xLabelBox);
        
        // color definitions
        // 0 = black
        // 1 = blue
        // 2 = red
        // ...and repeat
        colors[0] = Color.black;
        colors[1] = Color.blue;
        colors[2] = Color.red;
        
        //
        // this
        //
        setTitle(this.plot.getName());
        
        //
        // eastBox
        //
        eastBox.add(Box.createGlue());
        // Each checkbox is colored like its line and starts checked. All of them share one action
        // that repaints the frame.
        legend = new JCheckBox[this.plot.getNumDatasets()];
        for(int i = 0; i < legend.length; i++) {
        	legend[i] = new JCheckBox();
	        legend[i].addActionListener(checkBox_CheckedChanged);
			legend[i].setText(this.plot.getDatasetName(i));
			legend[i].setForeground(colors[i % colors.length]);
			legend[i].setSelected(true);
			legend[i].setEnabled(true);
			legend[i].setVisible(true);
			eastBox.add(legend[i]);
        }
        eastBox.add(Box.createGlue());
        eastBox.add(Box.createVerticalStrut(xMinLabel.getHeight()));

        getContentPane().setLayout(new BorderLayout());
        
        add(titleBox,BorderLayout.NORTH);
        add(westBox,BorderLayout.WEST);
        add(plotBox,BorderLayout.CENTER);
        add(eastBox,BorderLayout.EAST);
        validate();

        plotPanel.setSize(new Dimension(344, 200));

        pack();
        repaint();
    }

	/**
	 * Repaints the plot on every frame paint, drawing straight into plotPanel's Graphics after the
	 * normal paint has run.
	 */
	public void paint(Graphics g) {
		// Swing paints the child components first, and the plot is drawn on top afterwards;
		// otherwise the panel's own background paint would cover it.
		super.paint(g);
		Graphics g1 = plotPanel.getGraphics();
		int numdatasets, i, j;
		
        // 0 is the x-axis
        // there could be fewer actual datasets than the legend holds
		numdatasets = plot.getNumDatasets();
		if(numdatasets > legend.length) numdatasets = legend.length;
        int[][] data = new int[numdatasets][];
        // Dataset 0 holds the x values, and each y dataset is read at the same positions, so it
        // needs at least x.length entries.
        int[] x = plot.getDataset(0);
        int[] dx = new int[x.length];
        int[] dy = new int[x.length];
        for(i = 0; i < numdatasets; i++) {
			if(legend[i].isSelected()) {
				data[i] = plot.getDataset(i + 1);	// the +1 is to skip over the x-axis dataset
			}
        }
        
        // get range of data
        double xMax = -1e9;
        double xMin = +1e9;
        double yMax = -1e9;
        double yMin = +1e9;
        for(j = 0; j < numdatasets; j++) {
			if(legend[j].isSelected()) {
		        for(i = 0; i < x.length; i++) {
					double dxh = x[i];
					double dyh = data[j][i];
					if(dxh > xMax) xMax = dxh;
					if(dxh < xMin) xMin = dxh;
					if(dyh > yMax) yMax = dyh;
					if(dyh < yMin) yMin = dyh;
	        	}
			}
		}
        
		// show the data range
		xMinLabel.setText(Double.toString(xMin));
		xMaxLabel.setText(Double.toString(xMax));
		yMinLabel.setText(Double.toString(yMin));
		yMaxLabel.setText(Double.toString(yMax));
		
		// draw the plotting area
		g1.setColor(Color.white);
		g1.fillRect(plotPanel.getX(), plotPanel.getY(), plotPanel.getWidth(), plotPanel.getHeight());
		
		// calculate scale
		double xscale = 1;
		// In log mode the scale maps log(range) onto the width. For example, a range of 1000
		// across 344 pixels gives 344 / ln 1000, about 49.8 pixels per log unit.
		if(plot.isXLog()) {
			double xpp = xMax - xMin;
			if(xpp > 0) {
				xpp = Math.log(xpp);
				xscale = plotPanel.getWidth() / xpp;
			}
		} else {
			// For a linear x from 0 to 100 on a 344-pixel-wide panel, xscale is 3.44.
			if(xMax > xMin)
				xscale = plotPanel.getWidth() / (xMax - xMin);
		}
		
		double yscale = 1;
		if(plot.isYLog()) {
			double ypp = yMax - yMin;
			if(ypp > 0) {
				ypp = Math.log(ypp);
				yscale = plotPanel.getHeight() / ypp;
			}
		} else {
			if(yMax > yMin)
				yscale = plotPanel.getHeight() / (yMax - yMin);
		}
		
		// draw the data
		for(j = 0; j < numdatasets; j++) {
			if(legend[j].isSelected()) {
				for(i = 0; i < x.length; i++) {

					// offset from the minimum, logarithmic if requested
					double dxh = x[i] - xMin;
					// Only positive offsets are logged, so the minimum point keeps offset 0 and
					// lands on the left or bottom edge.
					if(dxh > 0 && plot.isXLog()) dxh = Math.log(dxh);
					double dyh = data[j][i] - yMin;
					if(dyh > 0 && plot.isYLog()) dyh = Math.log(dyh);
					
					double dw = xscale * dxh;
					double dh = yscale * dyh;
					
					dx[i] = plotPanel.getX() + (int)dw;
					// Screen y grows downward, so the scaled height is subtracted from the panel's
					// bottom to put larger values higher.
					dy[i] = plotPanel.getY() + plotPanel.getHeight() - (int)dh;
				}
				
				// draw dataset
				g1.setColor(colors[j % colors.length]);
				g1.drawPolyline(dx, dy, x.length);
			}
		}
		// getGraphics returns a new context on each call, so that context is disposed here.
		g1.dispose();
	}

	// checked other datasets
	private Action checkBox_CheckedChanged = new AbstractAction("checkBox_CheckedChanged") {
		// Repainting the frame reruns paint, which reads every checkbox again.
		public void actionPerformed(ActionEvent e) {
			repaint();
		}
	};
	
    /**
     * Built in the constructor. paint draws into it through its Graphics instead of through the
     * panel's own paint method.
     */
    private JPanel plotPanel;
    private JLabel xMinLabel;
    private JLabel xMaxLabel;
    private JLabel yMinLabel;
    private JLabel yMaxLabel;
}
