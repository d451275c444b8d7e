package com.daldetro.a7trk.a7tview;

import com.daldetro.a7trk.decode.Plottable;
import com.daldetro.a7trk.decode.ProgressWatcher;
import com.daldetro.a7trk.decode.StopException;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JProgressBar;

/**
 * <p>This class contains a progress bar that displays the progress of
 * the decoder. When the main program calls the reportProgress method, the
 * progress bar updates. The Stop button allows the user to kill the
 * decoder. Once decoding is finished, the button opens a plot of the
 * registered dataset, if there is one.</p>
 *
 */
public class ProgressView extends JFrame implements ProgressWatcher {

	/**
	 * This flag is polled by reportProgress, so a stop takes effect only at the decoder's next
	 * progress report.
	 */
	private boolean proceed = true;	// false if stop is pressed
	private boolean finished = false;	// true if decoder is finished
	private Plottable myplot = null;	// the dataset to plot
	private PlotView myplotview = null;	// the plotting window

	/**
	 * Construct the window for the progress bar.
	 * @param name The title of the window
	 */
	public ProgressView(String name) {

		// Stop button
		stopButton = new JButton();
        stopButton.setAlignmentX(0.5f);
		stopButton.setText("Stop");
        stopButton.addActionListener(stopButtonClick);
        
		// Progress Bar
		progressBar = new JProgressBar();
        progressBar.setAlignmentX(0.5f);
        
		// Progress Label
		progressLabel = new JLabel();
        progressLabel.setAlignmentX(0.5f);
        
		//
		// titleLabel
		//
		JLabel titleLabel = new JLabel();
        titleLabel.setAlignmentX(0.5f);
		titleLabel.setText(name);
		
		// stack the label, progress bar and button down the page
		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(titleLabel);
        add(progressBar);
        add(progressLabel);
        add(stopButton);
        add(Box.createVerticalStrut(24));

		// the text attributes of the window
        setName("ProgressView");
		setTitle(name);
        // The window is sized to its contents but is not shown here; the caller must make it
        // visible.
        pack();
	}


	/**
	 * This method is called by the decoder to update the progress bar.
	 * @param newlabel The new text description
	 * @param newposition The new position of the bar
	 * @param newlimit The maximum position of the bar
	 * @exception StopException If the user presses the stop button
	 */
	public void reportProgress(String newlabel, int newposition, int newlimit) throws StopException {
		// if the stop button has been pressed, throw an exception to the calling routines
		if(!proceed) throw new StopException();
		
		// set the label and position on the bar. Set the changes in the window
		progressLabel.setText(newlabel);
		// Throwing is how a stop unwinds the decoder; callers must let StopException propagate.
		progressBar.setMinimum(0);
		progressBar.setMaximum(newlimit);
		progressBar.setValue(newposition);
	}
		 
	 
	/**
	 * This method is called by the decoder to update the progress bar.
	 * @param delta The amount to advance the bar
	 * @exception StopException If the user presses the stop button
	 */
	public void reportProgress(int delta) throws StopException {
		// if the stop button has been pressed, throw an exception to the calling routines
		if(!proceed) throw new StopException();
		
		// set the position on the bar. Set the changes in the window
		progressBar.setValue(progressBar.getValue() + delta);
	}


	 /**
	  * Called when the decoder is finished.
	 */
	 public void finished() {
		 // This ensures the "Done" report cannot throw even if Stop was pressed late.
		 proceed = true;  // set this to true again so the final progress report goes through
		 try {
			 reportProgress("Done", 100, 100);
		 } catch(StopException ex) {}
		 // After finishing, the button becomes Plot when a dataset is registered, and Close
		 // otherwise.
		 if(myplot != null) {
			 stopButton.setText("Plot");
		 } else {
			 stopButton.setText("Close");
		 }
		 finished = true;
		 
		 // cause the screen to be updated with the new button text
		 repaint();
	 }
		 

	/**
	 * Registers the plotting resource with the window
	 * @param plot The Plottable resources for drawing graphics
	 */
	public void setPlot(Plottable plot) { myplot = plot; }
	
	
	/**
	 * A routine for external modules to access the plotting window
	 * @return A new plot window, or null if no plot is registered
	 */
	public PlotView getPlotView() {
		// Each call builds a separate window that is not tracked by myplotview, so closeAll does
		// not hide it.
		if(myplot != null)
			return new PlotView(myplot);
		else
			return null;
	}


	/**
	 * Hide the plot window and this window
	 */
	public void closeAll() {
		// This only hides the windows; it does not dispose of them.
		if(myplotview != null) myplotview.setVisible(false);
		setVisible(false);
	}
	
	
	// stop / plot / close button pressed
	private Action stopButtonClick = new AbstractAction("stopButtonClick") {
		// The button has three states. Before finishing it requests a stop. After finishing it
		// opens the plot once. After that it closes.
		public void actionPerformed(ActionEvent e) {
			if(!finished)
				proceed = false;
			else if(myplot != null && myplotview == null) {
				myplotview = new PlotView(myplot);
				myplotview.setVisible(true);
				stopButton.setText("Close");
				repaint();
				} else {
					closeAll();
				}
		}
	};

	private JButton stopButton;
	private JProgressBar progressBar;
	private JLabel progressLabel;
}
