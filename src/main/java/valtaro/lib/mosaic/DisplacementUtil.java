/*
 * Turns per-tile mosaic offsets and pairwise edge corrections into global tile positions, and
 * keeps the grid state so results can be written back later. Input arrives either through
 * readFiles, which loads a piece file and an ECD file, or through setOffsets and setDisplacements.
 * Both paths fill the shared arrays offsets, displacementsX and displacementsY, indexed [x][y][k],
 * where k 0 is used as the horizontal and k 1 as the vertical component. Positions come either
 * from chaining corrections row by row from the bottom (calculateTotalOffsetsN) or from an
 * EdgesOptimizer driven by edge scores (calculateTotalOffsetsSmart). normalizeCoordinates shifts a
 * result to start at zero and records its extent, and updateDisplacements, updateScores and
 * dumpToMatlab write state out to files.
 */
package valtaro.lib.mosaic;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DecimalFormat;

import valtaro.lib.algorithms.maxheap.EdgesOptimizer;
import valtaro.lib.mosaic.metadata.EcdIO;
import valtaro.lib.mosaic.metadata.PieceIO;

public class DisplacementUtil {
    
    private double [][][] offsets = null, displacementsY = null, displacementsX = null;
    /**
     * Chained positions computed by readFiles; null until readFiles succeeds, and never
     * normalised.
     */
    private double [][][] offsetswXY = null;
    private static String pieceerror = "Unable to open piece file";
    private static String ecderror = "Error while reading/writing to/from edgeout.ecd file";
    private static String eoerror = "Error while reading/writing to/from score.txt file";
    private static String noerror = "No errors";
    /**
     * Holds the message of the last failure; a later successful call does not reset it to noerror.
     */
    private String errorString = noerror;
    /**
     * -1 means the grid size is not set yet; nMaxX and nMaxY are recomputed by every
     * normalizeCoordinates and calculateTotalOffsetsN call.
     */
    private int nXImages = -1, nYImages = -1, nMaxX, nMaxY, nMaxXEdge, nMaxYEdge;
    /**
     * ECDobj and FECD are set by readFiles and reused by updateDisplacements; EO is replaced by
     * each calculateTotalOffsetsSmart call and read by updateScores.
     */
    private EcdIO ECDobj;
    private File FECD;
    private EdgesOptimizer EO;
    
    public DisplacementUtil (){
    }
    
    public void setOffsets (double [][][] offsetsParam){
        offsets = offsetsParam;
    }
    
    /**
     * The grid size comes from the first two dimensions of dXParam, so dYParam and the array given
     * to setOffsets must be at least that large; offsets are not set here.
     */
    public void setDisplacements (double [][][] dXParam, double [][][] dYParam){
        displacementsX = dXParam;
        displacementsY = dYParam;
        nXImages = displacementsX.length;
        nYImages = displacementsX[0].length;
    }
    
    /**
     * Null arguments return false without setting errorString. The ECD reader is sized from the
     * piece file, so the piece file must load first. On success, the chained positions are stored
     * in offsetswXY, and computing them also updates nMaxX and nMaxY.
     */
    public boolean readFiles (File piecefn, File ecdfn){
        if (piecefn == null || ecdfn == null) return false;
        PieceIO PRobj = new PieceIO ();
        if (!PRobj.readFile (piecefn)) {
            errorString = pieceerror;
            return false;
        }
        nXImages = PRobj.getXImages ();
        nYImages = PRobj.getYImages ();
        offsets = PRobj.getOffsets ();
        ECDobj = new EcdIO ();
        ECDobj.setNumImages (PRobj.getXImages (), PRobj.getYImages ());
        if (!ECDobj.readFile (ecdfn)) {
            errorString = ecderror;
            return false;
        }
        FECD = ecdfn;
        nMaxXEdge = ECDobj.getXEdges ();
        nMaxYEdge = ECDobj.getYEdges ();
        displacementsX = ECDobj.getDisplacementsX ();
        displacementsY = ECDobj.getDisplacementsY ();
        offsetswXY = calculateTotalOffsetsN (offsets, displacementsX, displacementsY);
        return true;
    }
    
    /**
     * The scores go straight to a new optimizer sized by the current nXImages and nYImages, not by
     * the array sizes. The result is normalised in place, which also updates nMaxX and nMaxY.
     */
    public double [][][] calculateTotalOffsetsSmart (double [][][] offsets, double [][][] displacementsX, double [][][] displacementsY, int [][] scoresX, int [][]scoresY){
        EO = new EdgesOptimizer (nXImages, nYImages, scoresX, scoresY);
        double [][][] newoffsets = EO.calculateDisplacements (offsets, displacementsX, displacementsY);
        return normalizeCoordinates (newoffsets);
    }
    
    public double [][][] calculateTotalOffsetsSmart (int [][] scoresX, int [][]scoresY){
        return calculateTotalOffsetsSmart (offsets, displacementsX, displacementsY, scoresX, scoresY);
    }
    
    public double [][][] calculateTotalOffsetsSmart (File scores){
        return calculateTotalOffsetsSmart (offsets, displacementsX, displacementsY, scores);
    }
    
    public double [][][] calculateTotalOffsetsSmart (double [][][] offsets, double [][][] displacementsX, double [][][] displacementsY, File scores){
        // EO is replaced before the read, even when the read then fails.
        EO = new EdgesOptimizer (nXImages, nYImages);
        // An unreadable score file returns null and leaves errorString unchanged.
        if (!EO.readFile (scores))  return null;
        double [][][] newoffsets = EO.calculateDisplacements (offsets, displacementsX, displacementsY);
        return normalizeCoordinates (newoffsets);
    }
    
    /**
     * Works in place and returns the same array. It first finds the smallest x and y over the grid
     * and subtracts them so both minima become 0, then records the truncated largest values.
     * Example: x values -5.5, 3.2 and 10 give minX -5.5, shifted values 0, 8.7 and 15.5, and nMaxX
     * 15.
     */
    public double [][][] normalizeCoordinates (double [][][] newoffsets){
        double minY = Double.MAX_VALUE;
        double minX = Double.MAX_VALUE;
        nMaxY = 0; nMaxX = 0;
        for (int i = 0; i < nXImages; i++)
            for (int j = 0; j < nYImages; j++){
                if (newoffsets[i][j][0] < minX) minX = newoffsets[i][j][0];
                if (newoffsets[i][j][1] < minY) minY = newoffsets[i][j][1];
            }
        for (int i = 0; i < nXImages; i++)
            for (int j = 0; j < nYImages; j++){
                newoffsets[i][j][0] -= minX;
                newoffsets[i][j][1] -= minY;
            }
        for (int i = 0; i < nXImages; i++)
            for (int j = 0; j < nYImages; j++){
                if (newoffsets[i][j][0] > nMaxX) nMaxX = (int)newoffsets[i][j][0];
                if (newoffsets[i][j][1] > nMaxY) nMaxY = (int)newoffsets[i][j][1];
            }
        return newoffsets;
    }
    
    public double [][][] calculateTotalOffsetsN (){
        // Unlike the three-argument form, this result starts at 0 on both axes.
        return normalizeCoordinates (calculateTotalOffsetsN (offsets, displacementsX, displacementsY));
    }
    
    // Chains offsets from the last row upwards; where the horizontal and vertical
    // estimates disagree by more than 2 pixels, the two are averaged.
    public double [][][] calculateTotalOffsetsN (double [][][] offsets, double [][][] displacementsX, double [][][] displacementsY)
    {
        // The grid size must already be set by readFiles or setDisplacements. The copy seeds every
        // tile, but only the bottom-left tile keeps its piece offset, so it anchors every chain.
        double [][][] offsetsTemp = new double [nXImages][nYImages][2];
        int nBadAlignments = 0;
        double diffX, diffY, tempX, tempY, dBadOffsetX = 0, dBadOffsetY = 0;
        for (int i = 0; i < nXImages; i++)
            for (int j = 0; j < nYImages; j++){
                offsetsTemp[i][j][0] = offsets[i][j][0];
                offsetsTemp[i][j][1] = offsets[i][j][1];
            }
        
        // Bottom row: each tile is placed from its left neighbour using the piece-file gap plus
        // the horizontal-edge correction. Example: left x 0, piece offsets 0 and 500, and
        // correction 3 give x 503. Each tile then seeds the tile above it in the same way, using
        // displacementsY[x][y-1].
        int y = nYImages - 1;
        for (int x = 0; x < nXImages; x++){
            if (x > 0){
                diffX = offsets[x][y][0] - offsets[x - 1][y][0];
                offsetsTemp[x][y][0] = offsetsTemp[x - 1][y][0] + diffX + displacementsX[x][y][0];
                diffY = offsets[x][y][1] - offsets[x - 1][y][1];
                offsetsTemp[x][y][1] = offsetsTemp[x - 1][y][1] + diffY + displacementsX[x][y][1];
            }
            if (y > 0){
                diffX = offsets[x][y - 1][0] - offsets[x][y][0];
                offsetsTemp[x ][y - 1][0] = offsetsTemp[x][y][0] + diffX  + displacementsY[x][y - 1][0];
                diffY = offsets[x][y - 1][1] - offsets[x][y][1];
                offsetsTemp[x][y - 1][1] = offsetsTemp[x][y][1] + diffY + displacementsY[x][y - 1][1];
            }
        }
        
        // Remaining rows, bottom to top: every tile already holds a vertical estimate from the row
        // below, and for x > 0 a horizontal estimate from its left neighbour is built for
        // comparison.
        for (y = nYImages - 2; y >= 0; y--)
            for (int x = 0; x < nXImages; x++){
            if (x > 0){
                diffX = offsets[x][y][0] - offsets[x - 1][y][0];
                tempX = offsetsTemp[x - 1][y][0] + diffX + displacementsX[x][y][0];
                diffY = offsets[x][y][1] - offsets[x - 1][y][1];
                tempY = offsetsTemp[x - 1][y][1] + diffY + displacementsX[x][y][1];
                // When both axes agree within 2 (inclusive), the vertical estimate is kept;
                // otherwise both axes are averaged. Example: vertical x 100 and horizontal x 105
                // differ by 5, so the tile moves to 102.5 and dBadOffsetX grows by 2.5.
                if (!(tempX <= offsetsTemp[x][y][0]+2 && tempX >= offsetsTemp[x][y][0]-2 && tempY <= offsetsTemp[x][y][1]+2 && tempY >= offsetsTemp[x][y][1]-2)){
                    offsetsTemp[x][y][0] = (offsetsTemp[x][y][0] + tempX) / 2;
                    offsetsTemp[x][y][1] = (offsetsTemp[x][y][1] + tempY) / 2;
                    nBadAlignments++;
                    dBadOffsetX += Math.abs(offsetsTemp[x][y][0] - tempX);
                    dBadOffsetY += Math.abs(offsetsTemp[x][y][1] - tempY);
                }
            }
            // The kept or averaged position then seeds the tile above, so corrections made in this
            // row carry up the column.
            if (y > 0){
                diffX = offsets[x][y - 1][0] - offsets[x][y][0];
                offsetsTemp[x ][y - 1][0] = offsetsTemp[x][y][0] + diffX  + displacementsY[x][y - 1][0];
                diffY = offsets[x][y - 1][1] - offsets[x][y][1];
                offsetsTemp[x][y - 1][1] = offsetsTemp[x][y][1] + diffY + displacementsY[x][y - 1][1];
            }
        }
        
        // Maxima are floored at 0 and truncated to int; the no-argument form normalises the
        // result, so that its maxima hold every tile.
        nMaxX = 0; nMaxY = 0;
        for (y = 0; y < nYImages; y++)
            for (int x = 0; x < nXImages; x++){
                if (offsetsTemp[x][y][0] > nMaxX) nMaxX = (int)offsetsTemp[x][y][0];
                if (offsetsTemp[x][y][1] > nMaxY) nMaxY = (int)offsetsTemp[x][y][1];
            }
        
        dBadOffsetX = dBadOffsetX / nBadAlignments;
        dBadOffsetY = dBadOffsetY / nBadAlignments;
        
        System.out.println("Total images: " + nXImages * nYImages);
        
        return offsetsTemp;
    }

    public boolean updateDisplacements (){
        return updateDisplacements (displacementsX, displacementsY);
    }
    
    /**
     * Needs a successful readFiles, because ECDobj and FECD come from it. The ECD file is
     * rewritten in place, and a failure sets errorString.
     */
    public boolean updateDisplacements (double [][][] displacementsX, double [][][] displacementsY){
        ECDobj.setDisplacementsX (displacementsX);
        ECDobj.setDisplacementsY (displacementsY);
        if (!ECDobj.updateFile (FECD)) {
            errorString = ecderror;
            return false;
        }
        return true;
    }

    public boolean updateScores (){
        // Needs a prior calculateTotalOffsetsSmart call for EO and a successful readFiles for
        // FECD. The file is written as scores.txt in the ECD file's directory.
        if (!EO.writeFile (new File (FECD.getParentFile(), "scores.txt"))){
            errorString = eoerror;
            return false;
        }
        return true;
    }
    
    
    /**
     * Writes eight MATLAB assignments: the four displacement components, the two components of the
     * stored piece offsets, and the two components of offsetsN. Each matrix row is a grid row y
     * and each column an x, so the matrices are the transpose of the [x][y] layout. An IOException
     * returns false without setting errorString.
     */
    public boolean dumpToMatlab (double [][][] offsetsN, File output){
        // Three decimals are always printed, so 12.3456 becomes 12.346 and 4 becomes 4.000.
        DecimalFormat df = new DecimalFormat("##0.000");
        File matlabFile = output;
        try (FileWriter writer = new FileWriter (matlabFile)) {
            // The trailing dots are MATLAB line continuations, so each bracketed block parses as
            // one matrix, with rows ended by semicolons.
            writer.write ("dispXxs = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (displacementsX[x][y][0]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            writer.write ("dispXys = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (displacementsX[x][y][1]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            
            writer.write ("dispYxs = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (displacementsY[x][y][0]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            
            writer.write ("dispYys = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (displacementsY[x][y][1]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            writer.write ("offsetX = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (offsets[x][y][0]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            writer.write ("offsetY = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (offsets[x][y][1]) + " ");
                }
                writer.write (";\n");
            }
            
            writer.write ("];\n");
            writer.write ("offXs = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (offsetsN[x][y][0]) + " ");
                }
                writer.write (";\n");
            }
            writer.write ("];\n\n");
            
            writer.write ("offYs = ...\n[...\n");
            for (int y = 0; y < nYImages; y++)  {
                for (int x = 0; x < nXImages; x++){
                    writer.write (df.format (offsetsN[x][y][1]) + " ");
                }
                writer.write (";\n");
            }
            
            writer.write ("];\n");
        }catch (IOException io){
            return false;
        }
        
        return true;
    }
    
    /**
     * Extent from the last normalizeCoordinates or calculateTotalOffsetsN call; 0 before either
     * has run.
     */
    public int getMaxX (){
        return nMaxX ;
    }
    
    public int getMaxY (){
        return nMaxY;
    }
    
    public int getNumberXImages (){
        return nXImages;
    }
    
    public int getNumberYImages (){
        return nYImages;
    }
    
    /**
     * Edge count as reported by EcdIO during readFiles; 0 until then.
     */
    public int getMaxXEdge (){
        return nMaxXEdge;
    }
    
    public int getMaxYEdge (){
        return nMaxYEdge;
    }
    
    public String getError (){
        return errorString;
    }

    /**
     * Returns the stored array itself, so changes made by the caller affect later calculations.
     */
    public double [][][] getOffsets (){
        return offsets;
    }
    
    public double [][][] getDisplacementsX (){
        return displacementsX;
    }
    
    public double [][][] getDisplacementsY (){
        return displacementsY;
    }
    
    public double [][][] getOffsetswXY (){
        return offsetswXY;
    }
}
