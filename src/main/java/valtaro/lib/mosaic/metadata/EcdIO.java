package valtaro.lib.mosaic.metadata;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/** ECD file I/O.
 *  ECD file structure:
 *    num_x_edges num_y_edges
 *
 *    edge 0
 *    edge 1
 *    edge 2
 *    .
 *    .
 *    edge n
 *
 *    edge n+1
 *    edge n+2
 *    edge n+3
 *    .
 *    .
 *    edge (2*n)+1
 */
public class EcdIO {
    /** Default ECD file name, edgeout.ecd. */
    public static final String defaultName = "edgeout.ecd";
    /** X edge displacement data. */
    private double[][][] displacementsX;
    /** Y edge displacement data. */
    private double[][][] displacementsY;
    /** Number of X edges. */
    private int nXEdges;
    /** Number of Y edges. */
    private int nYEdges;
    /** Number of X images. */
    private int nXImages;
    /** Number of Y images. */
    private int nYImages;
    
// ----------------------------------------------------------------------     
    /** Set the number of images.
        @param nx The number of images along x.
        @param ny The number of images along y.
    */
    public void setNumImages(int nx, int ny) {
        nXImages = nx;
        nYImages = ny;
    }
    
// ----------------------------------------------------------------------     
    /** Read ECD file contents into memmory.
        @param inputFile The file to read into memmory.
        @return True if successful, otherwise false.
    */
    public boolean readFile(File inputFile) {
        int xindex = 1, yindex = 0;
        int xindex1 = 0, yindex1 = 1, nCounter = 0;
        double tempx, tempy;
        String tempLine, tempString;
        BufferedReader BRobj;        

        // Both arrays are sized from the image counts given to setNumImages, so that must be
        // called first; with zero images every edge write below goes out of bounds.
        displacementsX = new double[nXImages][nYImages][2];
        displacementsY = new double[nXImages][nYImages][2];

        FileReader FRobj;
        try {
            FRobj = new FileReader(inputFile);
        } catch (FileNotFoundException e) {
            return false;
        }
        BRobj = new BufferedReader(FRobj);

        try (BRobj) {
            if ((tempLine = BRobj.readLine()) != null) {
                StringTokenizer chopper;
                chopper = new StringTokenizer(tempLine, " \t\n", false);
                try {
                    tempString = chopper.nextToken();
                    nXEdges = Integer.parseInt(tempString);
                    tempString = chopper.nextToken();
                    nYEdges = Integer.parseInt(tempString);
                 } catch (NoSuchElementException e) { }
            }
            // A missing or short header leaves the edge counts at their earlier values (0 on a new
            // object), so for a 3x2 grid the header must read "4 3": (3-1)*2 X edges and (2-1)*3 Y
            // edges.
            if ( !((nXImages-1)*nYImages == nXEdges
                         && (nYImages-1)*nXImages == nYEdges) ) {
                System.out.println("ECD 2file does not match the Coordinate.txt file");
                return false;
            }
            // Each value pair is consumed in order: the first nXEdges pairs are X edges, all later
            // pairs are Y edges, whatever the line breaks are.
            while ((tempLine = BRobj.readLine()) != null) {
                StringTokenizer chopper;
                chopper = new StringTokenizer(tempLine, " \t\n", false);
                try {
                    while (chopper.hasMoreTokens()) {
                        tempString = chopper.nextToken();
                        tempx = Double.parseDouble(tempString);
                        // A token without a partner throws NoSuchElementException and the whole
                        // read fails.
                        tempString = chopper.nextToken();
                        tempy = Double.parseDouble(tempString);

                        if (nCounter < nXEdges) {
                            // X edges run along a row from column 1, since column 0 has no left
                            // neighbour, then wrap to the next row.
                            if (xindex >= nXImages) {
                                xindex = 1;
                                yindex++;
                            }
                            // Rows are stored flipped: file row 0 lands at y index nYImages-1, so
                            // the file lists the top row first.
                            displacementsX[xindex][(nYImages - yindex) - 1][0] = tempx;
                            displacementsX[xindex][(nYImages - yindex) - 1][1] = tempy;
                            nCounter++;
                            xindex++;
                        } else {
                            // Y edges run down a column from row 1, then wrap to the next column;
                            // the counter starts at 1 because row 0 has no neighbour in that
                            // direction.
                            if (yindex1 >= nYImages) {
                                yindex1 = 1;
                                xindex1++;
                            }
                            // Y edges are not counted, so extra pairs past nYEdges run off the end
                            // of the array and throw.
                            displacementsY[xindex1][(nYImages - yindex1) - 1][0] = tempx;
                            displacementsY[xindex1][(nYImages - yindex1) - 1][1] = tempy;
                            yindex1++;
                        }
                    }
                } catch (NoSuchElementException nsoee) {
                    return false;
                }
            }
        } catch (IOException ioe) { return false; }
        
        return true;
    }

// ----------------------------------------------------------------------     
    /** Update ECD file using in memmory data.
        @param updateFile The file to update.
        @return True if successful, otherwise false.
    */
    public boolean updateFile(File updateFile) {       
        System.out.println("Saving file: " + updateFile.getAbsolutePath());

        try (FileWriter FWobj = new FileWriter(updateFile.getAbsolutePath())) {
            DecimalFormat makeneat = new DecimalFormat("##0.000");

            if (FWobj == null) {
                System.out.println("Unable to write to file: " + updateFile.getAbsolutePath());
                return false;
            } else {
                // The header echoes the counts from the last read, so it matches the rows below
                // only when the grid matches that file.
                FWobj.write(nXEdges + " " + nYEdges + "\n");
                
                // Same order and row flip as readFile, so a read followed by an update writes the
                // same edges back, rounded to three decimals.
                for(int nY = 0; nY < nYImages; nY++) {
                    for(int nX = 1; nX < nXImages; nX++) {
                        FWobj.write(makeneat.format
                                    (displacementsX[nX][(nYImages - nY) - 1][0])
                                    + " " + makeneat.format
                                    (displacementsX[nX][(nYImages - nY) - 1][1])
                                    + "\n");
                    }
                }
                // Column by column, skipping row index 0, mirroring the Y edge layout in readFile.
                for(int nX = 0; nX < nXImages; nX++) {
                    for(int nY = 1; nY < nYImages; nY++) {
                        FWobj.write(makeneat.format
                                    (displacementsY[nX][(nYImages - nY) - 1][0])
                                    + " " + makeneat.format
                                    (displacementsY[nX][(nYImages - nY) - 1][1])
                                    + "\n");
                    }
                }
            }
        } catch (IOException ie) { return false; }

        return true;
    }
    
// ----------------------------------------------------------------------     
    /** Get displacement data for X edges.
        @return An array containing
        the X displacement data.
    */
    public double[][][] getDisplacementsX() {
        // The internal array itself is returned, so the caller's changes show up in the next
        // update.
        return displacementsX;
    }
  
// ----------------------------------------------------------------------     
    /** Get displacement data for Y edges.
        @return An array containing
        the Y displacement data.
    */
    public double[][][] getDisplacementsY() {
        return displacementsY;
    }

// ----------------------------------------------------------------------     
    /** Set displacement data for X edges.
        @param dispX Array containing displacement data.
    */
    public void setDisplacementsX(double[][][] dispX) {
        // Copies values into the existing arrays, so readFile must have allocated them first;
        // dispX must be at least nXImages by nYImages by 2.
        for(int y = 0; y < nYImages; y++) {
            for(int x = 0; x < nXImages; x++) {
                displacementsX[x][y][0] = dispX[x][y][0];
                displacementsX[x][y][1] = dispX[x][y][1];
            }
        }
    }

// ----------------------------------------------------------------------     
    /** Set displacement data for Y edges.
        @param dispY Array containing displacement data.
    */
    public void setDisplacementsY(double[][][] dispY) {
        for(int y = 0; y < nYImages; y++) {
            for(int x = 0; x < nXImages; x++) {
                displacementsY[x][y][0] = dispY[x][y][0];
                displacementsY[x][y][1] = dispY[x][y][1];
            }    
        }      
    }

// ----------------------------------------------------------------------     
    /** Get the number of x edges.
        @return The number of X edges.
    */
    public int getXEdges() {
        return nXEdges;
    }

// ----------------------------------------------------------------------     
    /** Get the number of y edges.
        @return The number of Y edges.
    */
    public int getYEdges() {
        return nYEdges;
    }
}
