package valtaro.lib.mosaic.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** Piece file I/O.
 *  piece file structure, one image per line:
 *    x y z
 */
public class PieceIO {
    /** Default piece filename of "Coordinate.txt". */
    public static final String defaultName = "Coordinate.txt";
    /** Piece file data array. */
    private double[][][] offsets;
    /** Number of images in X. */
    private int numX;
    /** Number of images in Y. */
    private int numY;

// ----------------------------------------------------------------------     
    /** Get the number of images in X and Y.
        @param inputFile The file to read.
        @return True if successful, otherwise false.
     */
    public boolean getXYnum(File inputFile) {
        String tempString;
        int xindex = 0, yindex = 0;
        String tempLine;
        BufferedReader BRobj;
        FileReader FRobj;

        try {
            FRobj = new FileReader(inputFile);
        } catch (FileNotFoundException e) {
            System.out.println("cant find file");
            return false;
        }
        BRobj = new BufferedReader(FRobj);
        double tempx, oldx = 0.0;

        try (BRobj) {
            // Scans x values only; an x that does not rise from one entry to the next marks a new
            // row, so rows must list x in rising order and a single column is one image a row.
            while ((tempLine = BRobj.readLine()) != null) {
                StringTokenizer chopper;
                chopper = new StringTokenizer(tempLine, " \t\n", false);
                try {
                    while (chopper.hasMoreTokens()) {
                        tempString = chopper.nextToken();
                        tempx = Double.parseDouble(tempString);
                        // The y and z tokens are read only to check that each entry has three
                        // fields.
                        tempString = chopper.nextToken();
                        tempString = chopper.nextToken();

                        if (xindex != 0 && tempx <= oldx) {
                            xindex = 0;
                            yindex++;
                        }
                        xindex++;
                        oldx = tempx;
                    }
                } catch (NoSuchElementException e) {
                    System.out.println("error reading the piece file," +
                                       "trying to get num of edges");
                    return false;
                }
            }
        } catch (IOException ioe) { return false; }

        // numX is the length of the last row, so every row is taken to hold as many images as the
        // last one.
        numX = xindex;
        // Rows are counted by the breaks between them, plus one; an empty file still gives numY 1
        // and numX 0.
        numY = yindex + 1;
        return true;
    }

// ----------------------------------------------------------------------     
    /** Read data from file
        @param inputFile The file to read data from.
        @return True if successful, otherwise false.
     */
    public boolean readFile(File inputFile) {
        int xindex = 0, yindex = 0;
        double tempx, tempy;
        String tempString=null, tempLine;
        BufferedReader BRobj;
        FileReader FRobj;

        // A first pass sizes the grid before the offsets array is built.
        if (getXYnum(inputFile) != true) { return false; }

        try {
            FRobj = new FileReader(inputFile);
        } catch (FileNotFoundException e) {
            return false;
        }
        BRobj = new BufferedReader(FRobj);
        // The reader opened just above is closed unused; the file is opened again below.
        try { BRobj.close(); } catch (IOException e) { return false; }
        offsets = new double[numX][numY][2];

        try {
            FRobj = new FileReader(inputFile);
        } catch (FileNotFoundException e) {
            return false;
        }
        BRobj = new BufferedReader(FRobj);

        try (BufferedReader BRclose = BRobj) {
            while ((tempLine = BRobj.readLine()) != null) {
                StringTokenizer chopper;
                chopper = new StringTokenizer(tempLine, " \t\n", false);
                try {
                    while (chopper.hasMoreTokens()) {
                        tempString = chopper.nextToken();
                        tempx = Double.parseDouble(tempString);
                        tempString = chopper.nextToken();
                        tempy = Double.parseDouble(tempString);
                        tempString = chopper.nextToken();

                        // Same row break rule as getXYnum: x not above the previous image in this
                        // row starts a new row.
                        if (xindex != 0 && tempx <= offsets[xindex-1][yindex][0]){
                            xindex = 0;
                            yindex++;
                        }
                        offsets[xindex][yindex][0] = tempx;
                        offsets[xindex][yindex][1] = tempy;
                        xindex++;
                    }
                } catch (NoSuchElementException nsee) {
                    // Here a short entry only ends that line; the read goes on and still returns
                    // true.
                    System.out.println("error reading the piece file, " +
                                       "trying toset offsets");
                }
            }
        } catch(IOException ioe) { return false; }
        
        return true;
    }

// ----------------------------------------------------------------------     
    /** Get the offsets array, offsets[x][y][offset]. Offset
        key; 0-->x offset, 1-->y offset.
        @return The offsets array.
     */
        public double[][][] getOffsets() {
        return offsets;
    }

// ----------------------------------------------------------------------     
    /** Get the number of images in X.
        @return The number of images in X.
    */
    public int getXImages() {
        return numX;
    }

// ----------------------------------------------------------------------     
    /** Get the number of images in Y.
        @return The number of images in Y.
    */
    public int getYImages() {
        return numY;
    }
}
