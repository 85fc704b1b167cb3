/*
 * A fixed-size panel with four check boxes that choose the channels to stitch and a combo box that
 * chooses one channel to auto align. initialize creates each child once through the lazy getters
 * and places it at fixed bounds. disableChannel, addChannelChoices and the status getters use the
 * fields directly, so they depend on the constructor having run initialize first.
 */
package valtaro.lib.gui;

import java.awt.Dimension;
import java.awt.Rectangle;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class AlignAndStitchPnl extends JPanel
{
	private JCheckBox _chan1CB = null;
	private JCheckBox _chan2CB = null;
	private JCheckBox _chan3CB = null;
	private JCheckBox _chan4CB = null;
	private JComboBox _autoAlignSelect = null;
	private JLabel _autoAlignLbl = null;
	private JLabel _stitchLbl = null;
	
	/**
	 * The index matches the channel number, with "None" at 0, so a combo index from this list is
	 * also a channel number.
	 */
	public static String[]  _channels = { "None", "Channel 1", "Channel 2", "Channel 3", "Channel 4"};

	public AlignAndStitchPnl() {
		super();
		initialize();
	}
	
	private void initialize() {
		_stitchLbl = new JLabel();
		_stitchLbl.setBounds(new Rectangle(11, 12, 151, 16));
		_stitchLbl.setText("Channel(s) to stitch...");
		_autoAlignLbl = new JLabel();
		_autoAlignLbl.setBounds(new Rectangle(11, 127, 129, 16));
		_autoAlignLbl.setText("Channel to auto align...");
		// With no layout manager the bounds set on each child are final; the preferred size tells
		// an enclosing layout how much room the panel needs.
		this.setLayout(null);
		this.setSize(171, 185);
		this.setPreferredSize(new Dimension(171, 185));
		this.add(get_chan1CB(), null);
		this.add(get_chan2CB(), null);
		this.add(get_chan3CB(), null);
		this.add(get_chan4CB(), null);
		this.add(get_autoAlignSelect(), null);
		this.add(_autoAlignLbl, null);
		this.add(_stitchLbl, null);
	}

	/**
	 * Disables every box numbered above num and leaves box 1 and the boxes up to num as they are.
	 * For example, 2 disables boxes 3 and 4, 4 disables none, and values outside 1 to 4 do
	 * nothing.
	 */
	public void disableChannel(int num) {
		if (num >= 5 || num < 1) return;
		if (num < 2) {
			_chan2CB.setEnabled(false);
		}
		if (num < 3) {
			_chan3CB.setEnabled(false);
		}
		if (num < 4) {
			_chan4CB.setEnabled(false);
		}
	}
	/**
	 * Rebuilds the list from "None" up to _channels[maxChannelIdx], so 2 gives None, Channel 1,
	 * Channel 2. A value above 4 makes the array read throw, and a negative value leaves the list
	 * empty.
	 */
	public void addChannelChoices(int maxChannelIdx)
	{
		_autoAlignSelect.removeAllItems();
		for (int i = 0; i <= maxChannelIdx; i++) {
			_autoAlignSelect.addItem(_channels[i]);
		}
	}
	public boolean getChannel1Status() {
		return(_chan1CB.isSelected());
	}
	public boolean getChannel2Status() {
		return(_chan2CB.isSelected());
	}
	public boolean getChannel3Status() {
		return(_chan3CB.isSelected());
	}
	public boolean getChannel4Status() {
		return(_chan4CB.isSelected());
	}
	public boolean getChannelStatus(int num)
	{
		if (num == 1) return(getChannel1Status());
		if (num == 2) return(getChannel2Status());
		if (num == 3) return(getChannel3Status());
		if (num == 4) return(getChannel4Status());
		return(false);
	}
	/**
	 * Item 0 is "None", so 0 means no channel and 1 to 4 give the channel number; an empty list
	 * gives -1.
	 */
	public int getChannelToAlign()
	{
		return(_autoAlignSelect.getSelectedIndex());
	}
	
	private JCheckBox get_chan1CB() {
		if (_chan1CB == null) {
			_chan1CB = new JCheckBox();
			_chan1CB.setText("Channel 1");
			_chan1CB.setBounds(new Rectangle(16, 30, 81, 24));
		}
		return _chan1CB;
	}
	private JCheckBox get_chan2CB() {
		if (_chan2CB == null) {
			_chan2CB = new JCheckBox();
			_chan2CB.setBounds(new Rectangle(16, 55, 81, 24));
			_chan2CB.setText("Channel 2");
		}
		return _chan2CB;
	}
	private JCheckBox get_chan3CB() {
		if (_chan3CB == null) {
			_chan3CB = new JCheckBox();
			_chan3CB.setBounds(new Rectangle(16, 77, 81, 24));
			_chan3CB.setText("Channel 3");
		}
		return _chan3CB;
	}
	private JCheckBox get_chan4CB() {
		if (_chan4CB == null) {
			_chan4CB = new JCheckBox();
			_chan4CB.setBounds(new Rectangle(16, 99, 81, 24));
			_chan4CB.setText("Channel 4");
		}
		return _chan4CB;
	}
	private JComboBox get_autoAlignSelect() {
		if (_autoAlignSelect == null) {
			_autoAlignSelect = new JComboBox();
			_autoAlignSelect.setBounds(new Rectangle(16, 148, 145, 25));
		}
		return _autoAlignSelect;
	}

}
