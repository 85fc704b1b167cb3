/*
 * Reads the main header of a chosen RTS 2000 .img file and prints its contents into ImageJ text
 * windows. After the header is read, two yes/no prompts decide whether extra windows for laser
 * powers and frame times are created; the header window is always made. Each sequence is read by
 * calling the sequence header and footer readers on the one nikonStruct with no index, so each
 * pass advances it to the next sequence. The fields printed afterwards describe that sequence.
 */
package valtaro.lib.io.RTS2000;

import ij.IJ;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;
import ij.text.TextWindow;

import javax.swing.JOptionPane;

public class Get_IMG_Parameters implements PlugIn {

    public void run(String arg) {
        String szDirectory, szFileName;
        OpenDialog ODdial = new OpenDialog("Open *.img file...", arg);
        szDirectory = ODdial.getDirectory();
        szFileName = ODdial.getFileName();
        // Either value is null when the dialog is dismissed, and nothing has been read from the
        // file at this point.
        if (szDirectory == null || szFileName == null) {
            IJ.showStatus("Get Montage Parameters RTS2000 canceled.");
            return;
        }

        nikonStruct fileInfo = new nikonStruct(szFileName, szDirectory);
        fileInfo.getMainHeader();
        boolean dispLaserPwr = false;
        boolean dispFrameTimes = false;
        // showConfirmDialog returns YES_OPTION, which is 0, for yes; any other answer, including
        // closing the prompt, leaves the flag false.
        dispFrameTimes = 0 == JOptionPane.showConfirmDialog(IJ.getInstance(), "Would you like to display the frame times?", "Get IMG Parameters...", JOptionPane.YES_NO_OPTION);
        dispLaserPwr = 0 == JOptionPane.showConfirmDialog(IJ.getInstance(), "Would you like to display the laser power at each image acquisition?", "Get IMG Parameters...", JOptionPane.YES_NO_OPTION);


        TextWindow timeOutput = null;
        TextWindow output = null;
        TextWindow laserOutput = null;

        output = new TextWindow("Header information", "", 400, 800);
        if (dispLaserPwr) {
            laserOutput = new TextWindow("Laser Powers", "", 400, 800);
        }
        if (dispFrameTimes) {
            timeOutput = new TextWindow("Time at each frame acq.", "", 400, 800);
        }

        output.append("File Version: " + Integer.toString(fileInfo.psVersion[0]) + "." + Integer.toString(fileInfo.psVersion[1]));
        output.append("Scope: RTS 2000");
        output.append("Number of Sequences: " + fileInfo.nTotSeqNum);
        for (int l = 0; l < fileInfo.nTotSeqNum; l++) {

            output.append("\n");

            //Get Sequence Header and Footer
            fileInfo.getSequenceHeader();
            fileInfo.getSequenceFooter();

            //Write Formatted Data to Screen
            output.append("Sequence: " + l + "\n");
            output.append(fileInfo.getMetadata());

            // The window exists only when the user answered yes, so this null check stands in for
            // the flag.
            if (laserOutput != null) {
                laserOutput.append("Sequence: " + l + "\n");

                for (int n = 0; n < fileInfo.laserPowers.length; n++) {
                    laserOutput.append("Laser Powers: " + n);
                    // The bound is images per channel by integer division: 60 images over 2
                    // channels give 30 rows per laser, and any remainder is dropped.
                    for (int k = 0; k < fileInfo.nCurNumImages / fileInfo.nCurNumChn; k++) {
                        laserOutput.append(k + "\t" + fileInfo.laserPowers[n][k] + "\n");
                    }
                }
            }
            if (timeOutput != null) {
                timeOutput.append("Sequence: " + l + "\n");
                for (int n = 0; n < fileInfo.frameTimes.length; n++) {
                    timeOutput.append(n + ": " + fileInfo.frameTimes[n].nStartTime + ", " + fileInfo.frameTimes[n].nEndTime + "\n");
                }
            }

        } //Loop back for next main sequence

        IJ.showStatus("Done");
    }
}
