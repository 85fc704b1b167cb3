/*
 * A modeless dialog that assigns one channel name to each of red, green and blue through three
 * combo boxes, arranged as rows of a label and its box. Each change of selection sends the box's
 * ChannelCallback constant and the chosen name to the callback passed in at construction.
 * setChannel moves a box to a named channel from code; when that changes the selection, the change
 * reaches the callback the same way.
 */
package valtaro.lib.gui;

import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import valtaro.lib.util.SpringUtilities;

public class ChannelWindow  extends JDialog implements ActionListener {

    /**
     * A copy of the names that only setChannel uses, to turn a name into an index; the boxes
     * themselves are built from the array.
     */
    Vector _channels = new Vector(10);
    JComboBox red_box;
    JComboBox green_box;
    JComboBox blue_box;

    JLabel red_label;
    JLabel blue_label;
    JLabel green_label;

    ChannelCallback callback;

    public ChannelWindow(Frame parent, String[] channels, ChannelCallback newCallback) {
 
	// false makes the dialog modeless, so the main window stays usable while it is open.
	super(parent, "RGB selector", false);

	/** Copy into a vector */
	int i;
	for (i=0; i < channels.length; i++) {
	    _channels.add(channels[i]);
	}

	/** Make the combo boxes and put them in there. */
	red_box = new JComboBox(channels);
	green_box = new JComboBox(channels);
	blue_box = new JComboBox(channels);

	/** And the labels */
	red_label = new JLabel("Red Channel");
	blue_label = new JLabel("Blue Channel");
	green_label = new JLabel("Green Channel");

	/** And now we layout out the contents manually using SpringUtillities*/
	Container myContainer = this.getContentPane();

	myContainer.setLayout(new SpringLayout());
	
	red_box.addActionListener ( this);
	blue_box.addActionListener( this);
	green_box.addActionListener( this);
		

	myContainer.add( red_label);
	myContainer.add( red_box);
	myContainer.add( green_label);
	myContainer.add( green_box);
	myContainer.add( blue_label);
	myContainer.add( blue_box);

	// Labels and boxes are added in turn, so the 3 by 2 grid puts each label beside its box on one
	// row.
	SpringUtilities.makeCompactGrid(myContainer, 3, 2,
					6,6, 12,6);
	this.pack();

	callback = newCallback;
    }

    public void display(boolean onOff) {
	if (onOff) {
	    SwingUtilities.invokeLater(new Runnable() {
		    public void run() {
			setVisible(true);
		    }
		});
	 }
	 else {
	     SwingUtilities.invokeLater(new Runnable() {
		     public void run() {
			 setVisible(false);
		     }
		 });
	 }
     }
    
    /**
     * Finds the first index whose name equals channel. A name that is not in the list leaves ind
     * equal to the list size, which setSelectedIndex rejects with an IllegalArgumentException.
     * whichBox takes the ChannelCallback constants; any other value changes nothing.
     */
    public void setChannel(int whichBox, String channel) {
	
	/** first, find the channel index */
	int ind;
	for (ind  = 0; ind < _channels.size() && 
		 ((String) _channels.elementAt(ind)).equals(channel) == false; ind++);

	if (whichBox == callback.REDCHANNEL) {
	    red_box.setSelectedIndex(ind);
	}  
	else if (whichBox == callback.BLUECHANNEL) {
	    blue_box.setSelectedIndex(ind);
	} 
 	else if (whichBox == callback.GREENCHANNEL) {
 	    green_box.setSelectedIndex(ind);
	} 
    }
    
    public void actionPerformed(ActionEvent e) {
 	// Only the three combo boxes register this listener, so the cast holds.
 	JComboBox source = (JComboBox)(e.getSource());
 	
 	
 	if (source == red_box) {
 	    callback.channelsChanged(ChannelCallback.REDCHANNEL, 
 				     (String)source.getSelectedItem());
 	} else if (source == green_box) {
 	    callback.channelsChanged(ChannelCallback.GREENCHANNEL, 
 				     (String)source.getSelectedItem());
 	} else if (source == blue_box) {
 	    callback.channelsChanged(ChannelCallback.BLUECHANNEL, 
 				     (String)source.getSelectedItem());
 	}
     }
}
