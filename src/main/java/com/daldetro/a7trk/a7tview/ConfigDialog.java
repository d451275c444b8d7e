/*
 * Shows a modal dialog for editing the parent view's two zoom values and the tape parameter entry
 * that covers the parent's current position. The constructor builds three panels: action buttons
 * on top, scalar fields on the left and a per-channel table on the right. It then fills them from
 * the parent and from the entry found in the data file's parameter list, and keeps that entry in
 * tp. Each button handler writes or changes tp through updateValues or the list, then calls close,
 * which only hides the dialog. Without a data file, only the zoom fields are filled and tp stays
 * null, so only the zoom values can be saved.
 */
package com.daldetro.a7trk.a7tview;

import com.daldetro.a7trk.decode.DataFile;
import com.daldetro.a7trk.decode.MultiSource;
import com.daldetro.a7trk.decode.Source;
import com.daldetro.a7trk.decode.TapeParameters;
import com.daldetro.a7trk.decode.TapeParametersList;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Label;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class ConfigDialog extends JDialog
{
	
	/**
	 * Supplies the MultiSource, the current position and the zoom values, and receives the edited
	 * zoom values.
	 */
	private A7tView parent;
	/**
	 * Stays 0 when the parent has no data file; later code uses it to decide whether tp is loaded
	 * and how many channel rows to read.
	 */
	private int nchannel = 0;
	
	/**
	 * Entry being edited. It is set in the constructor only when there are channels, and the Start
	 * New action replaces it with the entry it creates.
	 */
	private TapeParameters tp = null;
    /**
     * These four arrays are indexed by channel number, have length nchannel, and are created only
     * when a data file exists.
     */
    private Label[] channelLabels = null;
    private JTextField[] skewTextBoxes = null;
    private JTextField[] clipTextBoxes = null;
    private JTextField[] baseTextBoxes = null;
    
	public ConfigDialog(A7tView parent)
	{
		// Modal, so the owner's event loop stays blocked on this dialog until close hides it.
		super(parent, true);
		// Store parent view
		this.parent = parent;
		
		// Shared defaults
		Font f = this.getFont();
		
		// Information for data section.
		rawDataSectionLabel = new JLabel();
		rawDataSectionLabel.setFont(f);
		rawDataSectionLabel.setName("rawDataSectionLabel");
		rawDataSectionLabel.setText("Raw Data");
		
		rawDataScaleLabel = new JLabel();
		rawDataScaleLabel.setName("rawDataScaleLabel");
		rawDataScaleLabel.setText("Scale");
		
		rawDataScaleTextbox = new JTextField();
		rawDataScaleTextbox.setName("rawDataScaleTextbox");
		rawDataScaleTextbox.setColumns(5);
		rawDataScaleTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		// Information for processed section.
		processedSectionLabel = new JLabel();
		processedSectionLabel.setFont(f);
		processedSectionLabel.setName("processedSectionLabel");
		processedSectionLabel.setText("Lump / Baseline");
		
		processedScaleLabel = new JLabel();
		processedScaleLabel.setName("processedScaleLabel");
		processedScaleLabel.setText("Scale");
		
		processedScaleTextbox = new JTextField();
		processedScaleTextbox.setName("processedScaleTextbox");
		processedScaleTextbox.setColumns(5);
		processedScaleTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		// Information for params section.
		parametersSectionLabel = new JLabel();
		parametersSectionLabel.setFont(f);
		parametersSectionLabel.setName("parametersSectionLabel");
		parametersSectionLabel.setText("Parameters");
		
		gainLabel = new JLabel();
		gainLabel.setName("gainLabel");
		gainLabel.setText("Gain");
		
		gainTextbox = new JTextField();
		gainTextbox.setName("gainTextbox");
		gainTextbox.setColumns(5);
		gainTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		widthLabel = new JLabel();
		widthLabel.setName("widthLabel");
		widthLabel.setText("Width");
		
		widthTextbox = new JTextField();
		widthTextbox.setName("widthTextbox");
		widthTextbox.setColumns(5);
		widthTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		crowdLabel = new JLabel();
		crowdLabel.setName("crowdLabel");
		crowdLabel.setText("Crowd");
		
		crowdTextbox = new JTextField();
		crowdTextbox.setName("crowdTextbox");
		crowdTextbox.setColumns(5);
		crowdTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		gatherLabel = new JLabel();
		gatherLabel.setName("gatherLabel");
		gatherLabel.setText("Gather");
		
		gatherTextbox = new JTextField();
		gatherTextbox.setName("gatherTextbox");
		gatherTextbox.setColumns(5);
		gatherTextbox.setHorizontalAlignment(JTextField.RIGHT);
		

		lowSpaceLabel = new JLabel();
		lowSpaceLabel.setName("lowSpaceLabel");
		lowSpaceLabel.setText("Low Sp");
		
		lowSpaceTextbox = new JTextField();
		lowSpaceTextbox.setName("lowSpaceTextbox");
		lowSpaceTextbox.setColumns(5);
		lowSpaceTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		highSpaceLabel = new JLabel();
		highSpaceLabel.setName("highSpaceLabel");
		highSpaceLabel.setText("High Sp");
		
		highSpaceTextbox = new JTextField();
		highSpaceTextbox.setName("highSpaceTextbox");
		highSpaceTextbox.setColumns(5);
		highSpaceTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		maxSpaceLabel = new JLabel();
		maxSpaceLabel.setName("maxSpaceLabel");
		maxSpaceLabel.setText("MaxSpace");
		
		maxSpaceTextbox = new JTextField();
		maxSpaceTextbox.setName("maxSpaceTextbox");
		maxSpaceTextbox.setColumns(5);
		maxSpaceTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		minGapLabel = new JLabel();
		minGapLabel.setName("minGapLabel");
		minGapLabel.setText("MinGap");
		
		minGapTextbox = new JTextField();
		minGapTextbox.setName("minGapTextbox");
		minGapTextbox.setColumns(5);
		minGapTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		maxJunkLabel = new JLabel();
		maxJunkLabel.setName("maxJunkLabel");
		maxJunkLabel.setText("MaxJunk");
		
		maxJunkTextbox = new JTextField();
		maxJunkTextbox.setName("maxJunkTextbox");
		maxJunkTextbox.setColumns(5);
		maxJunkTextbox.setHorizontalAlignment(JTextField.RIGHT);
		
		// The Action fields used as listeners below are initialized before this constructor body
		// runs, so the listeners are not null here.
		insertButton = new JButton();
		insertButton.setName("insertButton");
		insertButton.setText("Start New");
		insertButton.addActionListener(insertButtonClick);
		
		setEndButton = new JButton();
		setEndButton.setName("setEndButton");
		setEndButton.setText("Set End");
		setEndButton.addActionListener(setEndButtonClick);
		
		updateButton = new JButton();
		updateButton.setName("updateButton");
		updateButton.setText("Update");
		updateButton.addActionListener(updateButtonClick);
		
		deleteButton = new JButton();
		deleteButton.setName("deleteButton");
		deleteButton.setText("Delete");
		deleteButton.addActionListener(deleteButtonClick);
		
		startPositionLabel = new JLabel();
		startPositionLabel.setName("startPositionLabel");
		
		endPositionLabel = new JLabel();
		endPositionLabel.setName("endPositionLabel");
		
		setEndPositionLabel = new JLabel();
		setEndPositionLabel.setName("setEndPositionLabel");
		
		insertPositionLabel = new JLabel();
		insertPositionLabel.setName("insertPositionLabel");
		
		compensateCheckbox = new JCheckBox();
		compensateCheckbox.setName("compensateCheckbox");
		compensateCheckbox.setText("Compensate");
		
		// Layout
		

		Insets ins = new Insets(0,3,0,6);
		
		// Data section
		JPanel dataPanel = new JPanel(new GridBagLayout());
		
		// gridwidth 2 lets each section heading span both the label column and the value column.
		GridBagConstraints dsc = new GridBagConstraints(); // Section
		dsc.gridwidth = 2;
		dsc.gridx = 0;
		dsc.fill = GridBagConstraints.HORIZONTAL;
		dsc.anchor = GridBagConstraints.LINE_START;
		dsc.insets = ins;
		
		GridBagConstraints dlc = new GridBagConstraints(); // Label
		dlc.anchor = GridBagConstraints.LINE_START;
		dlc.gridx = 0;
		dlc.insets = dsc.insets;
		
		GridBagConstraints dvc = new GridBagConstraints(); // Value
		dvc.anchor = GridBagConstraints.LINE_START;
		dvc.gridx = 1;
		dvc.fill = GridBagConstraints.HORIZONTAL;
		dvc.insets = dsc.insets;

		
		// Raw data
		dataPanel.add(rawDataSectionLabel, dsc);
		dataPanel.add(rawDataScaleLabel, dlc);
		dataPanel.add(rawDataScaleTextbox, dvc);
		
		// Processed
		dataPanel.add(processedSectionLabel, dsc);
		dataPanel.add(processedScaleLabel, dlc);
		dataPanel.add(processedScaleTextbox, dvc);
		
		// Params
		dataPanel.add(parametersSectionLabel, dsc);
		
		dataPanel.add(gainLabel, dlc);
		dataPanel.add(gainTextbox, dvc);
		
		dataPanel.add(widthLabel,dlc);
		dataPanel.add(widthTextbox,dvc);
		
		dataPanel.add(crowdLabel, dlc);
		dataPanel.add(crowdTextbox, dvc);
		
		dataPanel.add(gatherLabel, dlc);
		dataPanel.add(gatherTextbox, dvc);
		
		dataPanel.add(lowSpaceLabel, dlc);
		dataPanel.add(lowSpaceTextbox, dvc);
		
		dataPanel.add(highSpaceLabel, dlc);
		dataPanel.add(highSpaceTextbox, dvc);
		
		dataPanel.add(maxSpaceLabel, dlc);
		dataPanel.add(maxSpaceTextbox, dvc);
		
		dataPanel.add(minGapLabel, dlc);
		dataPanel.add(minGapTextbox, dvc);
		
		dataPanel.add(maxJunkLabel, dlc);
		dataPanel.add(maxJunkTextbox, dvc);
		

		
		// Buttons!
		JPanel buttonPanel = new JPanel(new GridBagLayout());
		
		// gridx is left relative, so components added with the same constraint line up left to
		// right along that row.
		GridBagConstraints gbc1 = new GridBagConstraints(); // Button
		gbc1.gridy = 1;
		
		// Row 2 puts position details under the first two buttons; the empty labels keep the
		// Update and Delete columns filled.
		GridBagConstraints gbc2 = new GridBagConstraints(); // Detail
		gbc2.gridy = 2;
		
		// Row 0 shows the entry's range as start - end above the buttons.
		GridBagConstraints gbc3 = new GridBagConstraints(); // Position
		gbc3.gridy = 0;

		buttonPanel.add(insertButton,gbc1);
		buttonPanel.add(setEndButton,gbc1);
		buttonPanel.add(updateButton,gbc1);
		buttonPanel.add(deleteButton,gbc1);
		
		buttonPanel.add(insertPositionLabel,gbc2);
		buttonPanel.add(setEndPositionLabel,gbc2);
		buttonPanel.add(new JLabel(""),gbc2);
		buttonPanel.add(new JLabel(""),gbc2);
		
		buttonPanel.add(startPositionLabel,gbc3);
		buttonPanel.add(new JLabel(" - "),gbc3);
		buttonPanel.add(endPositionLabel,gbc3);

		
		// Channel
		JPanel channelPanel = new JPanel(new GridBagLayout());
		
		GridBagConstraints cwc = new GridBagConstraints(); // Channels
		cwc.anchor = GridBagConstraints.LINE_START;
		cwc.gridx = 0;
		cwc.insets = ins;
		
		GridBagConstraints cnc = new GridBagConstraints(); // Skews
		cnc.anchor = GridBagConstraints.LINE_START;
		cnc.gridx = 1;
		cnc.insets = ins;
		
		GridBagConstraints ccc = new GridBagConstraints(); // Clips
		ccc.anchor = GridBagConstraints.LINE_START;
		ccc.gridx = 2;
		ccc.insets = ins;
		
		GridBagConstraints cbc = new GridBagConstraints(); // Bases
		cbc.anchor = GridBagConstraints.LINE_START;
		cbc.gridx = 3;
		cbc.insets = ins;
		
		GridBagConstraints cxc = new GridBagConstraints(); // Extras
		cxc.anchor = GridBagConstraints.LINE_START;
		cxc.gridx = 3;
		cxc.gridwidth = 2;
		cxc.insets = ins;
		
		// add on the dialog goes to the content pane, so these panels use this BorderLayout.
		getContentPane().setLayout(new BorderLayout());
		
		// Add Panels
		add(buttonPanel, BorderLayout.NORTH);
		add(dataPanel, BorderLayout.WEST);
		add(channelPanel, BorderLayout.EAST);

		// Settings
		this.setName("ConfigDialog");
		this.setTitle("ConfigDialog");
		
		// Initialize buttons
		updateButton.setEnabled(true);
		// Only Update starts enabled; the checks against tp below decide which of the other three
		// to enable.
		insertButton.setEnabled(false);
		setEndButton.setEnabled(false);
		deleteButton.setEnabled(false);
		
		// Source data
		MultiSource ms = parent.getMultiSource();
		DataFile df = ms.getDataFile();
		Source s = ms.getSource();

        // Build channel panel
		if (null != df)
		{
			nchannel = df.getChannels();
			channelLabels = new Label[nchannel];
			skewTextBoxes = new JTextField[nchannel];
			clipTextBoxes = new JTextField[nchannel];
			baseTextBoxes = new JTextField[nchannel];
			
			channelPanel.add(new JLabel("Channel"), cwc);
			channelPanel.add(new JLabel("Skew"), cnc);
			channelPanel.add(new JLabel("Clip"), ccc);
			channelPanel.add(new JLabel("Baselimit"), cbc);
			
			// Rows are added from the highest channel down, so channel 0 is the last row. For
			// example, 3 channels give the rows 2, 1, 0 below the header.
			for (int i=nchannel-1; i>=0; i--)
			{
				// Label
				channelLabels[i] = new Label();
				channelLabels[i].setName("channelLabel" + i);
				

                channelLabels[i].setText(s.getChannelName(i));
				channelLabels[i].setAlignment(Label.CENTER);
				channelPanel.add(channelLabels[i], cwc);
				
				// Skew textbox
				skewTextBoxes[i] = new JTextField();
				skewTextBoxes[i].setName("skewTextBox" + i);
				skewTextBoxes[i].setColumns(2);
				skewTextBoxes[i].setHorizontalAlignment(JTextField.RIGHT);
				channelPanel.add(skewTextBoxes[i], cnc);
				
				// Clip textbox
				clipTextBoxes[i] = new JTextField();
				clipTextBoxes[i].setName("clipTextBox" + i);
				clipTextBoxes[i].setColumns(5);
				clipTextBoxes[i].setHorizontalAlignment(JTextField.RIGHT);
				channelPanel.add(clipTextBoxes[i], ccc);
				
				// Baselimit textbox
				baseTextBoxes[i] = new JTextField();
				baseTextBoxes[i].setName("baseTextBox" + i);
				baseTextBoxes[i].setColumns(5);
				baseTextBoxes[i].setHorizontalAlignment(JTextField.RIGHT);
				channelPanel.add(baseTextBoxes[i], cbc);
            }
            
            // Compensation
            channelPanel.add(compensateCheckbox,ccc);
		}

		// Size...
		pack();
		Dimension size = this.getPreferredSize();
		size.width = 4 * size.width / 3;
		size.height = size.height + 24;
				
		this.setPreferredSize(size);
		this.setSize(size);
		
		rawDataScaleTextbox.setText(Integer.toString(parent.getRawZoom()));
		processedScaleTextbox.setText(Integer.toString(parent.getLumpZoom()));
		
		if( nchannel > 0 )
		{
			// Picks the entry of the data file's list that covers the parent's current position.
			tp = df.getTapeParameters().getTapeParameters(parent.getPosition());
			
			// Check buttons
			if( null != tp.getParent())
			{
				deleteButton.setEnabled(true);
				if( tp.getEnd() == tp.getParent().getEnd() )
				{
					setEndButton.setEnabled(true);
				}
				else if ( tp.getStart() < parent.getPosition() )
				{
					insertButton.setEnabled(true);
				}
			}
			else
			{
				// Top element
				insertButton.setEnabled(true);
			}
			
			// Set up positions:
			startPositionLabel.setText( Long.toString(tp.getStart()));
			endPositionLabel.setText( Long.toString(tp.getEnd()));

			// Insert or Set end should be visible
			if( insertButton.isEnabled() )
			{
				// Insert is enabled, show insert position
				insertPositionLabel.setText(Long.toString(parent.getPosition()));
			}
			else if( setEndButton.isEnabled())
			{
				setEndPositionLabel.setText(Long.toString(parent.getPosition()));
			}
			
			// Parameters
			gainTextbox.setText(Double.toString(tp.getGain()));
			widthTextbox.setText(Integer.toString(tp.getWidth()));
			
			// General
			for( int i=0; i < nchannel; i++ )
			{
				// Each channel row shows that channel's skew, clip (read with the flag true) and
				// base limit.
				skewTextBoxes[i].setText(Integer.toString(tp.getSkew()[i]));
				clipTextBoxes[i].setText(Integer.toString(tp.getClip(true,i)));
				baseTextBoxes[i].setText(Integer.toString(tp.getBaseLimit()[i]));
			}
            
            // The checkbox is greyed out when the entry reports that low clip cannot change, and
            // updateValues then leaves that setting alone.
            compensateCheckbox.setSelected( tp.getLowClip());
            compensateCheckbox.setEnabled( tp.canChangeLowClip());
            
            lowSpaceTextbox.setText( Integer.toString(tp.getLowSpace()));
            highSpaceTextbox.setText( Integer.toString(tp.getHighSpace()));
            crowdTextbox.setText( Integer.toString(tp.getCrowd()));
            gatherTextbox.setText( Integer.toString(tp.getGather()));
            maxSpaceTextbox.setText( Integer.toString(tp.getMaxSpace()));
            minGapTextbox.setText( Integer.toString(tp.getMinGap()));
            maxJunkTextbox.setText( Integer.toString(tp.getMaxJunk()));
		}
		else
		{
            // The fields are blank here, but tp is null, so updateValues only parses the two zoom
            // fields in this case.
            compensateCheckbox.setSelected(false);
			gainTextbox.setText("");
			widthTextbox.setText("");
            lowSpaceTextbox.setText("");
            highSpaceTextbox.setText("");
            crowdTextbox.setText("");
            gatherTextbox.setText("");
            maxSpaceTextbox.setText("");
            minGapTextbox.setText("");
            maxJunkTextbox.setText("");
		}
	}
    
    /**
     * Copies the dialog fields back in a fixed order: the zoom values first, then, if tp is set,
     * each parameter, and then reEvaluate. Integer.parseInt and Double.parseDouble throw
     * NumberFormatException on blank or non-numeric text. Values already written before the
     * failing field stay set, and reEvaluate is not reached.
     */
    public void updateValues()
    {
        // Update the calling form
        parent.setRawZoom(Integer.parseInt(rawDataScaleTextbox.getText()));
        parent.setLumpZoom(Integer.parseInt(processedScaleTextbox.getText()));
        
        // Update the Tape Parameters
        if( null != tp )
        {
            tp.setGain(Double.parseDouble(gainTextbox.getText()));
            tp.setWidth(Integer.parseInt(widthTextbox.getText()));
            
            // The checkbox state is written only when it was editable when the dialog opened.
            if( compensateCheckbox.isEnabled())
            {
                tp.setLowClip(compensateCheckbox.isSelected());
            }
            
            for( int i=0; i < nchannel; i++ )
            {
                // Skew and base limit are stored by index into the arrays the getters return; clip
                // goes through setClip.
                tp.getSkew()[i] = Integer.parseInt(skewTextBoxes[i].getText());
                tp.setClip(Integer.parseInt(clipTextBoxes[i].getText()),i);
                tp.getBaseLimit()[i] = Integer.parseInt(baseTextBoxes[i].getText());
            }
            
            tp.setLowSpace(Integer.parseInt(lowSpaceTextbox.getText()));
            tp.setHighSpace(Integer.parseInt(highSpaceTextbox.getText()));
            tp.setCrowd(Integer.parseInt(crowdTextbox.getText()));
            tp.setGather(Integer.parseInt(gatherTextbox.getText()));
            tp.setMaxSpace(Integer.parseInt(maxSpaceTextbox.getText()));
            tp.setMinGap(Integer.parseInt(minGapTextbox.getText()));
            tp.setMaxJunk(Integer.parseInt(maxJunkTextbox.getText()));
            
            // reEvaluate
            parent.getMultiSource().reEvaluate();
        }
    }
	
	// Buttons
	private Action updateButtonClick = new AbstractAction("updateButtonClick")
	{
		public void actionPerformed(ActionEvent e)
		{
            // If updateValues throws, close is skipped and the dialog stays open.
            updateValues();
			close();
		}
	};
	// INSERT NEW TP
	private Action insertButtonClick = new AbstractAction("insertButtonClick")
	{
		public void actionPerformed(ActionEvent e)
		{
            try
            {
                // Creates a new entry from the current position to the end of the covering entry,
                // makes it tp and writes the dialog fields onto it. For example, a covering entry
                // of 1000-5000 and a position of 3000 give a new entry of 3000-5000.
                TapeParametersList tpl = parent.getMultiSource().getDataFile().getTapeParameters();
                
                // Insert new one
                long p  = parent.getPosition();
                TapeParameters itp = tpl.getTapeParameters(p);
                tp = tpl.add(p,itp.getEnd());
                updateValues();
                
                close();
            }
            catch (Exception ex)
            {
                // Dialog stays open if the change fails
            }
		}
	};
    
    // SET END
	private Action setEndButtonClick = new AbstractAction("setEndButtonClick")
	{
		public void actionPerformed(ActionEvent e)
		{
            try
            {
                // Set end
                tp.setEnd(parent.getPosition());
                updateValues();
                close();
            }
            catch (Exception ex)
            {
                // Dialog stays open if the change fails
            }
		}
	};
    
    // DELETE
    private Action deleteButtonClick = new AbstractAction("deleteButtonClick")
	{
		public void actionPerformed(ActionEvent e)
		{
            // Removes tp without calling updateValues, so edits made in the dialog are discarded.
            TapeParametersList tpl = parent.getMultiSource().getDataFile().getTapeParameters();
                
            // Delete
            tpl.remove(tp);
            close();
		}
	};
    
    /**
     * Hides the dialog without disposing it, which lets the modal show call in the owner return.
     */
    private void close()
    {
            // Close
            this.setVisible(false);
    }
	
	
	/**
	 * These component fields are assigned and laid out in the constructor.
	 */
	private JLabel rawDataSectionLabel;
	private JLabel rawDataScaleLabel;
	private JTextField rawDataScaleTextbox;
	private JTextField lowSpaceTextbox;
	private JLabel lowSpaceLabel;
	private JLabel parametersSectionLabel;
	private JButton updateButton;
	private JTextField processedScaleTextbox;
	private JLabel processedScaleLabel;
	private JLabel processedSectionLabel;
	private JTextField gainTextbox;
	private JLabel gainLabel;
	private JTextField widthTextbox;
	private JLabel widthLabel;
	private JTextField gatherTextbox;
	private JLabel gatherLabel;
	private JLabel crowdLabel;
	private JTextField crowdTextbox;
	private JLabel highSpaceLabel;
	private JTextField highSpaceTextbox;
	private JButton insertButton;
	private JButton setEndButton;
	private JButton deleteButton;
	private JLabel maxSpaceLabel;
    private JLabel minGapLabel;
    private JLabel maxJunkLabel;
    private JTextField maxSpaceTextbox;
    private JTextField minGapTextbox;
    private JTextField maxJunkTextbox;
    private JLabel startPositionLabel;
	private JLabel endPositionLabel;
    private JLabel setEndPositionLabel;
    private JLabel insertPositionLabel;
    private JCheckBox compensateCheckbox;
}
