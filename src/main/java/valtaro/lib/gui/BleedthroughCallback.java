package valtaro.lib.gui;

public interface BleedthroughCallback {

	/**
	 * Returns a percentage; the window truncates it to an int before showing it in the spinner.
	 */
	public double requestRatio(String C1Name, String C2Name);

	public void previewChanges(String C1Name, String C2Name, double ratio);
	
	public void commitChanges();

	/** Since the preview changes the underlying image data, 
	  * you need to be able to save and revert back to the 
	  * image state before the preview. */
	public void saveRGBState();
	public void revertRGBState();
}
