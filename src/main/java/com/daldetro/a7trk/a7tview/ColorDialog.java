/*
 * Builds a modeless window of ten labeled buttons, one per display color held in a Colors
 * instance, and lets the user change each color through a modal JColorChooser. The constructor
 * creates the buttons and attaches one Action to each. It stacks them in a single column, paints
 * each label in its color over the current background, and gives every button the width of the
 * widest. Each Action opens the chooser on the current color; on a non-null result it writes the
 * color back into the shared Colors object, refreshes the button's look and calls needUpdate on
 * the A7tView it was given. The Colors object is changed in place, so the caller sees every change
 * without reading anything back from this dialog.
 */
package com.daldetro.a7trk.a7tview;

import java.awt.Color;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JDialog;

public class ColorDialog extends JDialog {
    /**
     * Holds this same dialog so the anonymous Action classes can name it as the chooser's parent,
     * since a bare this inside them would refer to the Action. The constructor assigns it first,
     * and the handlers only read it after a click, when it is already set.
     */
    private ColorDialog dialog;
    private A7tView parent;
    /**
     * Shared with the caller and changed in place by every handler.
     */
    private Colors colors;
    private JButton rawButton;
    private JButton lumpButton;
    private JButton dirButton;
    private JButton sliderButton;
    private JButton centerLineButton;
    private JButton zeroLineButton;
    private JButton clipLineButton;
    private JButton backgroundButton;
    private JButton baseButton;
    private JButton crowdButton;

    public ColorDialog(A7tView parent, Colors colors) {
        dialog = this;
        this.parent = parent;
        this.colors = colors;

        // The Action fields declared after this constructor are instance initializers, which Java
        // runs before this body, so every listener passed to addActionListener below is already
        // built and none is null.
        rawButton = new JButton();
        lumpButton = new JButton();
        dirButton = new JButton();
        sliderButton = new JButton();
        centerLineButton = new JButton();
        zeroLineButton = new JButton();
        clipLineButton = new JButton();
        backgroundButton = new JButton();
        baseButton = new JButton();
        crowdButton = new JButton();

        rawButton.setText("Raw");
        rawButton.addActionListener(rawClick);

        lumpButton.setText("Lump");
        lumpButton.addActionListener(lumpClick);

        dirButton.setText("Dir");
        dirButton.addActionListener(dirClick);

        sliderButton.setText("Slider");
        sliderButton.addActionListener(sliderClick);

        centerLineButton.setText("Center Line");
        centerLineButton.addActionListener(centerLineClick);

        zeroLineButton.setText("Zero Line");
        zeroLineButton.addActionListener(zeroLineClick);

        clipLineButton.setText("Clip Line");
        clipLineButton.addActionListener(clipLineClick);

        backgroundButton.setBackground(Color.white);
        backgroundButton.setText("Background");
        backgroundButton.addActionListener(backgroundClick);

        baseButton.setText("Base");
        baseButton.addActionListener(baseClick);

        crowdButton.setText("Crowd");
        crowdButton.addActionListener(crowdClick);

        // A vertical BoxLayout stacks the buttons in the order they are added, which differs from
        // the field order: Raw, Lump, Dir, Base, Crowd, the three line buttons, Slider, and
        // Background last.
        getContentPane().setLayout(new BoxLayout(getContentPane(), BoxLayout.Y_AXIS));
        add(rawButton);
        add(lumpButton);
        add(dirButton);
        add(baseButton);
        add(crowdButton);
        add(centerLineButton);
        add(zeroLineButton);
        add(clipLineButton);
        add(sliderButton);
        add(backgroundButton);

        // Every button shares the background color from Colors, so each label's color is seen
        // against that background. This also replaces the white set on the Background button
        // above.
        rawButton.setBackground(colors.getBackgroundColor());
        lumpButton.setBackground(colors.getBackgroundColor());
        dirButton.setBackground(colors.getBackgroundColor());
        sliderButton.setBackground(colors.getBackgroundColor());
        centerLineButton.setBackground(colors.getBackgroundColor());
        zeroLineButton.setBackground(colors.getBackgroundColor());
        clipLineButton.setBackground(colors.getBackgroundColor());
        backgroundButton.setBackground(colors.getBackgroundColor());
        baseButton.setBackground(colors.getBackgroundColor());
        crowdButton.setBackground(colors.getBackgroundColor());

        // The text color shows each setting. The Background button gets none and keeps its default
        // text color, because its own setting is already shown as its background.
        rawButton.setForeground(colors.getRawColor());
        lumpButton.setForeground(colors.getLumpColor());
        dirButton.setForeground(colors.getDirectionColor());
        sliderButton.setForeground(colors.getSliderColor());
        centerLineButton.setForeground(colors.getCenterColor());
        zeroLineButton.setForeground(colors.getZeroColor());
        clipLineButton.setForeground(colors.getClipColor());
        baseButton.setForeground(colors.getBaseColor());
        crowdButton.setForeground(colors.getCrowdColor());

        int i = 0;
        if (rawButton.getPreferredSize().width > i) i = rawButton.getPreferredSize().width;
        if (lumpButton.getPreferredSize().width > i) i = lumpButton.getPreferredSize().width;
        if (dirButton.getPreferredSize().width > i) i = dirButton.getPreferredSize().width;
        if (sliderButton.getPreferredSize().width > i) i = sliderButton.getPreferredSize().width;
        if (centerLineButton.getPreferredSize().width > i) i = centerLineButton.getPreferredSize().width;
        if (zeroLineButton.getPreferredSize().width > i) i = zeroLineButton.getPreferredSize().width;
        if (clipLineButton.getPreferredSize().width > i) i = clipLineButton.getPreferredSize().width;
        if (backgroundButton.getPreferredSize().width > i) i = backgroundButton.getPreferredSize().width;
        if (baseButton.getPreferredSize().width > i) i = baseButton.getPreferredSize().width;
        if (crowdButton.getPreferredSize().width > i) i = crowdButton.getPreferredSize().width;
        // Every button gets the same preferred size, the widest width found above together with
        // Raw's preferred height, so the column has no ragged edge.
        Dimension d = new Dimension(i, rawButton.getPreferredSize().height);
        rawButton.setPreferredSize(d);
        lumpButton.setPreferredSize(d);
        dirButton.setPreferredSize(d);
        sliderButton.setPreferredSize(d);
        centerLineButton.setPreferredSize(d);
        zeroLineButton.setPreferredSize(d);
        clipLineButton.setPreferredSize(d);
        backgroundButton.setPreferredSize(d);
        baseButton.setPreferredSize(d);
        crowdButton.setPreferredSize(d);

        setName("ColorDialog");
        setTitle("Choose Colors");
        // Modeless, so the view behind stays usable while this dialog is open; only the color
        // chooser that each handler opens blocks input.
        setModalityType(Dialog.ModalityType.MODELESS);
        // pack sizes the window from the buttons' preferred sizes, so it has to come after the
        // sizes are made equal above.
        pack();
    }

    /**
     * Click event handler.
     */
    private Action rawClick =
            new AbstractAction("rawClick") {
                // Opens a modal chooser seeded with the current color. Unless it is cancelled, it then
                // stores the result, recolors this button's text and asks the view to redraw. The
                // next three handlers follow the same pattern for their own colors.
                public void actionPerformed(ActionEvent e) {
                    // The chooser's title is the clicked button's label. The cast to JButton holds
                    // because each of these Actions is attached only to a button in this class.
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getRawColor() );
                    if (newColor == null) return;
                    colors.setRawColor(newColor);
                    rawButton.setForeground(newColor);
                    // needUpdate comes last so the view is told only after Colors already holds
                    // the new value.
                    parent.needUpdate();
                }
            };
    private Action lumpClick =
            new AbstractAction("lumpClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getLumpColor() );
                    if (newColor == null) return;
                    colors.setLumpColor(newColor);
                    lumpButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    private Action dirClick =
            new AbstractAction("dirClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getDirectionColor() );
                    if (newColor == null) return;
                    colors.setDirectionColor(newColor);
                    dirButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    private Action sliderClick =
            new AbstractAction("sliderClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getSliderColor() );
                    if (newColor == null) return;
                    colors.setSliderColor(newColor);
                    sliderButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    /**
     * Like rawClick, the three line-color handlers change only their own entry in Colors and their
     * own button's text color.
     */
    private Action centerLineClick =
            new AbstractAction("centerLineClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getCenterColor() );
                    if (newColor == null) return;
                    colors.setCenterColor(newColor);
                    centerLineButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    private Action zeroLineClick =
            new AbstractAction("zeroLineClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getZeroColor() );
                    if (newColor == null) return;
                    colors.setZeroColor(newColor);
                    zeroLineButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    private Action clipLineClick =
            new AbstractAction("clipLineClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getClipColor() );
                    if (newColor == null) return;
                    colors.setClipColor(newColor);
                    clipLineButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    /**
     * Unlike the others, a new background changes no text color. Instead it must recolor all ten
     * buttons, because each one shows the background color behind its label.
     */
    private Action backgroundClick =
            new AbstractAction("backgroundClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getBackgroundColor() );
                    if (newColor == null) return;
                    // The value is stored first and then read back from Colors, so the buttons
                    // show exactly what the shared object now holds.
                    colors.setBackgroundColor(newColor);
                    rawButton.setBackground(colors.getBackgroundColor());
                    lumpButton.setBackground(colors.getBackgroundColor());
                    dirButton.setBackground(colors.getBackgroundColor());
                    sliderButton.setBackground(colors.getBackgroundColor());
                    centerLineButton.setBackground(colors.getBackgroundColor());
                    zeroLineButton.setBackground(colors.getBackgroundColor());
                    clipLineButton.setBackground(colors.getBackgroundColor());
                    backgroundButton.setBackground(colors.getBackgroundColor());
                    baseButton.setBackground(colors.getBackgroundColor());
                    crowdButton.setBackground(colors.getBackgroundColor());
                    // One needUpdate call, made after all ten buttons are recolored, covers the
                    // whole change.
                    parent.needUpdate();
                }
            };
    /**
     * Base and Crowd also follow the rawClick pattern; their buttons sit between Dir and Center
     * Line in the column.
     */
    private Action baseClick =
            new AbstractAction("baseClick") {
                public void actionPerformed(ActionEvent e) {
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getBaseColor() );
                    if (newColor == null) return;
                    colors.setBaseColor(newColor);
                    baseButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };
    private Action crowdClick =
            new AbstractAction("crowdClick") {
                public void actionPerformed(ActionEvent e) {
                    // The chooser opens on the current crowd color. Confirming without changing
                    // anything stores the same color again and still calls needUpdate.
                    Color newColor = JColorChooser.showDialog(dialog, ((JButton) e.getSource()).getText(), colors.getCrowdColor() );
                    if (newColor == null) return;
                    colors.setCrowdColor(newColor);
                    crowdButton.setForeground(newColor);
                    parent.needUpdate();
                }
            };

}
