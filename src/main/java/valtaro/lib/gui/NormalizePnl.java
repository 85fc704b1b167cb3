/*
 * Collects the settings for a normalize step: which of four channels to process, a background
 * image choice, an offset image choice, and a Gaussian filter size. The constructor builds every
 * component with absolute pixel bounds. The caller then fills the two combos through
 * setBackgroundOptions and setOffsetOptions, may disable channels past the number available, and
 * reads back the checkbox states, combo indices and filter size.
 */
package valtaro.lib.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * JPanel for the UI of the Normalize Plugin module
 *
 */
public class NormalizePnl extends JPanel {
    
    private JCheckBox _chan1CheckBox = null;
    private JCheckBox _chan2CheckBox = null;
    private JCheckBox _chan3CheckBox = null;
    private JCheckBox _chan4CheckBox = null;
    private JLabel _chanLabel = null;
    private JLabel _algorithmsLabel = null;
    private JTextField _gaussianTextInput = null;
    private JLabel _gaussianLabel = null;
    private JLabel _backgroundLabel = null;
    private JLabel _offsetLabel = null;
    private JComboBox _offsetOptionsCombo = null;
    private JComboBox _backgroundOptionsCombo = null;
    
    /**
     * The panel never adds these itself. Both combos stay empty until the caller passes options
     * in, and an index read back matches a position in this array only if this array was passed.
     */
    public static final String[] BACKGROUND_OPTIONS = new String[]{"none", "avg projection", "select file..."};
    
    public static final String[] OFFSET_OPTIONS = new String[]{"none", "avg projection", "select file..."};
    
    /**
     * This is the default constructor
     *
     */
    public NormalizePnl() {
        super();
        initialize();
    }
    
    /**
     * Handy method... just pass in the total number of channels and any above this channel will
     * be disabled
     */
    public void disableChannel(int channel) {
        // Counts outside 1..4 are ignored.
        if (channel > 4 || channel < 1) return;
        
        // disableChannel(2) disables channels 3 and 4, and channel 1 is never disabled. Boxes are
        // only ever disabled here, so a later call with a larger count leaves earlier boxes
        // disabled.
        if (channel < 2) this._chan2CheckBox.setEnabled(false);
        if (channel < 3) this._chan3CheckBox.setEnabled(false);
        if (channel < 4) this._chan4CheckBox.setEnabled(false);
        
    }
    
    /**
     * This method initializes this
     *
     */
    private void initialize() {
        _offsetLabel = new JLabel();
        _offsetLabel.setBounds(new Rectangle(48, 180, 75, 16));
        _offsetLabel.setText("Offset Image");
        _backgroundLabel = new JLabel();
        _backgroundLabel.setBounds(new Rectangle(13, 152, 110, 16));
        _backgroundLabel.setText("Background Image");
        _gaussianLabel = new JLabel();
        _gaussianLabel.setBounds(new Rectangle(9, 212, 120, 16));
        _gaussianLabel.setText("Gaussian Filter size");
        _algorithmsLabel = new JLabel();
        _algorithmsLabel.setBounds(new Rectangle(8, 125, 119, 16));
        _algorithmsLabel.setText("Algorithm Options");
        _chanLabel = new JLabel();
        _chanLabel.setBounds(new Rectangle(8, 10, 141, 16));
        _chanLabel.setText("Channels to process...");
        // With the null layout each component is placed by its own bounds rectangle.
        this.setLayout(null);
        this.setSize(274, 242);
        this.setPreferredSize(new Dimension(274,232));
        this.add(get_chan1CheckBox(), null);
        this.add(get_chan2CheckBox(), null);
        this.add(get_chan3CheckBox(), null);
        this.add(get_chan4CheckBox(), null);
        this.add(_chanLabel, null);
        this.add(_algorithmsLabel, null);
        this.add(get_offsetOptionsCombo(), null);
        this.add(get_gaussianTextInput(), null);
        this.add(_gaussianLabel, null);
        this.add(_backgroundLabel, null);
        this.add(_offsetLabel, null);
        this.add(get_backgroundOptionsCombo(), null);
    }
    
    private JCheckBox get_chan1CheckBox() {
        if (_chan1CheckBox == null) {
            _chan1CheckBox = new JCheckBox();
            _chan1CheckBox.setBounds(new Rectangle(13, 28, 81, 21));
            _chan1CheckBox.setText("Channel 1");
        }
        return _chan1CheckBox;
    }
    
    private JCheckBox get_chan2CheckBox() {
        if (_chan2CheckBox == null) {
            _chan2CheckBox = new JCheckBox();
            _chan2CheckBox.setBounds(new Rectangle(13, 51, 81, 21));
            _chan2CheckBox.setText("Channel 2");
        }
        return _chan2CheckBox;
    }
    
    private JCheckBox get_chan3CheckBox() {
        if (_chan3CheckBox == null) {
            _chan3CheckBox = new JCheckBox();
            _chan3CheckBox.setBounds(new Rectangle(13, 74, 81, 21));
            _chan3CheckBox.setText("Channel 3");
        }
        return _chan3CheckBox;
    }
    
    private JCheckBox get_chan4CheckBox() {
        if (_chan4CheckBox == null) {
            _chan4CheckBox = new JCheckBox();
            _chan4CheckBox.setBounds(new Rectangle(13, 97, 81, 21));
            _chan4CheckBox.setText("Channel 4");
        }
        return _chan4CheckBox;
    }
    
    private JTextField get_gaussianTextInput() {
        if (_gaussianTextInput == null) {
            _gaussianTextInput = new JTextField();
            _gaussianTextInput.setBounds(new Rectangle(139, 210, 35, 20));
            // The filter size starts at 3.
            _gaussianTextInput.setText("3");
        }
        return _gaussianTextInput;
    }
    
    /**
     * This method initializes _offsetOptionsCombo
     *
     * @return JComboBox
     */
    private JComboBox get_offsetOptionsCombo() {
        if (_offsetOptionsCombo == null) {
            _offsetOptionsCombo = new JComboBox();
            _offsetOptionsCombo.setBounds(new Rectangle(139, 176, 128, 25));
        }
        return _offsetOptionsCombo;
    }
    
    /**
     * This method initializes _backgroundOptionsCombo
     *
     * @return JComboBox
     */
    private JComboBox get_backgroundOptionsCombo() {
        if (_backgroundOptionsCombo == null) {
            _backgroundOptionsCombo = new JComboBox();
            _backgroundOptionsCombo.setBounds(new Rectangle(139, 148, 128, 25));
        }
        return _backgroundOptionsCombo;
    }
    
    
    /**
     * All four boxes start unchecked. A disabled box keeps whatever selection it had, and that
     * selection is still reported.
     */
    public boolean getChannel1Status() {
        return _chan1CheckBox.isSelected();
    }
    
    public boolean getChannel2Status() {
        return _chan2CheckBox.isSelected();
    }
    
    public boolean getChannel3Status() {
        return _chan3CheckBox.isSelected();
    }
    
    public boolean getChannel4Status() {
        return _chan4CheckBox.isSelected();
    }
    
    
    /**
     * Returns -1 while the combo has no options.
     */
    public int getSelectedOffsetOption() {
        return _offsetOptionsCombo.getSelectedIndex();
    }
    
    /**
     * Returns -1 while the combo has no options.
     */
    public int getSelectedBackgroundOption() {
        return _backgroundOptionsCombo.getSelectedIndex();
    }
    
    /**
     * Text that is not a plain integer, including text with surrounding spaces, makes the Integer
     * constructor throw NumberFormatException.
     */
    public int getGaussianSize() {
        int val = (new Integer(_gaussianTextInput.getText())).intValue();
        // Even sizes are raised to the next odd number: 4 becomes 5, 0 becomes 1 and -4 becomes
        // -3. Odd sizes such as 3 are returned as they are.
        if (val%2 == 0) val++;
        return val;
    }
    
    /**
     * Add a list of options to the background combobox
     *
     * @param options
     */
    public void setBackgroundOptions(String[] options) {
        
        if (options == null) return;
        
        // Options are appended, so calling this twice lists them twice.
        for (int i = 0; i < options.length; i++)
            _backgroundOptionsCombo.addItem(options[i]);
    }
    
    /**
     * Add a list of options to the offset options combobox
     *
     * @param options
     */
    public void setOffsetOptions(String[] options) {
        
        if (options == null) return;
        
        // Options are appended, so calling this twice lists them twice.
        for (int i = 0; i < options.length; i++)
            _offsetOptionsCombo.addItem(options[i]);
    }
}
