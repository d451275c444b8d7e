/*
 * A Swing main window that opens a tape data file through a TapeDecoder, draws it in a ViewScreen,
 * and lets the user pan, zoom, jump between records or errors, and start long jobs on the data.
 * Almost every control ends in needUpdate. That method reads the view size, pushes the current
 * position into the decoder, refreshes the labels and enabled states from it, and repaints. The
 * position is stored only in the position spinner's model, and setPosition is the single entry
 * point that clamps it and triggers the redraw. Calibrate, mark, evaluate and write each run on a
 * new thread against a clone of the decoder, reporting to a ProgressView. Write-info runs directly
 * on the thread that handled the click.
 */
package com.daldetro.a7trk.a7tview;

import com.daldetro.a7trk.decode.MultiSource;
import com.daldetro.a7trk.decode.Record;
import com.daldetro.a7trk.decode.Source;
import com.daldetro.a7trk.decode.TapeDecoder;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.HierarchyBoundsAdapter;
import java.awt.event.HierarchyBoundsListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * Holds the single open data source and the view state that every handler reads or changes: zoom,
 * position bounds, cached drawing size, progress window and colours.
 */
public class A7tView extends JFrame
{

	/**
	 * Builds the window with no data, so multiSource stays null and needUpdate skips everything
	 * that depends on a source until a file is opened.
	 */
	public A7tView()
	{
		super("A7tView");
		initialize();
	}

	/**
	 * initialize later replaces the title passed to super, and openData sets it again once the
	 * file opens.
	 */
	public A7tView(String file)
	{
		super("A7tView " + file);
		initialize();
		// Must follow initialize, because openData reaches infoLabel, positionSpinner and
		// viewScreen through setPosition and needUpdate.
		openData(file);
	}

	/** Initialize components */
	private void initialize()
	{
		// Closing this window ends the whole program.
		setDefaultCloseOperation(EXIT_ON_CLOSE);

		fileButton = new JButton();
		openFileDialog = new JFileChooser();
		zoomInButton = new JButton();
		zoomOutButton = new JButton();
		configButton = new JButton();
		rawCheckbox = new JCheckBox();
		lumpCheckbox = new JCheckBox();
		zoomBackButton = new JButton();
		dirCheckbox = new JCheckBox();
		positionSpinner = new JSpinner();
		centerCheckbox = new JCheckBox();
		zeroCheckbox = new JCheckBox();
		label1 = new JLabel();
		label2 = new JLabel();
		label3 = new JLabel();
		label4 = new JLabel();
		label5 = new JLabel();
		label6 = new JLabel();
		label7 = new JLabel();
		clipCheckbox = new JCheckBox();
		colorButton = new JButton();
		zoomLabel = new JLabel();
		infoLabel = new JLabel();
		evaluateButton = new JButton();
		nextErrButton = new JButton();
		calibrateButton = new JButton();
		recordEndButton = new JButton();
		writeButton = new JButton();
		recordSpinner = new JSpinner();
		recordBeginningButton = new JButton();
		baseCheckbox = new JCheckBox();
		markButton = new JButton();
		crowdCheckbox = new JCheckBox();
		viewRangeLabel = new JLabel();
		setStartButton = new JButton();
		setEndButton = new JButton();
		writeInfoButton = new JButton();

		// The order of this array matters: index 0 backs the raw zoom accessors, indexes 1 to 3
		// share the lump zoom, and needUpdate recolours by index. Each checkbox's text must equal
		// a source name for needUpdate to enable it.
		sourceControl = new SourceControl[5];
		sourceControl[0]= new SourceControl(rawCheckbox,colors.getRawColor(),  2048);
		sourceControl[1]= new SourceControl(lumpCheckbox,colors.getLumpColor(), 9000);
		sourceControl[2]= new SourceControl(baseCheckbox,colors.getBaseColor(),9000);
		sourceControl[3]= new SourceControl(dirCheckbox,colors.getDirectionColor(),9000);
		sourceControl[4]= new SourceControl(crowdCheckbox,colors.getCrowdColor(),9000);

		Box leftSidebar = new Box(BoxLayout.X_AXIS);
		Box bottomSidebar = new Box(BoxLayout.X_AXIS);

		fileButton.setText("File");
		fileButton.addActionListener(fileButtonClick);

		zoomInButton.setText("+");
		zoomInButton.addActionListener(zoomInButtonClick);

		zoomOutButton.setText("-");
		zoomOutButton.addActionListener(zoomOutButtonClick);

		configButton.setText("Conf");
		configButton.addActionListener(configButtonClick);

		rawCheckbox.setSelected(true);
		rawCheckbox.setText("Raw");
		// Each display checkbox only triggers a redraw; the drawing code reads the checkbox states
		// itself through the accessors or the shared SourceControl objects.
		rawCheckbox.addActionListener(somethingChanged);

		lumpCheckbox.setSelected(true);
		lumpCheckbox.setText("Lump");
		lumpCheckbox.addActionListener(somethingChanged);

		zoomBackButton.setText("1");
		zoomBackButton.addActionListener(zoomBackButtonClick);

		dirCheckbox.setSelected(true);
		dirCheckbox.setText("Dir");
		dirCheckbox.addActionListener(somethingChanged);

		positionSpinner.setSize(new Dimension(88, 20));
		// Every value change, typed or set from code, goes back through setPosition so it is
		// clamped and redrawn.
		positionSpinner.addChangeListener(positionSpinnerValueChanged);

		centerCheckbox.setSelected(true);
		centerCheckbox.setText("Center");
		centerCheckbox.addActionListener(somethingChanged);

		zeroCheckbox.setSelected(true);
		zeroCheckbox.setText("Zero");
		zeroCheckbox.addActionListener(somethingChanged);

		// These fixed label positions hold only until data is loaded; needUpdate then places the
		// seven labels on the channel rows.
		label1.setLocation(new Point(8, 56));
		label1.setName("label1");
		label1.setSize(new Dimension(16, 16));
		label1.setText("P");

		label2.setLocation(new Point(8, 104));
		label2.setName("label2");
		label2.setSize(new Dimension(16, 16));
		label2.setText("5");

		label3.setLocation(new Point(8, 152));
		label3.setName("label3");
		label3.setSize(new Dimension(16, 16));
		label3.setText("4");

		label4.setLocation(new Point(8, 200));
		label4.setName("label4");
		label4.setSize(new Dimension(16, 16));
		label4.setText("3");

		label5.setLocation(new Point(8, 256));
		label5.setName("label5");
		label5.setSize(new Dimension(16, 16));
		label5.setText("2");

		label6.setLocation(new Point(8, 304));
		label6.setName("label6");
		label6.setSize(new Dimension(16, 16));
		label6.setText("1");

		label7.setLocation(new Point(8, 352));
		label7.setName("label7");
		label7.setSize(new Dimension(16, 16));
		label7.setText("0");

		clipCheckbox.setSelected(true);
		clipCheckbox.setText("Clip");
		clipCheckbox.addActionListener(somethingChanged);

		colorButton.setText("Color");
		colorButton.addActionListener(colorButtonClick);

		zoomLabel.setText("zoom");

		evaluateButton.setText("Evaluate");
		evaluateButton.addActionListener(evaluateButtonClick);

		// This button and the record controls start disabled; needUpdate enables them once the
		// decoder reports errors or records.
		nextErrButton.setEnabled(false);
		nextErrButton.setText("Next Err");
		nextErrButton.addActionListener(nextErrButtonClick);

		calibrateButton.setText("Cal");
		calibrateButton.addActionListener(calibrateButtonClick);

		recordEndButton.setEnabled(false);
		recordEndButton.setText("End");
		recordEndButton.addActionListener( recordEndButtonClick );

		writeButton.setText("Write");
		writeButton.addActionListener(writeButtonClick);

		recordSpinner.setEnabled(false);
		// The record spinner counts records starting from 1.
		recordSpinner.getModel().setValue(new Integer(1));
		recordSpinner.addChangeListener(recordSpinnerValueChanged);

		recordBeginningButton.setEnabled(false);
		recordBeginningButton.setText("Begin");
		recordBeginningButton.addActionListener(recordBeginningButtonClick);

		baseCheckbox.setSelected(true);
		baseCheckbox.setText("Base");
		baseCheckbox.addActionListener(somethingChanged);

		markButton.setText("Mark");
		markButton.addActionListener(markButtonClick);

		crowdCheckbox.setSelected(true);
		crowdCheckbox.setText("Cr");
		crowdCheckbox.addActionListener(somethingChanged);

		setStartButton.setText("S");
		setStartButton.addActionListener(setStartButtonClick);

		setEndButton.setText("E");
		setEndButton.addActionListener(setEndButtonClick);

		writeInfoButton.setText("WX");
		writeInfoButton.addActionListener(writeInfoButtonClick);

		// This horizontal box is added first to the vertical content pane, so it forms the top row
		// of controls above the view.
		leftSidebar.add(fileButton);
		leftSidebar.add(rawCheckbox);
		leftSidebar.add(lumpCheckbox);
		leftSidebar.add(baseCheckbox);
		leftSidebar.add(dirCheckbox);
		leftSidebar.add(crowdCheckbox);
		leftSidebar.add(centerCheckbox);
		leftSidebar.add(zeroCheckbox);
		leftSidebar.add(clipCheckbox);
		leftSidebar.add(Box.createGlue());
		leftSidebar.add(calibrateButton);
		leftSidebar.add(markButton);
		leftSidebar.add(evaluateButton);
		leftSidebar.add(writeButton);
		leftSidebar.add(writeInfoButton);
		leftSidebar.add(Box.createGlue());
		leftSidebar.add(configButton);
		leftSidebar.add(colorButton);
		leftSidebar.add(Box.createGlue());
		leftSidebar.add(zoomLabel);
		leftSidebar.add(Box.createHorizontalStrut(6));
		leftSidebar.add(zoomInButton);
		leftSidebar.add(zoomOutButton);
		leftSidebar.add(zoomBackButton);

		bottomSidebar.add(Box.createGlue());
		bottomSidebar.add(setStartButton);
		bottomSidebar.add(setEndButton);

		bottomSidebar.add(Box.createHorizontalStrut(6));
		bottomSidebar.add(positionSpinner);
		bottomSidebar.add(Box.createGlue());
		bottomSidebar.add(viewRangeLabel);
		bottomSidebar.add(Box.createGlue());
		bottomSidebar.add(Box.createGlue());
		bottomSidebar.add(recordSpinner);
		bottomSidebar.add(recordBeginningButton);
		bottomSidebar.add(recordEndButton);
		bottomSidebar.add(nextErrButton);
		bottomSidebar.add(Box.createGlue());
		bottomSidebar.add(infoLabel);
		bottomSidebar.add(Box.createGlue());

		// The view receives the same sourceControl array and colors instance that needUpdate
		// refreshes, so each recolour or zoom change here is visible to it.
		viewScreen = new ViewScreen(this,sourceControl,colors);

		// Resizing reruns needUpdate, which recomputes screenWidth, screenHeight and the channel
		// row height.
		viewScreen.addHierarchyBoundsListener(viewScreenResize);
		viewScreen.addMouseListener(viewScreenMouseDown);

		leftSidebar.validate();
		// Capping each row's maximum height at its preferred height makes BoxLayout give all spare
		// vertical space to the view.
		leftSidebar.setMaximumSize(new Dimension(10000, leftSidebar.getPreferredSize().height));
		bottomSidebar.validate();
		bottomSidebar.setMaximumSize(new Dimension(10000, bottomSidebar.getPreferredSize().height));

		getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
		add(leftSidebar);
		add(viewScreen);
		add(bottomSidebar);

		// Minimum width fits the wider of the two control rows; the starting height is 600.
		Dimension decent = new Dimension(Math.max(leftSidebar.getPreferredSize().width, bottomSidebar.getPreferredSize().width), 600);
		setMinimumSize(decent);
		setPreferredSize(decent);
		setName("A7tView");
		setTitle("A7tView");
		// pack lays the window out before it is shown, so the constructor returns with the window
		// already on screen.
		pack();
		setVisible(true);
	}

	public MultiSource getMultiSource()
	{
		return multiSource;
	}

	public int getRawZoom()
	{
		return sourceControl[0].getZoom();
	}

	public void setRawZoom(int z)
	{
		sourceControl[0].setZoom(z);
	}

	public int getLumpZoom()
	{
		return sourceControl[1].getZoom();
	}

	/**
	 * Lump, base and direction always share one zoom; the crowd control (index 4) keeps its own.
	 */
	public void setLumpZoom(int z)
	{
		sourceControl[1].setZoom(z);
		sourceControl[2].setZoom(z);
		sourceControl[3].setZoom(z);
	}

	/**
	 * Returns null while no file is open.
	 */
	public Source getSource()
	{
		if (multiSource == null) return null;
		return multiSource.getSource();
	}

	public int getZoom()
	{
		return zoom;
	}

	/** Given width in pixels, return the number of samples that fit. */
	public long getZoomWidth(int ww)
	{
		// Two pixels per sample at zoom 1. For example, zoom 4 over 800 pixels gives 4*800/2 =
		// 1600 samples. A negative width gives a negative count, which the mouse handler uses for
		// clicks left of centre.
		return zoom * ww / 2;
	}

	public long getZoomWidth()
	{
		// Uses the width cached by the last needUpdate, which is 0 before the first update.
		return getZoomWidth(screenWidth);
	}

	public boolean centerEnabled()
	{
		return centerCheckbox.isSelected();
	}

	public boolean zeroEnabled()
	{
		return zeroCheckbox.isSelected();
	}

	public boolean clipEnabled()
	{
		return clipCheckbox.isSelected();
	}

	/**
	 * Clamps into [minPosition, maxPosition]; with maxPosition 1000 a request for 1500 becomes
	 * 1000. If the spinner value changes, its listener calls back here with the equal value, and
	 * that second pass reaches needUpdate. If nothing changes, no event fires, so the update is
	 * done directly.
	 */
	protected void setPosition(long v)
	{
		if (v > maxPosition) v = maxPosition;
		if (v < minPosition) v = minPosition;
		// Spinner uses Long for long
		if (((Number)positionSpinner.getModel().getValue()).longValue() != v)
		{
			positionSpinner.setValue(new Long(v));
			// Assume change event gets fired so don't update now.
		}
		else
		{
			needUpdate();
		}
	}

	/**
	 * The spinner may hold an Integer or a Long, so the value is read through Number.
	 */
	public long getPosition()
	{
		return ((Number)positionSpinner.getModel().getValue()).longValue();
	}

	public void needUpdate()
	{
		// Colours are re-read on every update, so choices made in the colour dialog show up at the
		// next redraw.
		sourceControl[0].setColor(colors.getRawColor());
		sourceControl[1].setColor(colors.getLumpColor());
		sourceControl[2].setColor(colors.getBaseColor());
		sourceControl[3].setColor(colors.getDirectionColor());
		sourceControl[4].setColor(colors.getCrowdColor());

		zoomLabel.setText(Integer.toString(zoom));

		// Drawing area excludes the horizontal margin on each side
		screenWidth = viewScreen.getWidth() - 2*viewScreen.SideBorder;
		screenHeight = viewScreen.getHeight();

		int numChannels = 0;
		int channelHeight = 0;
		if (multiSource != null)
		{
			viewRangeLabel.setText(multiSource.getStart() + " - " + multiSource.getEnd());

			// The decoder is moved to the view position first so that the record and error queries
			// below answer for that position.
			multiSource.setPosition(getPosition());
			
			numChannels = multiSource.getSource().getNumChannels();
			// Height per channel row: the view height minus both margins and the status and slider
			// strips, shared among the channels. For example, a height of 600 with 7 channels gives
			// (600-52)/7 = 78.
			channelHeight = (screenHeight
					- 2*viewScreen.SideBorder
					- (viewScreen.StatusHeight + viewScreen.SliderHeight))
				/numChannels;


			// Next Err is only useful while the decoder has counted at least one error.
			nextErrButton.setEnabled(multiSource.getErrorTotal()>0);

			String infoText = "";
			if (multiSource.recordOriented())
			{
				Record record = multiSource.getRecord(getPosition());
				if (record != null)
				{
					// ignoreRecnum makes the record spinner's listener skip this one event;
					// otherwise it would move the view to the start of the record.
					if (((Number)recordSpinner.getModel().getValue()).intValue() != record.getNumber())
					{
						ignoreRecnum = true;
						recordSpinner.setValue(new Integer(record.getNumber()));
					}
					recordSpinner.setEnabled(true);
					recordBeginningButton.setEnabled(true);
					recordEndButton.setEnabled(true);
					// The shown position is relative to the record start; the cast holds because
					// openData only ever creates a TapeDecoder.
					infoText =
						"pos " + (getPosition()-record.getStart())
						+ " cnt " + record.getCount()
						+ " sp " + ((TapeDecoder)(multiSource)).getSpacing()
						+ ", " + record.getErrors() + " err"
						+ ", " + multiSource.getErrorTotal() + " Err "
						+ multiSource.getNumRecords() + " Rec";
				}
				else
				{
					// Between records the record controls stay usable as long as any record
					// exists.
					int numRec= multiSource.getNumRecords();
					if (numRec > 0)
					{
						recordSpinner.setEnabled(true);
						recordBeginningButton.setEnabled(true);
						recordEndButton.setEnabled(true);
						infoText = multiSource.getErrorTotal()
							+ " Total errors "
							+ " " + numRec + " Records";
					}
					else
					{
						recordSpinner.setEnabled(false);
						recordBeginningButton.setEnabled(false);
						recordEndButton.setEnabled(false);
					}
				}
			}
			else
			{
				recordSpinner.setEnabled(false);
				infoText = multiSource.getErrorTotal() + " Total errors";
			}
			infoLabel.setText(infoText);

			// Centres each channel label on its row. With channelHeight = 78 the rows start at
			// 26+39 = 65, then 143, 221 and so on. This overrides the fixed locations set in
			// initialize.
			int h = 26 + channelHeight/2;
			label1.setLocation(new Point(8, h + channelHeight*0));
			label2.setLocation(new Point(8, h + channelHeight*1));
			label3.setLocation(new Point(8, h + channelHeight*2));
			label4.setLocation(new Point(8, h + channelHeight*3));
			label5.setLocation(new Point(8, h + channelHeight*4));
			label6.setLocation(new Point(8, h + channelHeight*5));
			label7.setLocation(new Point(8, h + channelHeight*6));

			// Counts the layers by following getSource links down from the top source. For
			// example, a top source with two layers under it gives numSources = 3.
			int numSources = 1;
			Source srce = multiSource.getSource().getSource();
			while (srce != null)
			{
				srce = srce.getSource();
				numSources++;
			}
			// All source checkboxes are disabled first, then only those whose text matches a layer
			// name in the chain are re-enabled. Their selected state is left alone.
			for (SourceControl sc : sourceControl)
			{
				sc.getCheckBox().setEnabled(false);
			}
			srce = multiSource.getSource();
			for (int i=0; i<numSources; i++)
			{
				for (SourceControl sc : sourceControl)
				{
					if (sc.getCheckBox().getText().equals(srce.getName()))
					{
						sc.getCheckBox().setEnabled(true);
						break;
					}
				}
				srce = srce.getSource();
			}
		}
		// Repaints even with no data, so closing or failing to open a file clears the drawing.
		repaint();
	}

	/**
	 * Any open source is closed first. A successful open sets the position range to 0..length. On
	 * failure the error text is shown and the range collapses to 0..0. In both cases zoom resets
	 * to 1 and setPosition(0) refreshes the view.
	 */
	private void openData(String file)
	{
		closeData();
		if (file != null)
		{
			try
			{
				multiSource = new TapeDecoder(file);
				setTitle("A7tView - " + file);
				minPosition = 0L;
				maxPosition = multiSource.getLength();
			}
			catch (Exception x)
			{
				infoLabel.setText(x.toString());
				multiSource = null;
				minPosition = 0L;
				maxPosition = 0L;
				// Setting the spinner fires its listener, which redraws with no source loaded.
				positionSpinner.setValue(new Integer(0));
				x.printStackTrace();
			}
		}
		else
		{
			setTitle("A7tView");
		}
		zoom = 1;
		setPosition(0L);
	}

	/**
	 * Nulling the field makes every handler treat the window as having no data.
	 */
	private void closeData()
	{
		if (multiSource != null)
		{
			multiSource.close();
			multiSource = null;
		}
	}

	private Action fileButtonClick = new AbstractAction("fileButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// The current data is closed before the dialog opens, so cancelling leaves no file
			// open.
			closeData();
			if (openFileDialog.showOpenDialog(A7tView.this) == JFileChooser.APPROVE_OPTION
					&& openFileDialog.getSelectedFile() != null)
			{
				openData(openFileDialog.getSelectedFile().getPath());
			}
		}
	};

	private Action zoomInButtonClick = new AbstractAction("zoomInButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// Zoom halves and never goes below 1; the values stay powers of two.
			if (zoom > 1) zoom /= 2;
			needUpdate();
		}
	};

	private Action zoomOutButtonClick = new AbstractAction("zoomOutButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				// Doubles only while the wider window still fits in the data. For example,
				// screenWidth 800 at zoom 4 shows 1600 samples; zoom becomes 8 only if the length
				// is at least 3200. Without data zoom is unchanged.
				if (2*getZoomWidth() <= multiSource.getLength())
				{
					zoom *= 2;
				}
			}
			needUpdate();
		}
	};

	private MouseListener viewScreenMouseDown = new MouseAdapter()
	{
		public void mouseClicked(MouseEvent m)
		{
			// Coordinates are relative to the view component.
			int x = m.getPoint().x;
			int y = m.getPoint().y;

			// Clicks in the plot area or in the status strip re-centre on the clicked point. A
			// click 200 pixels right of centre at zoom 2 moves forward 200 samples. Clicks in the
			// bottom slider strip map x across the whole length instead: with length 10000 and
			// screenWidth 800, a click 200 pixels past the border goes to 2500.
			if (y < screenHeight
					- (viewScreen.StatusHeight + viewScreen.SliderHeight))
			{
				setPosition(getPosition() + getZoomWidth(x - viewScreen.SideBorder - (screenWidth/2)));
			}
			else if (y < screenHeight - viewScreen.SliderHeight)
			{
				setPosition(getPosition() + getZoomWidth(x - viewScreen.SideBorder - (screenWidth/2)));
			}
			else if (multiSource != null)
			{
				// Bottom strip: position proportionally across the whole data.
				setPosition((multiSource.getLength()*(x-viewScreen.SideBorder))/screenWidth);
			}
		}
	};

	/**
	 * Fires when an ancestor is resized, such as the frame, keeping the cached sizes current.
	 */
	private HierarchyBoundsListener viewScreenResize = new HierarchyBoundsAdapter()
	{
		public void ancestorResized(HierarchyEvent e)
		{
			needUpdate();
		}
	};

	private Action configButtonClick = new AbstractAction("configButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// Configuration is offered only while a file is open, and the view is refreshed
			// afterwards.
			if (multiSource != null)
			{
				new ConfigDialog(A7tView.this).setVisible(true);
				needUpdate();
			}
		}
	};

	private Action zoomBackButtonClick = new AbstractAction("zoomBackButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// Returns to zoom 1 without checking the data length.
			zoom = 1;
			needUpdate();
		}
	};

	private Action somethingChanged = new AbstractAction("somethingChanged")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			needUpdate();
		}
	};

	private ChangeListener positionSpinnerValueChanged = new ChangeListener()
	{
		public void stateChanged(ChangeEvent arg0)
		{
			// Can't indiscriminately update this spinner because it generates
			// update which causes the model value to change, ad infinitum.
			setPosition(((Number)positionSpinner.getModel().getValue()).longValue());
		}
	};

	private Action colorButtonClick = new AbstractAction("colorButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			// No redraw here; needUpdate picks up the new colours the next time it runs.
			new ColorDialog(A7tView.this, colors).setVisible(true);
		}
	};

	private Action evaluateButtonClick = new AbstractAction("evaluateButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				// Only one progress window is kept; the previous one is closed before the field is
				// replaced. The worker thread reads the field when it starts its job.
				if (progress != null) progress.closeAll();
				progress = new ProgressView("Evaluating...");
				progress.setVisible(true);
				// The job runs on its own thread so the event thread stays free to repaint and
				// handle input.
				new Thread(new Runner(Runner.Evaluate)).start();
			}
		}
	};

	private Action recordBeginningButtonClick = new AbstractAction("recordBeginningButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null && multiSource.recordOriented())
			{
				long pos = getPosition();
				Record record = multiSource.getRecord(pos);
				// Between records this falls back to the previous record, and then the next one,
				// so the button still lands on some record start.
				if (record == null) record = multiSource.getPreviousRecord(pos);
				if (record == null) record = multiSource.getNextRecord(pos);
				if (record != null)
				{
					long start = record.getStart();
					// Skips the call when already at the start, which avoids a redundant redraw.
					if (start != pos)
					{
						setPosition(start);
					}
				}
			}
		}
	};

	private Action nextErrButtonClick = new AbstractAction("nextErrButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null && multiSource.recordOriented())
			{
				// Syncs the decoder's position with the view before asking it for the next error.
				multiSource.setPosition(getPosition());
				setPosition(multiSource.getNextError());
			}
		}
	};

	private Action calibrateButtonClick = new AbstractAction("calibrateButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				if (progress != null) progress.closeAll();
				progress = new ProgressView("Calibrating...");
				progress.setVisible(true);
				new Thread(new Runner(Runner.Calibrate)).start();
			}
		}
	};

	private Action recordEndButtonClick = new AbstractAction("recordEndButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null && multiSource.recordOriented())
			{
				long pos = getPosition();
				Record record = multiSource.getRecord(pos);
				// Unlike Begin, there is no fallback here: the button does nothing unless the
				// position lies inside a record.
				if (record != null)
				{
					long end = record.getEnd();
					if (end != pos)
					{
						setPosition(end);
					}
				}
			}
		}
	};

	private Action writeButtonClick = new AbstractAction("writeButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				if (progress != null) progress.closeAll();
				progress = new ProgressView("Writing...");
				progress.setVisible(true);
				new Thread(new Runner(Runner.Write)).start();
			}
		}
	};

	private ChangeListener recordSpinnerValueChanged = new ChangeListener()
	{
		public void stateChanged(ChangeEvent arg0)
		{
			// Consumes exactly one event flagged by needUpdate, so updating the spinner from code
			// does not move the view.
			if (ignoreRecnum)
			{
				ignoreRecnum = false;
			}
			else
			{
				int recnum = ((Number)recordSpinner.getModel().getValue()).intValue();
				if (multiSource != null)
				{
					Record rec = multiSource.getRecord(recnum);
					// An unknown record number leaves the position unchanged.
					if (rec != null) setPosition(rec.getStart());
				}
			}
		}
	};

	private Action markButtonClick = new AbstractAction("markButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				if (progress != null) progress.closeAll();
				progress = new ProgressView("Marking...");
				progress.setVisible(true);
				new Thread(new Runner(Runner.Mark)).start();
			}
		}
	};

	private Action setStartButtonClick = new AbstractAction("setStartButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				// The new start appears in viewRangeLabel on the following needUpdate.
				multiSource.setStart(getPosition());
			}
			needUpdate();
		}
	};

	private Action setEndButtonClick = new AbstractAction("setEndButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				// The new end appears in viewRangeLabel on the following needUpdate.
				multiSource.setEnd(getPosition());
			}
			needUpdate();
		}
	};

	private Action writeInfoButtonClick = new AbstractAction("writeInfoButtonClick")
	{
		public void actionPerformed(ActionEvent arg0)
		{
			if (multiSource != null)
			{
				// Runs on the event thread with no progress window, unlike the other jobs.
				new Runner(Runner.WriteInfo).run();
			}
		}
	};

	/**
	 * Each job works on a clone of the decoder and, except write-info, is given the progress
	 * window and the original decoder.
	 */
	private class Runner implements Runnable
	{
		public final static int Calibrate = 0;
		public final static int Mark = 1;
		public final static int Evaluate = 2;
		public final static int Write = 3;
		public final static int WriteInfo = 4;
		/**
		 * One of the five constants above; any other value makes run do nothing.
		 */
		private int whatToDo;
		public Runner(int w)
		{
			whatToDo = w;
		}
		public void run()
		{
			try
			{
				switch (whatToDo)
				{
					case Calibrate:
						multiSource.clone().calibrate(progress, multiSource);
						break;
					case Mark:
						multiSource.clone().mark(progress, multiSource);
						break;
					case Evaluate:
						multiSource.clone().evaluate(progress, multiSource);
						break;
					case Write:
						multiSource.clone().write(progress, multiSource);
						break;
					case WriteInfo:
						multiSource.clone().writeInfo();
						break;
				}
			}
			catch (Exception x)
			{
			}
		}
	}

	private SourceControl[] sourceControl;
	/**
	 * Drawing width in pixels without the two side borders, cached by needUpdate for zoom and
	 * click arithmetic.
	 */
	private int screenWidth;
	private int screenHeight;
	/**
	 * Null whenever no file is open; every handler checks this before touching data.
	 */
	private MultiSource multiSource = null;
	/**
	 * Samples per two pixels; starts at 1 and changes only by halving or doubling.
	 */
	private int zoom = 1;
	/**
	 * Bounds applied by setPosition; openData sets them to 0 and the data length.
	 */
	private long maxPosition, minPosition; // TODO Better to use spinner.getModel().getMaximum()? 
	/**
	 * The most recent progress window, shared with the worker threads.
	 */
	private ProgressView progress = null;
	/**
	 * Set by needUpdate just before it changes the record spinner, and cleared by that spinner's
	 * listener.
	 */
	private boolean ignoreRecnum = false;
	/**
	 * One colour set shared by this frame, the view and the colour dialog.
	 */
	private Colors colors = new Colors();
	private JButton fileButton;
	private JFileChooser openFileDialog;
	private JButton zoomInButton;
	private JButton zoomOutButton;
	private ViewScreen viewScreen;
	private JButton configButton;
	private JCheckBox rawCheckbox;
	private JCheckBox lumpCheckbox;
	private JButton zoomBackButton;
	private JCheckBox dirCheckbox;
	private JSpinner positionSpinner;
	private JCheckBox centerCheckbox;
	private JCheckBox zeroCheckbox;
	private JLabel label1;
	private JLabel label2;
	private JLabel label3;
	private JLabel label4;
	private JLabel label5;
	private JLabel label6;
	private JLabel label7;
	private JCheckBox clipCheckbox;
	private JButton colorButton;
	private JLabel zoomLabel;
	private JLabel infoLabel;
	private JButton evaluateButton;
	private JButton nextErrButton;
	private JButton calibrateButton;
	private JButton recordEndButton;
	private JButton writeButton;
	private JSpinner recordSpinner;
	private JButton recordBeginningButton;
	private JCheckBox baseCheckbox;
	private JButton markButton;
	private JCheckBox crowdCheckbox;
	private JLabel viewRangeLabel;
	private JButton setStartButton;
	private JButton setEndButton;
	private JButton writeInfoButton;

	public static void main(String[] args)
	{
		try
		{
			// A first argument is taken as a file to open at startup.
			if (args.length>0)
			{
				new A7tView(args[0]);
			}
			else
			{
				new A7tView();
			}
		}
		catch (Exception e)
		{
				e.printStackTrace();
		}
	}

}
