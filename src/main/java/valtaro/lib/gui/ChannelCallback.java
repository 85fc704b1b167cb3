package valtaro.lib.gui;

public interface ChannelCallback {

	/** a constant to identify which channel to change. */
    public static final int REDCHANNEL = 0;
    public static final int GREENCHANNEL = 1;
    public static final int BLUECHANNEL = 2;

    public void channelsChanged(int whichOne, String which);
}
