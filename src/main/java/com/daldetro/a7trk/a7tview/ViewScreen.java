package com.daldetro.a7trk.a7tview;

import com.daldetro.a7trk.decode.MultiSource;
import com.daldetro.a7trk.decode.Source;
import com.daldetro.a7trk.decode.TapeDecoder;

import java.awt.Color;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * class ViewScreen
 * the display of the tape's waveform
 */
public class ViewScreen extends JPanel {
	/**
	 * Width of the empty margin at the left and right of the window, also used as the top margin
	 * above the channels.
	 */
	public final int SideBorder = 10;	// empty space at left and right of window
	public final int DataHeight = 16;
	public final int ActivityHeight = 16;
	public final int StatusHeight = 16;		// height of activity status bar
	public final int SliderHeight = 16;		// height of slider bar

	// divisor for the lumped activity readout
	public int ActivityZoom = 27;

	private A7tView parent;
	private SourceControl[] sourceControl;
	private Colors colors;
	
	private String lasterr = null;
	public String getLasterr() { return lasterr; }
	
	/**
	 * The sourceControl check box texts are matched against Source names in paint to find each
	 * source's color and zoom.
	 */
	public ViewScreen(A7tView parentIn, SourceControl[] sourceControlIn, Colors colorsIn) {
		super();
		parent = parentIn;
		sourceControl = sourceControlIn;
		colors = colorsIn;
	}
	
	// draws the waveforms, activity status, data latch values and slider
	public void paint(Graphics g) {
		// Any exception during drawing is caught and saved in lasterr rather than thrown out of
		// paint.
		try {
			int step;
			
			// clear screen
			g.setColor(colors.getBackgroundColor());
			g.fillRect(0, 0, getWidth(), getHeight());
			
			MultiSource ms = parent.getMultiSource();
			if(ms == null) return;
			Source s = ms.getSource();

			// n samples per pixel
	        int n = parent.getZoom();
			// At zoom 1 each sample takes two pixels (step 2). Otherwise each pixel covers zoom/2
			// samples, so zoom 4 gives 2 samples per pixel.
			if(n == 1)
				step = 2;
			else {
				step = 1;
				n = n / 2;
			}
			
	        // size variables
			int w = getWidth() - SideBorder * 2;
	        int h = getHeight();
	        
	        // the limits for each individual channel
	        // each channel has a min and max line

	        // the line is a polyline so can have multiple segments
	        // these represent the x, y pairs
	        // the last two channels are the activity channels so they may not be present
	        int[][][] minparasx = null;
	        int[][][] minparasy = null;
	        int[][][] maxparasx = null;
	        int[][][] maxparasy = null;
		
	        // data latch values and their text positions
	        int datacount = 0;
	        int[] datavalue = null;
	        int[] datax = null;
	        int[] datay = null;

	        Color sliderColor = colors.getSliderColor();
	        
	        // colors for the data segments on the status bar
	        Color[] functionColor = new Color[7];
	        functionColor[0] = Color.white;
	        functionColor[1] = Color.green.darker();   // play
	        functionColor[2] = Color.red;   // record
	        functionColor[3] = Color.green.brighter(); // rewind
	        functionColor[4] = Color.pink;  // fastfwd
	        functionColor[5] = Color.blue;  // player
	        functionColor[6] = Color.orange;// offdbrd

	        // number of samples in current pixel
	        int activitycnt = 0;
	        
	        // the number of scratched or dropout bits in this series
            int scratchnow = 0;
            int dropoutnow = 0;

	        // the number of signal channels, not counting activity
	        int channels = s.getNumChannels();
			
			int slidertop = h - SliderHeight;
			int statustop, statusbottom;
			statustop = statusbottom = slidertop;
			
			if(ms.hasActivity()) {
	            // This overrides the field's initial 27 whenever activity is present.
	            ActivityZoom = 1000;
	            // Layout runs bottom-up: slider, then status bar, then activity traces, then data
	            // text, then channels.
	            statustop = slidertop - StatusHeight;
	            statusbottom = statustop - ActivityHeight;
	
				g.setColor(sliderColor);
				g.drawLine(SideBorder, statustop + StatusHeight / 2 - 2,
					w + SideBorder, statustop + StatusHeight / 2 - 2);
				g.drawLine(SideBorder, statustop + StatusHeight / 2 + 2,
					w + SideBorder, statustop + StatusHeight / 2 + 2);
			}
	
			// next one up is data
			int databottom = statusbottom;
			if(ms.hasData()) {
	            databottom = statusbottom - DataHeight;
	
	            // this only can work at 1:1 mag
	            if(n == 1) {
	            	datavalue = new int[w];
	            	datax = new int[w];
	            	datay = new int[w];
	            }
	        }

	        // the height of one channel
	        int channelh = (databottom - SideBorder * 2) / channels;

	        // count the number of sources
	        int numsources = 1;
	        // Counts the chain of sources that each source wraps, so sources are indexed 0 for s,
	        // 1 for the one it wraps, and so on.
	        Source ps = s.getSource();
	        while(ps != null) {
	            ps = ps.getSource();
	            numsources++;
	        }
	
	        // build an array that links each checkbox to a source
	        SourceControl[] srcctrl = new SourceControl[numsources];
	        Source prevs = s;
	        for(int i = 0; i < numsources; i++) {
	            srcctrl[i] = null;
	            for(int j = 0; j < sourceControl.length; j++) {
	                // A source with no matching check box leaves its srcctrl entry null, which
	                // fails later and is caught by the handler.
	                if(sourceControl[j].getCheckBox().getText().equals(prevs.getName())) {
	                    srcctrl[i] = sourceControl[j];
	                    break;
	                }
	            }
	            prevs = prevs.getSource();
	        }
	        
	        // build arrays for each source
	        minparasx = new int[numsources][][];
	        minparasy = new int[numsources][][];
	        maxparasx = new int[numsources][][];
	        maxparasy = new int[numsources][][];
	        for(int src = 0; src < numsources; src++)
	        {
	            // build arrays for each channel in the current source
	            minparasx[src] = new int[channels + 2][];
	            minparasy[src] = new int[channels + 2][];
	            maxparasx[src] = new int[channels + 2][];
	            maxparasy[src] = new int[channels + 2][];
	            for(int ch = 0; ch < channels + 2; ch++)
	            {
		            // build arrays for each point in each channel
		            minparasx[src][ch] = new int[w / step];
		            minparasy[src][ch] = new int[w / step];
		            maxparasx[src][ch] = new int[w / step];
		            maxparasy[src][ch] = new int[w / step];
		            for(int j = 0; j < w / step; j++)
		            {
	 	                minparasx[src][ch][j] = j * step + SideBorder;
	 	                minparasy[src][ch][j] = 0;
	 	                maxparasx[src][ch][j] = j * step + SideBorder;
	 	                maxparasy[src][ch][j] = 0;
	                }
	            }
	        }


	        // the visible range, centred on the current position
	        long startpos = parent.getPosition() - parent.getZoomWidth() / 2L;
	        long endpos = startpos + parent.getZoomWidth();
	        ms.setPosition(startpos, endpos - startpos);

	        int[][] minimum = new int[numsources][];
	        int[][] maximum = new int[numsources][];
	        for(int src = 0; src < numsources; src++)
	        {
	            minimum[src] = new int[channels + 2];
	            maximum[src] = new int[channels + 2];
	            for(int j = 0; j < channels + 2; j++)
	            {
	                minimum[src][j] = 0;
	                maximum[src][j] = 0;
	            }
	        }

	        // the previous state. Start it as undefined
	        int prevval = 0;

	        // where this series started
	        int startrun = 0;
	
	        // sample counter
	        int actsamps = 0;

	        for(int pixel = 0; pixel < w / step; pixel++) {

	            // all signals depict 0
	            for(int src = 0; src < numsources; src++) {
	                for(int j = 0; j < channels; j++) {
	                	// The minimum starts at the top and the maximum at the bottom, so the
	                	// first sample always replaces both.
	                	minimum[src][j] = channelh / 2;
	                	maximum[src][j] = -channelh / 2;
	                }
	            }
	            if(ms.hasActivity()) {
		            for(int j = channels; j < channels + 2; j++) {
		                minimum[0][j] = ActivityHeight;
		                maximum[0][j] = 0;
	                }
	            }

	            // take all points and find the most extreme value
	            for(int j = 0; j < n; j++) {
	                for(int src = 0; src < numsources; src++) {
	                     int[] samples = s.getSamples(src);

	            		 for(int ch = 0; ch < channels; ch++) {
	                         // Scales the raw value to pixels, 2 * zoom to the channel height.
	                         int y = samples[ch] * channelh / (2 * srcctrl[src].getZoom());

	                         // new lowest point, clamped to the bottom of the channel
	                         if(y < minimum[src][ch]) {
	                             if(y > -channelh / 2) {
	                            	 minimum[src][ch] = y;
	                             } else {
	                            	 minimum[src][ch] = -channelh / 2;
	                             }
	                         }

	                         // new highest point, clamped to the top of the channel
	                         if(y > maximum[src][ch]) {
	                             if(y < channelh / 2)
	                            	 maximum[src][ch] = y;
	                             else
	                            	 maximum[src][ch] = channelh / 2;
	                         }
	                     }
	                 }
	                 if(ms.hasActivity())
	                 {
	                     for(int ch = channels; ch < channels + 2; ch++)
	                     {
	                         int y;
	                         if(ch == channels)
	                             y = ActivityHeight * ms.getActivityCountHere() / channels;
	                         else
	                             y = ActivityHeight * ms.getActivityLumpedHere() / ActivityZoom;
	                         if(y < minimum[0][ch])
	                         {
	                             if(y > -channelh / 2)
	                            	 minimum[0][ch] = y;
	                             else
	                            	 minimum[0][ch] = -channelh / 2;
	                         }
	                         if(y > maximum[0][ch])
	                         {
	                             if(y < channelh / 2)
	                            	 maximum[0][ch] = y;
	                             else
	                            	 maximum[0][ch] = channelh / 2;
	                         }
	                     }

	                     // activity status: get the state and see if it's changed from previous point
                         int val = ms.getActivityStatusHere();
                		if(val != prevval || (pixel == w / step - 1 && j == n - 1)) {
	                            // draw the finished series, or at the right edge the open one,
	                            // unless its status was undefined
	                            if(prevval != 0) {
	                                // Sample indices are converted to pixels using step / n. At
	                                // zoom 1 that is 2 pixels per sample.
	                                int runstartx = SideBorder + startrun * step / n;
	                                int runendx = SideBorder + (actsamps - 1) * step / n;

	                                // activity status, 3 lines thick
	                                g.setColor(functionColor[prevval]);
	                                g.drawLine(runstartx, statustop + StatusHeight / 2 - 1, 
	                                		runendx, statustop + StatusHeight / 2 - 1);
	                                g.drawLine(runstartx, statustop + StatusHeight / 2, 
	                                		runendx, statustop + StatusHeight / 2);
	                                g.drawLine(runstartx, statustop + StatusHeight / 2 + 1, 
	                                		runendx, statustop + StatusHeight / 2 + 1);
	                            }

	                            // start a new series
	                            startrun = actsamps;
                                prevval = val;
                            }

	                     // this activity is a new sample
	                     actsamps++;
	                 }

	                 // if data latch is available, display it as text in 0th order mag
	                 if(datavalue != null && ms.isDataValidHere()) {
	                	 datavalue[datacount] = ms.getDataHere();
	                	 datax[datacount] = minparasx[0][0][pixel] - g.getFont().getSize();
	                	 datay[datacount] = databottom;
	                     datacount++;
	                 }

	                 // The source advances once per sample, so exactly w / step * n samples are
	                 // read for each paint.
	                 ms.advance();
	             }

	            // channels are stacked from the top, channel 6 uppermost
	            for(int src = 0; src < numsources; src++)
	            {
		            for(int j = 0; j < channels; j++) {
		                // Channel 0 is drawn lowest, at row 6 - j, so this layout assumes seven
		                // channels.
		                minparasy[src][j][pixel] = SideBorder + channelh * (6 - j) + channelh / 2 - minimum[src][j];
		                maxparasy[src][j][pixel] = SideBorder + channelh * (6 - j) + channelh / 2 - maximum[src][j];
	                }
	            }
	            if(ms.hasActivity())
	            {
		        	for(int j = channels; j < channels + 2; j++)
		            {
		                minparasy[0][j][pixel] = statusbottom + ActivityHeight - minimum[0][j];
		                maxparasy[0][j][pixel] = statusbottom + ActivityHeight - maximum[0][j];
		            }
	            }
	        }
	        ms.setPosition(parent.getPosition());

	        // draw center line
	        if(parent.centerEnabled()) {
	            g.setColor(colors.getCenterColor());
	            g.drawLine(SideBorder + w / 2, 0, SideBorder + w / 2, h - 1);
	        }

	        // draw zero lines
	        if(parent.zeroEnabled()) {
	            g.setColor(colors.getZeroColor());
	            for(int j = 0; j < channels; j++) {
	            	g.drawLine(SideBorder, SideBorder + channelh * (6 - j) + channelh / 2, 
	            			SideBorder + w, SideBorder + channelh * (6 - j) + channelh / 2);
	            }

	            g.drawLine(SideBorder, statusbottom + ActivityHeight, 
	            		SideBorder + w, statusbottom + ActivityHeight);
	        }

	        // draw clip lines
	        if(parent.clipEnabled() && ms instanceof TapeDecoder) {
	            g.setColor(colors.getClipColor());
	            for(int j = 0; j < channels; j++) {
	                // Clip lines always use the zoom of sourceControl[1] rather than the zoom of
	                // the source being drawn.
	                int y = ((TapeDecoder)ms).getTapeParameters().getClip(true, j) * channelh / (2 * sourceControl[1].getZoom());
	                if(y < channelh / 2) {
	                	g.drawLine(SideBorder, SideBorder + channelh * (6 - j) + channelh / 2 + y,
	                			SideBorder + w, SideBorder + channelh * (6 - j) + channelh / 2 + y);
	                	g.drawLine(SideBorder, SideBorder + channelh * (6 - j) + channelh / 2 - y,
	                			SideBorder + w, SideBorder + channelh * (6 - j) + channelh / 2 - y);
	                }
	            }
	        }

	        // display all polylines
	        {
	            Color lastColor = null;
	            Color secondLastColor = null;
	            // Sources are drawn from last to first, so source 0 ends up on top.
	            for(int src = numsources - 1; src >= 0; src--)
	            {
		            Color color = srcctrl[src].getColor();
	                if(src == numsources - 1)
	                    lastColor = color;
	                if(src == numsources - 2)
	                    secondLastColor = color;
	                g.setColor(color);
	                for(int j = 0; j < channels; j++)
	                {
	                    if(srcctrl[src].getCheckBox().isSelected())
	                    {
	                    	g.drawPolyline(minparasx[src][j], minparasy[src][j], minparasx[src][j].length);
	                    	g.drawPolyline(maxparasx[src][j], maxparasy[src][j], maxparasx[src][j].length);
	                    }
	                }
	            }
	            // The activity traces take their colors from the last and second-last sources.
	            // secondLastColor stays null when there is only one source.
	            if(ms.hasActivity()) {
	                g.setColor(lastColor);
	                g.drawPolyline(minparasx[0][channels], minparasy[0][channels], minparasx[0][channels].length);
	                g.setColor(secondLastColor);
	                g.drawPolyline(maxparasx[0][channels + 1], maxparasy[0][channels + 1], maxparasx[0][channels].length);
	            }
	        }

	    	if(datacount > 0) {
	    		for(int i = 0; i < datacount; i++) {
	    			g.drawString(Integer.toHexString(datavalue[i]), datax[i], datay[i]);
	    		}
	    	}

			// cursor position on slider bar
	        int cursorx = SideBorder + (int)(w * parent.getPosition() / s.getLength());
	        int rangestartx = SideBorder + (int)(w * startpos / s.getLength());
	        int rangeendx = SideBorder + (int)(w * endpos / s.getLength());
	        int startx = SideBorder + (int)(w * s.getStart() / s.getLength());
	        int endx = SideBorder + (int)(w * s.getEnd() / s.getLength());

	        // draw slider
	        g.setColor(colors.getSliderColor());
	        g.drawLine(SideBorder, slidertop + SliderHeight / 2 - 1,
	        		w + SideBorder, slidertop + SliderHeight / 2 - 1);
	        g.drawLine(SideBorder, slidertop + SliderHeight / 2 + 1,
	        		w + SideBorder, slidertop + SliderHeight / 2 + 1);
	        
	        // start...end
	        g.setColor(colors.getCenterColor());
	        g.drawLine(startx, slidertop + SliderHeight / 2, endx, slidertop + SliderHeight / 2);

	        // visible range on slider
	        g.setColor(sliderColor);
	        g.drawLine(rangestartx, slidertop + SliderHeight / 2, rangeendx, slidertop + SliderHeight / 2);

	        // draw cursor on slider
	        g.drawLine(cursorx, slidertop + 2, cursorx, slidertop + SliderHeight - 2);
		} catch(Exception e) { lasterr = e.toString(); }
	}
}
