package valtaro.lib.mosaic.metadata;

import ij.IJ;
import ij.gui.GenericDialog;
import ij.io.SaveDialog;
import ij.plugin.PlugIn;

import java.io.FileWriter;
import java.io.IOException;

/** Piece File Gneration class.
    Calculate the piece information and write the results
    to disc.
 */
public class Piece_File_Generation implements PlugIn{
    /** Image resolution along x. */
    private int m_nXRes = 0;
    /** Image resolution along y. */
    private int m_nYRes = 0;
    /** The number of images along x. */
    private int m_nXImage = 0;
    /** The number of images along y. */
    private int m_nYImage = 0;
    /** Percent overlap between adjacent images (expressed as 0-100). */
    private double m_fOverlap = 0.0d;
    /** The name of the piece file. */
    public String m_szFileName = PieceIO.defaultName;
    /** The name of the ECD file. */
    public String m_szECDName = EcdIO.defaultName;

// ----------------------------------------------------------------------     
    /** Run the piece file gnerator. */
    @Override
    public void run(String arg) {
        if (!setUserValues()) return;
        SaveDialog SD = new SaveDialog("Saving supplementary files...", PieceIO.defaultName, "");
        if (SD.getDirectory() == null) {
            return;
        }
        try {
            calcAndOutput(SD.getDirectory());
        } catch (Exception e) {
            IJ.showMessage("Unable to save to file:" + e);
        }
        IJ.showStatus("Done saving supplementary files");
    }

// ----------------------------------------------------------------------     
    /** Set user image resolution values.
        @return False if the user cancelled.
    */
    private boolean setUserValues() {
        GenericDialog GDdial;
        GDdial = new GenericDialog("User input for piece file...");
        GDdial.addNumericField("Images in X", 1, 4);
        GDdial.addNumericField("Images in Y", 1, 4);
        GDdial.addNumericField("Image Resolution in X", 1, 4);
        GDdial.addNumericField("Image Resolution in Y", 1, 4);
        GDdial.addNumericField("Percent Overlap", 10, 2);
        GDdial.showDialog();
        if (GDdial.wasCanceled()) return false;
        m_nXImage = (int)GDdial.getNextNumber();
        m_nYImage = (int)GDdial.getNextNumber();
        m_nXRes = (int)GDdial.getNextNumber();
        m_nYRes = (int)GDdial.getNextNumber();
        m_fOverlap = GDdial.getNextNumber();
        return true;
    }

// ----------------------------------------------------------------------     
    /** Set image resolution values.
        @param nX The number of images along x.
        @param nY The number of images along y.
        @param nXRes Image resolution along x.
        @param nYRes Image resolution along y.
        @param fOverlap The percentage overlap between adjecent
        images (expressed as 0->100).
    */
    public void setValues(int nX, int nY, int nXRes, int nYRes,
                          double fOverlap) {
        m_nXImage = nX;
        m_nYImage = nY;
        m_nXRes = nXRes;
        m_nYRes = nYRes;
        m_fOverlap = fOverlap;
    }

// ----------------------------------------------------------------------     
    /** Calculate the piece infomation and write results to disc.
        @param szPathParam The save path.
        @throws IOException
    */
    public void calcAndOutput(String szPathParam) throws IOException {
        int nXCoord, nYCoord;
        nXCoord = 0;
        nYCoord = 0;
        int nMaxYCoord;
        nMaxYCoord = 0;

        // For 1024 pixels and 10 percent overlap this truncates 102.4 to 102.
        int nXPixelOverlap = (int)(m_nXRes * (m_fOverlap/100.0));
        int nYPixelOverlap = (int)(m_nYRes * (m_fOverlap/100.0));

        System.out.println(nXPixelOverlap + " " + nYPixelOverlap);
        System.out.println(m_nXRes + " " + m_nYRes);

        FileWriter FWObj;
        FileWriter FWECDObj;
        FWObj = new FileWriter(szPathParam + m_szFileName);
        FWECDObj = new FileWriter(szPathParam + m_szECDName);

        //make odd overlaps even
        if ((nXPixelOverlap % 2) == 1) nXPixelOverlap++;
        if ((nYPixelOverlap % 2) == 1) nYPixelOverlap++;

        //calc max y coord
        nMaxYCoord = (m_nYImage - 1) * (m_nYRes - nYPixelOverlap);
        nYCoord = nMaxYCoord;

        //write data to file
        for(int i=m_nYImage; i > 0; i--) {
            for(int j=0; j < m_nXImage; j++) {
                // Each entry is "x y 0", the layout PieceIO reads, with x rising along the row so
                // it can find the row breaks.
                FWObj.write(
                            String.valueOf(nXCoord) +
                            " " +
                            String.valueOf(nYCoord) +
                            " " +
                            "0" +
                            "\n");
                nXCoord += m_nXRes - nXPixelOverlap;
            }
            nYCoord -= m_nYRes - nYPixelOverlap;
            nXCoord=0;
        }

        //calculate edges
        int nXEdge = (m_nXImage - 1) * m_nYImage;
        int nYEdge = (m_nYImage - 1) * m_nXImage;

        //write empty ecd file
        FWECDObj.write(nXEdge + " " + nYEdge + "\n");

        // X and Y edges are written as zero displacement, one pair per line.
        for(int i=0; i < nXEdge; i++) {
            FWECDObj.write("0.000" + " " + "0.000" + "\n");
        }

        for(int j=0; j < nYEdge; j++) {
            FWECDObj.write("0.000" + " " + "0.000" + "\n");
        }

        FWECDObj.close();
        FWObj.close();
    }
}
