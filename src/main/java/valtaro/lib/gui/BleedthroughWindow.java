/*
 * A non-resizable dialog that subtracts a whole-number percentage of one channel from another: two
 * combo boxes pick the channels, a spinner sets _ratio, and a label shows the resulting equation.
 * Measure, Preview, Apply and closing the window all pass the work to the BleedthroughCallback
 * given to setCallback, which must be set before any of them happens. stateModified links these
 * calls: the first Preview after construction or after an Apply saves the image state, later
 * Previews do not save again, Apply commits and clears the flag, and closing with the flag set
 * reverts.
 */
package valtaro.lib.gui;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/** A simple bleedthrough correction based on a ratio of one channel
  * subtracted from another.
  */

public class BleedthroughWindow extends JDialog implements ActionListener, ChangeListener {

    /**
     * Both combo boxes are built from these names, and each gets its own model, so their
     * selections are independent.
     */
    Vector _channels = new Vector(10);
    JComboBox _channelone_box;
    JComboBox _channeltwo_box;
    JLabel _channelone_label;
    JLabel _channeltwo_label;
    JLabel _equation_label;
    JLabel _ratio_label;
    JLabel _percentage_label;
    JSpinner _ratioEntry_spinner;
    SpinnerNumberModel _ratioEntry_spinnerModel;
    JButton _measureRatio_button;
    JButton _apply_button;
    JButton _preview_button;
    /**
     * A percentage from 1 to 100 kept as an int; it is divided by 100 only when it is passed to
     * previewChanges.
     */
    int _ratio = 1;
    BleedthroughCallback _callback;

    /**
     * Set by Preview and cleared by Apply. It decides whether Preview must call saveRGBState and
     * whether closing must call revertRGBState.
     */
    boolean stateModified = false;    /** was the state modified since the preview change */
    

	/** parent is the parent Frame.
	  * names are the names of the channels */
    public BleedthroughWindow(Frame parent, String[] names) {

	int i;

	/** The Dialog stuff */

	for (i=0; i < names.length; i++) {
	    _channels.add(names[i]);
	}

	Container myContainer = this.getContentPane();

	/** create the stuff */

	/** the combobexs */
	_channelone_box = new JComboBox(_channels);
	_channeltwo_box = new JComboBox(_channels);
   
	/** and the labels */
	_channelone_label = new JLabel("Channel 1");
	_channeltwo_label = new JLabel("Channel 2");
	_equation_label = new JLabel("_ - _ * _ = _");
	_ratio_label = new JLabel("Ratio");

	/** And the number entry */
	_ratioEntry_spinnerModel = new SpinnerNumberModel(1,1,100,1);
	_ratioEntry_spinner = new JSpinner(_ratioEntry_spinnerModel);
	_percentage_label = new JLabel("%");
 
	_measureRatio_button = new JButton("Measure");
	_apply_button = new JButton("Apply");
	_preview_button = new JButton("Preview");

	_channelone_box.addActionListener(this);
	_channeltwo_box.addActionListener(this);
	_measureRatio_button.addActionListener(this);
	_apply_button.addActionListener(this);
	_preview_button.addActionListener(this);

	// Spinner edits, including the value set by Measure, arrive in stateChanged, which keeps
	// _ratio and the label in step.
	_ratioEntry_spinner.addChangeListener(this);

	// JDialog hides itself on close by default, so this hook is where a preview that was not
	// applied gets undone.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    onClosing();
		}
	    });

	/** lay 'em out */
	
	SpringLayout layout = new SpringLayout();
	myContainer.setLayout(layout);

	myContainer.add(_channelone_box);
	myContainer.add(_channeltwo_box);
	myContainer.add(_channelone_label);
	myContainer.add(_channeltwo_label);
	myContainer.add(_ratio_label);
	myContainer.add(_ratioEntry_spinner);
	myContainer.add(_percentage_label);
	myContainer.add(_measureRatio_button);
	myContainer.add(_equation_label);
	myContainer.add(_apply_button);
	myContainer.add(_preview_button);

	/** And the spring layout stuff */

	layout.putConstraint(SpringLayout.WEST, _channelone_label,
			     5, SpringLayout.WEST, myContainer);
	layout.putConstraint(SpringLayout.NORTH, _channelone_label, 
			     5, SpringLayout.NORTH, myContainer);
	layout.putConstraint(SpringLayout.WEST, _channelone_box, 
			     10, SpringLayout.EAST, _channelone_label);
	layout.putConstraint(SpringLayout.NORTH, _channelone_box, 
			     0, SpringLayout.NORTH, _channelone_label);
	// Giving each label the height of its box lines the text up with the box on the same row; the
	// ratio row does the same against the Measure button below.
	layout.getConstraints(_channelone_label).setHeight(layout.getConstraints(_channelone_box).getHeight());

 	layout.putConstraint(SpringLayout.WEST, _channeltwo_label,
			     0, SpringLayout.WEST, _channelone_label); 
 	layout.putConstraint(SpringLayout.NORTH, _channeltwo_label,
			     5, SpringLayout.SOUTH, _channelone_label);
   	layout.putConstraint(SpringLayout.WEST, _channeltwo_box, 
			     10, SpringLayout.EAST, _channeltwo_label);
	layout.putConstraint(SpringLayout.NORTH, _channeltwo_box, 
			     0, SpringLayout.NORTH, _channeltwo_label);
   	layout.getConstraints(_channeltwo_label).setHeight(layout.getConstraints(_channeltwo_box).getHeight());
 
 	layout.putConstraint(SpringLayout.WEST, _ratio_label,
			     0, SpringLayout.WEST, _channelone_label);
  	layout.putConstraint(SpringLayout.NORTH, _ratio_label,
			     10, SpringLayout.SOUTH, _channeltwo_label);
 
   	layout.putConstraint(SpringLayout.WEST, _ratioEntry_spinner, 
			     10, SpringLayout.EAST, _ratio_label);
  	layout.putConstraint(SpringLayout.NORTH, _ratioEntry_spinner,
			     0, SpringLayout.NORTH, _ratio_label);

   	layout.putConstraint(SpringLayout.WEST, _percentage_label,
			     5, SpringLayout.EAST, _ratioEntry_spinner);
  	layout.putConstraint(SpringLayout.NORTH, _percentage_label, 
			     0, SpringLayout.NORTH, _ratioEntry_spinner);

    	layout.putConstraint(SpringLayout.WEST, _measureRatio_button, 
			     5, SpringLayout.EAST, _percentage_label);
    	layout.putConstraint(SpringLayout.NORTH, _measureRatio_button, 
			     0, SpringLayout.NORTH, _percentage_label);
    
    	Spring sheight = layout.getConstraints(_measureRatio_button).getHeight();
	layout.getConstraints(_percentage_label).setHeight(sheight);
    	layout.getConstraints(_ratioEntry_spinner).setHeight(sheight);
    	layout.getConstraints(_ratio_label).setHeight(sheight);
     
   	layout.putConstraint(SpringLayout.WEST, _equation_label, 
			     0, SpringLayout.WEST, _ratio_label);
  	layout.putConstraint(SpringLayout.NORTH, _equation_label, 
			     10, SpringLayout.SOUTH, _ratio_label);

    	// The right edge follows the equation label and the bottom follows Apply, so pack sizes
    	// the dialog from these two.
    	layout.putConstraint(SpringLayout.EAST, myContainer, 
			     5, SpringLayout.EAST, _equation_label);

    	layout.putConstraint(SpringLayout.WEST, _preview_button, 
			     0, SpringLayout.WEST, _equation_label);
    	layout.putConstraint(SpringLayout.NORTH, _preview_button, 
			     10, SpringLayout.SOUTH, _equation_label);

    	layout.putConstraint(SpringLayout.WEST, _apply_button,
			     5, SpringLayout.EAST, _preview_button);
    	layout.putConstraint(SpringLayout.NORTH, _apply_button,
			     0, SpringLayout.NORTH, _preview_button);
    
    	layout.putConstraint(SpringLayout.SOUTH, myContainer, 
			     5, SpringLayout.SOUTH, _apply_button);

    	layout.getConstraints(_apply_button).setHeight(layout.getConstraints(_preview_button).getHeight());
    	layout.getConstraints(_apply_button).setWidth(layout.getConstraints(_preview_button).getWidth());

    	
    	this.setTitle("Bleedthrough Correction");

    	// With one name the default selection is left unset, so both boxes show that channel.
    	if (_channels.size() > 1) {
	    _channelone_box.setSelectedIndex(0);
	    // Box two starts on the second name so that the default equation names two different
	    // channels.
	    _channeltwo_box.setSelectedIndex(1);
    	}

	
    	// Sets the label text for the starting selections and ratio, replacing the placeholder.
    	updateEquationLabel();

    	this.setResizable(false);
    	this.pack();
    }
    
    /**
     * Visibility changes are queued to the event dispatch thread, so this can be called from any
     * thread and returns before the dialog appears or hides.
     */
    public void display(boolean onOff) {
	if (onOff) {
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				setVisible(true);
       	    	}
        });
	} else {
	    	SwingUtilities.invokeLater(new Runnable() {
			   public void run() {
				   setVisible(false);
			   }
		   });
	}
    }


    public void actionPerformed(ActionEvent e) {

	if (e.getSource() == _channelone_box) {
	    updateEquationLabel();

	} else if (e.getSource() == _channeltwo_box) {
	    updateEquationLabel();


	} else if (e.getSource() == _measureRatio_button) {
	    System.out.println("measure ratio button pushed");
	    // The callback's ratio for the selected channels is cast to int, which drops any fraction
	    // (37.8 becomes 37), and is used directly as the percentage. Setting the spinner then
	    // updates the label through stateChanged.
	    double ratio = _callback.requestRatio((String) _channelone_box.getSelectedItem(), 
						  (String) _channeltwo_box.getSelectedItem());
	    _ratio = (int) ratio;
	    _ratioEntry_spinner.setValue(new Integer(_ratio));

	} else if (e.getSource() == _apply_button) {
	    System.out.println("apply button pushed");
	    _callback.commitChanges();
	    // After a commit, the next Preview must save the newly committed image, so the flag is
	    // cleared.
	    stateModified = false;

	} else if (e.getSource() == _preview_button) {
	    System.out.println("preview button pushed");
	    // Only the first Preview since construction or the last Apply saves the image. A later
	    // revert therefore returns to the image as it was before that first preview, however many
	    // ratios were tried.
	    if (!stateModified) {
		_callback.saveRGBState();
	    }
	    stateModified = true;
	    // Here the percentage becomes a fraction: 25 is passed as 0.25.
	    _callback.previewChanges((String) _channelone_box.getSelectedItem(), 
				     (String) _channeltwo_box.getSelectedItem(), (double)_ratio/100.0);
	}
    }

    public void stateChanged(ChangeEvent e) {
	// Any change to the spinner, whether typed, stepped or set by Measure, updates _ratio and the
	// label text.
	_ratio = _ratioEntry_spinnerModel.getNumber().intValue();
	updateEquationLabel();
    }

    /**
     * Rebuilds the text from the current selections and _ratio. For example, channels A and B at
     * 25 give "A - B * 25% = A", because the equation names channel one as its result.
     */
    public void updateEquationLabel() {
	String channelOne = (String) _channelone_box.getSelectedItem();
	String channelTwo= (String) _channeltwo_box.getSelectedItem();
	_equation_label.setText(channelOne + " - " +
				channelTwo + " * " +
				_ratio + "% = " +
				channelOne);
    }

    /**
     * Reverts only when a Preview has saved state and no Apply has followed it.
     */
    public void onClosing() {
	if (stateModified) {
	    _callback.revertRGBState();
	}
    }

    public void setCallback(BleedthroughCallback bc) {
	_callback = bc;
    }
}
