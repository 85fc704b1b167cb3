/*
 * Collects the settings for merging image channels into one RGB file: which channel feeds red,
 * green and blue, a saved file format, and a save directory. The constructor builds every
 * component, so the caller can then fill the combos with setComboChoices and setFileFormats and
 * later read back the selected indices and directory. The save directory is shared state.
 * setInitialDirectory, the browse dialog and focus loss on the text field all write it, and
 * getSaveDirectory reads it.
 */
package valtaro.lib.gui;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 *
 * UI with a few components for generating the final assembled RGB image
 *
 */
public class FinalAssemblyPnl extends JPanel {
    
    /**
     * Shows only the last name element of saveDir, never its full path.
     */
    private JTextField saveFileTextField = null;
    private JLabel fileSaveLabel = null;
    private JButton browseButton = null;
    private JPanel rgbPanel = null;
    private JLabel redLabel = null;
    private JLabel greenLabel = null;
    private JLabel blueLabel = null;
    private JComboBox redComboBox = null;
    private JComboBox greenComboBox = null;
    private JComboBox blueComboBox = null;
    private JLabel RGBMergeLabel = null;
    /**
     * Null until a directory is set by setInitialDirectory, chosen in the browse dialog, or typed
     * into the text field.
     */
    private File saveDir = null;
    /**
     * Holds the caller's choices followed by the default choice, in the same order as the items in
     * each colour combo.
     */
    private String[] _comboChoices = null;
    /**
     * Appended after the caller's choices, so its index in each combo equals the number of choices
     * passed in.
     */
    private static String _defaultChoice = "none";
    private JComboBox formatComboBox = null;
    private JLabel formatLabel = null;
    
    /**
     * This is the default constructor
     *
     */
    public FinalAssemblyPnl() {
        super();
        // initialize creates every combo box and the text field, which the setters and getters
        // then use without null checks.
        initialize();
    }
    
    /**
     * Pass the channel options and have them added to the comboBoxes
     *
     * @param choices String[] list of channel options
     */
    public void setComboChoices(String[] choices) {
        
        // A null array leaves the combos as they are.
        if (choices == null) return;
        
        // One extra slot so "none" can follow the caller's choices.
        _comboChoices = new String[choices.length+1];
        
        for (int i = 0; i < choices.length; i++) _comboChoices[i] = choices[i];
        _comboChoices[choices.length] = _defaultChoice;
        
        // Items are appended to whatever each combo already holds, so a second call adds a second
        // copy of the list.
        for (int i = 0; i < _comboChoices.length; i++) {
            blueComboBox.addItem(_comboChoices[i]);
            greenComboBox.addItem(_comboChoices[i]);
            redComboBox.addItem(_comboChoices[i]);
        }
        
        // Red defaults to index 2, green to 1 and blue to 0, and a colour with no matching channel
        // gets "none". For choices {"A","B"}, red gets index 2 ("none"), green gets 1 ("B") and
        // blue gets 0 ("A"). For an empty array all three get index 0, which is "none".
        redComboBox.setSelectedIndex(choices.length>=3?2:choices.length);
        greenComboBox.setSelectedIndex(choices.length>=2?1:choices.length);
        blueComboBox.setSelectedIndex(choices.length>=1?0:choices.length);
    }
    
    /**
     * Appends the formats to the format combo and selects its first item.
     */
    public void setFileFormats(String[] formats) {
        if (formats == null) return;
        
        for (int i = 0; i < formats.length; i++) {
            formatComboBox.addItem(formats[i]);
        }
        
        // Index 0 is the first new format only on the first call. If the combo is still empty,
        // JComboBox rejects index 0 with IllegalArgumentException.
        formatComboBox.setSelectedIndex(0);
    }
    
    /**
     * Use the given directory as the initial save directory, if it is one
     *
     */
    public void setInitialDirectory(File defaultDir) {
        if (defaultDir == null) return;
        
        // A path that is not an existing directory is ignored, and any earlier saveDir is kept.
        if (defaultDir.isDirectory()) {
            saveDir = defaultDir;
            // Only the name is shown. When the field loses focus, the path is rebuilt from
            // saveDir's parent and this text.
            saveFileTextField.setText(defaultDir.getName());
        }
    }
    
    /**
     * Retrieve the default or user selected save directory
     *
     * @return directory to save the content in, or null if it does not exist
     */
    public File getSaveDirectory() {
        // Returns null both when no directory was set and when the path no longer exists. It does
        // not check that the path is a directory.
        return (saveDir != null && saveDir.exists()) ? saveDir : null;
    }
    
    /**
     * The index follows the order of the choices given to setComboChoices. An index equal to the
     * number of choices means "none", and -1 means the combo is empty.
     */
    public int getRedSelection() {
        return redComboBox.getSelectedIndex();
    }
    
    public int getBlueSelection() {
        return blueComboBox.getSelectedIndex();
    }
    
    public int getGreenSelection() {
        return greenComboBox.getSelectedIndex();
    }
    
    /**
     * The index follows the order the formats were added in, or is -1 if none were added.
     */
    public int getFormatSelection() {
        return formatComboBox.getSelectedIndex();
        
    }
    
    /**
     * With the null layout every bounds rectangle is an absolute pixel position, and the 241 by
     * 257 size holds the lowest component.
     */
    public void initialize() {
        
        formatLabel = new JLabel();
        formatLabel.setBounds(new Rectangle(15, 144, 119, 16));
        formatLabel.setText("Saved File Format");
        this.setSize(241, 257);
        this.setPreferredSize(new Dimension(241,257));
        fileSaveLabel = new JLabel();
        fileSaveLabel.setBounds(new Rectangle(15, 203, 194, 16));
        fileSaveLabel.setText("Directory for files to be saved");
        this.setLayout(null);
        // Each getter creates its component on first use, so these add calls also build the
        // components.
        this.add(getJTextField(), null);
        this.add(fileSaveLabel, null);
        this.add(getBrowseButton(), null);
        this.add(getRgbPanel(), null);
        this.add(getFormatComboBox(), null);
        this.add(formatLabel, null);
    }
    
    /**
     * This method initializes saveFileTextField
     *
     * @return JTextField
     */
    private JTextField getJTextField() {
        // The field is created and given its listener only once, however often this getter is
        // called.
        if (saveFileTextField == null) {
            saveFileTextField = new JTextField();
            saveFileTextField.setBounds(new Rectangle(15, 228, 183, 20));
            saveFileTextField.addFocusListener(new FocusAdapter() {
                public void focusLost(FocusEvent e) {
                    // The typed text replaces only the last path element, and the parent is taken
                    // from the current saveDir; with no saveDir yet the text is the whole path. The
                    // result may name a directory that does not exist; getSaveDirectory then
                    // returns null.
                    saveDir = new File(saveDir == null ? null : saveDir.getParent(), saveFileTextField.getText());
                }
            });
        }
        return saveFileTextField;
    }
    
    /**
     * This method initializes browseButton
     *
     * @return JButton
     */
    private JButton getBrowseButton() {
        if (browseButton == null) {
            browseButton = new JButton();
            browseButton.setBounds(new Rectangle(202, 228, 24, 20));
            browseButton.setText("...");
            browseButton.addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // The chooser accepts only directories and opens at saveDir if that is an
                    // existing directory.
                    JFileChooser saveFileSelection = new JFileChooser();
                    saveFileSelection.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
                    if (saveDir != null && saveDir.exists() && saveDir.isDirectory()) {
                        saveFileSelection.setCurrentDirectory(saveDir);
                    }
                    
                    int state = saveFileSelection.showSaveDialog(FinalAssemblyPnl.this);
                    // On cancel or error saveDir keeps its previous value.
                    if(state == JFileChooser.APPROVE_OPTION ){
                        saveDir = saveFileSelection.getSelectedFile();
                    }
                    // Runs even after a cancel, so any text typed but not yet applied is replaced
                    // with the current saveDir's name.
                    if (saveDir != null) {
                        saveFileTextField.setText(saveDir.getName());
                    }
                }
            });
        }
        return browseButton;
    }

    /**
     * This method initializes rgbPanel
     *
     * @return JPanel
     */
    private JPanel getRgbPanel() {
        // The labels and combos inside rgbPanel use coordinates relative to rgbPanel, which sits
        // at (15, 9) in this panel.
        if (rgbPanel == null) {
            RGBMergeLabel = new JLabel();
            RGBMergeLabel.setBounds(new Rectangle(12, 6, 124, 16));
            RGBMergeLabel.setText("RGB File Merge");
            blueLabel = new JLabel();
            blueLabel.setBounds(new Rectangle(15, 96, 38, 16));
            blueLabel.setText("Blue");
            greenLabel = new JLabel();
            greenLabel.setBounds(new Rectangle(15, 66, 38, 16));
            greenLabel.setText("Green");
            redLabel = new JLabel();
            redLabel.setText("Red");
            redLabel.setBounds(new Rectangle(15, 34, 31, 16));
            rgbPanel = new JPanel();
            rgbPanel.setLayout(null);
            // 126 pixels high, so the format label at y 144 sits just below it.
            rgbPanel.setBounds(new Rectangle(15, 9, 211, 126));
            rgbPanel.add(redLabel, null);
            rgbPanel.add(greenLabel, null);
            rgbPanel.add(blueLabel, null);
            rgbPanel.add(getRedComboBox(), null);
            rgbPanel.add(getGreenComboBox(), null);
            rgbPanel.add(getBlueComboBox(), null);
            rgbPanel.add(RGBMergeLabel, null);
        }
        return rgbPanel;
    }

    /**
     * This method initializes redComboBox
     *
     * @return JComboBox
     */
    private JComboBox getRedComboBox() {
        if (redComboBox == null) {
            // The combos start empty until setComboChoices fills them.
            redComboBox = new JComboBox();
            redComboBox.setBounds(new Rectangle(60, 30, 136, 25));
        }
        return redComboBox;
    }

    /**
     * This method initializes greenComboBox
     *
     * @return JComboBox
     */
    private JComboBox getGreenComboBox() {
        if (greenComboBox == null) {
            greenComboBox = new JComboBox();
            greenComboBox.setBounds(new Rectangle(60, 62, 136, 25));
        }
        return greenComboBox;
    }

    /**
     * This method initializes blueComboBox
     *
     * @return JComboBox
     */
    private JComboBox getBlueComboBox() {
        if (blueComboBox == null) {
            blueComboBox = new JComboBox();
            blueComboBox.setBounds(new Rectangle(60, 92, 136, 25));
        }
        return blueComboBox;
    }

    /**
     * This method initializes formatComboBox
     *
     * @return JComboBox
     */
    private JComboBox getFormatComboBox() {
        if (formatComboBox == null) {
            // Starts empty until setFileFormats fills it.
            formatComboBox = new JComboBox();
            formatComboBox.setBounds(new Rectangle(15, 169, 211, 25));
        }
        return formatComboBox;
    }
    
}
