package valtaro.imagej_mosaic;

import ij.ImagePlus;

import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;

import javax.media.jai.BorderExtender;
import javax.media.jai.JAI;
import javax.media.jai.KernelJAI;
import javax.media.jai.PixelAccessor;
import javax.media.jai.RenderedOp;
import javax.media.jai.UnpackedImageData;
import javax.swing.JFrame;
import javax.swing.JScrollPane;

import jpl.mipl.jade.JadeDisplay;

import valtaro.lib.algorithms.kernels.UsefulKernels;

/**
 *<p>
 * This class does auto alignment of two images.
 * Class contains also some little helper methods.
 * </p>
 *
 */

public class Autoalign
{

    /**
     * Max Error for translation search.
     */
    private int nError;

    /**
     * Half the extent of a window.
     */
    private int nWindow;

    /**
     * How many interest points to pick.
     */
    private int  nInterestPoints;

    /**
     * Gradient magnitude of the blurred reference image.
     */
    private BufferedImage RenReference;

    /**
     * The Treshold for hits around to points to fit into.
     */
    private int nThreshold;

    /**
     * A threshold for the test if the image is constant.
     */
    private int nConstantThreshold;

    /**
     * Size of the gaussian blur kernel.
     */
    private int nBlur = 7;

    /**
     * Threshold for searching interest points for noise reduction.
     */
    private int nNoiseThreshold = 20;

    /**
     * The last confidence score.
     */
    private int nLastScore;

    /**
     * Last rectangle constructed by calcRectX or calcRectY.
     */
    private Rectangle lastRect;

    /**
     * Height of the image.
     */
    private int nImgHeight = 0;

    /**
     * Width of the image.
     */
    private int nImgWidth = 0;

    /**
     * Simple constructor.
     *
     */
    public  Autoalign(int nWidth, int nHeight)
    {
        nWindow = 15;
        nError = 4;
        nInterestPoints = 50;
        nThreshold = 1;
        nConstantThreshold = 50000;
        nLastScore = 0;
        lastRect = new Rectangle();

        nImgWidth = nWidth;
        nImgHeight = nHeight;
    }

    /**
     * Sets the threshold to consider an image to be a
     * constant image.
     *
     * @param nNewThresh a new threshold value.
     */
    public void setConstantThreshold(int nNewThresh)
    {
        nConstantThreshold = nNewThresh;
    }

    /**
     * Has no effect; the hit threshold is fixed.
     *
     * @param dPercentage ignored.
     */
    public void setHitThreshold(double dPercentage)
    {

    }

    /**
     * Calculates the similarity between to raw images.
     *
     * @param uidRef the reference image.
     * @param uidAlign the image to align.
     * @param transX the translation that will be applied
     *   to the image to align.
     * @param transY the translation that will be applied
     *   to the image to align.
     * @return an error value.
     */
    public long calcSimilarity(UnpackedImageData uidRef,
            UnpackedImageData uidAlign, int transX, int transY)
    {
        // Both images must be 8-bit single-band; the unpacked data is read as bytes from band 0
        // only.
        byte dataRef[][] = (byte [][]) uidRef.data;
        byte dataAlign[][] = (byte[][]) uidAlign.data;
        long curCount = 0;
        int pixel1, pixel2;
        int nOffset1, nOffset2;

        // The x component is negated to match findCorrelationO, which returns its x shift with the
        // sign flipped while y keeps its sign.
        transX = -transX;

        // Only pixels inside lastRect are compared, so calcRectX or calcRectY must have set it for
        // this pair. Every shifted offset must stay inside uidAlign's data.
        for (int y = lastRect.y; y < (lastRect.y + lastRect.height); y++)
        {
            for (int x = lastRect.x; x < (lastRect.x + lastRect.width); x++)
            {
                pixel1 = 0;
                pixel2 = 0;
                nOffset1 = uidAlign.bandOffsets[0] + (x+transX) *
                        uidAlign.pixelStride + (y+transY) * uidAlign.lineStride;
                nOffset2 = uidRef.bandOffsets[0] + x * uidRef.pixelStride
                        + y * uidRef.lineStride;
                pixel1 = dataAlign[0][nOffset1] & 0xff;
                pixel2 = dataRef[0][nOffset2] &0xff;
                // Sum of absolute differences: 0 means identical over the rectangle, and larger
                // means less similar.
                curCount += (Math.abs(pixel1 -   pixel2));
            }
        }
        return Math.abs(curCount);
    }

    /**
     * Returns the Point of translation.
     */
    public Point getTranslation(Image ImgRef, Image ImgAlign)
    {
        ParameterBlock pb = new ParameterBlock();
        RenderedImage RenImgRef = JAI.create("awtimage", ImgRef);
        RenderedImage RenImgAlign = JAI.create("awtimage", ImgAlign);
        RenderedImage RenImgRefGr = JAI.create("BandSelect",
                                                RenImgRef, new int[]{0});
        RenderedImage RenImgAlignGr = JAI.create("BandSelect",
                                              RenImgAlign, new int[]{0});
        // setReference must run before isAlmostConstant and getInterestPoint, since both read
        // RenReference and the lastRect it adjusts.
        setReference(RenImgRefGr);
        // A nearly flat gradient image has no usable interest points, so the shift is reported as
        // (0, 0) with score 0.
        if(isAlmostConstant())
        {
            nLastScore = 0;
            return new Point(0, 0);
        }

        Point origPts[] = new Point[nInterestPoints];
        Point transPts[] = new Point[nInterestPoints];
        int nMostHits = 0;
        int nCurHits = 0;
        int nBestInd = 0;
        int nActualPts = 0;
        float fSumX = 0;
        float fSumY = 0;
        float fMeanX, fMeanY;

        Raster RaRef = RenImgRefGr.getData();
        PixelAccessor PaRef = new PixelAccessor(RenImgRefGr);
        UnpackedImageData uidRef =
            PaRef.getPixels(RaRef,  RaRef.getBounds(),
                            RaRef.getSampleModel().getDataType(), false);

        // Pads the image to align by nWindow zero pixels on every side. findCorrelationO can then
        // read a window shifted by up to nError without leaving the array. For example, with
        // nWindow 15, padded column pt.x + j holds original column pt.x + j - 15, the same column
        // read from the reference.
        pb = new ParameterBlock();
        pb.addSource(RenImgAlignGr);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(BorderExtender.createInstance(BorderExtender.BORDER_ZERO));

        RenderedImage renAlignBorder = JAI.create("border", pb);

        Raster RaAlign = renAlignBorder.getData();
        PixelAccessor PaAlign = new PixelAccessor(renAlignBorder);
        UnpackedImageData uidAlign =
                PaAlign.getPixels(RaAlign, RaAlign.getBounds(),
                                  RaAlign.getSampleModel().getDataType(), false);


        // Collects up to nInterestPoints shifts, one per interest point. The loop stops early once
        // getInterestPoint returns null, and nActualPts counts the entries filled.
        for (int i = 0; i < nInterestPoints; i++)
        {
            origPts[i] = getInterestPoint();

            if (null == origPts[i])
                break;

            nActualPts++;

            transPts[i] = findCorrelationO(uidRef, uidAlign,  origPts[i]);
        }

        // Vote: each shift counts how many shifts, itself included, lie within nThreshold in both
        // x and y. With nThreshold 1 that is a 3 x 3 neighbourhood. Ties keep the earliest index
        // because the comparison is strict.
        for (int i = 0; i < nActualPts; i++)
        {
            nCurHits = 0;

            for (int j = 0; j < nActualPts; j++)
            {
                if ((transPts[j].x <= (transPts[i].x + nThreshold)) &&
                    (transPts[j].x >= (transPts[i].x - nThreshold)) &&
                    (transPts[j].y <= (transPts[i].y + nThreshold)) &&
                    (transPts[j].y >= (transPts[i].y - nThreshold)))
                {
                    nCurHits++;
                }
            }

            if (nCurHits > nMostHits)
            {
                nMostHits = nCurHits;
                nBestInd = i;
            }
        }

        // Averages only the shifts in the winning cluster. Their count equals nMostHits, which is
        // the divisor below. For example, shifts (4,2), (5,2) and (4,3) give a mean of (4.33,
        // 2.33) and a result of (4, 2).
        for (int i = 0; i < nActualPts; i++)
        {
            if ((transPts[i].x <= (transPts[nBestInd].x + nThreshold)) &&
                    (transPts[i].x >= (transPts[nBestInd].x - nThreshold)) &&
                    (transPts[i].y <= (transPts[nBestInd].y + nThreshold)) &&
                    (transPts[i].y >= (transPts[nBestInd].y - nThreshold)))
            {
                    fSumX += (float)(transPts[i].x);
                    fSumY += (float)(transPts[i].y);
            }
        }

        fMeanX = fSumX / nMostHits;
        fMeanY = fSumY / nMostHits;

        calcSimilarity(uidRef, uidAlign, 0, 0);
        calcSimilarity(uidRef, uidAlign, Math.round(fMeanX),
                                        Math.round(fMeanY));

        // The score is the number of interest points that agreed on the shift, from 1 up to
        // nInterestPoints.
        nLastScore = nMostHits;

        return new Point(Math.round(fMeanX), Math.round(fMeanY));
    }

    /**
     * Sets the reference image.
     *
     * @param RenRef Rendered Image of the Reference Image.
     */
    public void setReference(RenderedImage RenRef)
    {
        KernelJAI sobelVertKernel = KernelJAI.GRADIENT_MASK_SOBEL_VERTICAL;
        KernelJAI sobelHorizKernel = KernelJAI.GRADIENT_MASK_SOBEL_HORIZONTAL;

        // Blurring with an nBlur x nBlur Gaussian before the Sobel operators keeps single-pixel
        // noise from producing strong gradients.
        float[] kern = UsefulKernels.genGaussian(nBlur);
        KernelJAI blur = new KernelJAI(nBlur, nBlur, kern);

        RenderedImage blurredRef = JAI.create("convolve", RenRef, blur);

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(blurredRef);
        pb.add(sobelHorizKernel);
        pb.add(sobelVertKernel);

        RenReference = JAI.create("gradientmagnitude", pb).getAsBufferedImage();

        // Pulls lastRect in by nBlur so the blur's edge band is left out. lastRect.width and
        // lastRect.height are then used as the far x and y coordinates, not as extents.
        lastRect.x += nBlur;
        lastRect.y += nBlur;
        lastRect.width -= nBlur;
        lastRect.height -= nBlur;

        Raster RaRef = RenReference.getRaster();
        PixelAccessor pxRef = new PixelAccessor(RenReference);
        UnpackedImageData uidRef = pxRef.getPixels(RaRef, RaRef.getBounds(),
                RaRef.getSampleModel().getDataType(), true);
        byte[][] data = (byte[][]) uidRef.data;

        for (int y = 0; y < RaRef.getHeight(); y++)
        {
            for (int x = 0; x < RaRef.getWidth(); x++)
            {
                // Gradient pixels outside the pulled-in rectangle are set to zero so they cannot
                // be chosen as interest points. The index assumes one byte per pixel with a line
                // stride equal to the raster width.
                if(x < lastRect.x || x > lastRect.width || y < lastRect.y || y > lastRect.height)
                    data[0][uidRef.bandOffsets[0] + x +
                    y * RaRef.getWidth()] = (byte)0;
            }
        }
    }

    private boolean isAlmostConstant()
    {
        int max = 0;
        // min starts far above any byte value, so the first sample always replaces it.
        int min = 268435455;

        Raster RaRef = RenReference.getData();
        PixelAccessor pxRef = new PixelAccessor(RenReference);
        UnpackedImageData uidRef = pxRef.getPixels(RaRef, RaRef.getBounds(),
                RaRef.getSampleModel().getDataType(), true);
        byte[][] data = (byte[][]) uidRef.data;

        long sum = 0;
        int total = 0;

        // Here too, lastRect.width and lastRect.height act as exclusive end coordinates, matching
        // the masking done in setReference.
        for (int y = lastRect.y; y < lastRect.height; y++)
        {
            for (int x = lastRect.x; x < lastRect.width ; x++)
            {
                if ((data[0][uidRef.bandOffsets[0] + x +
                    y * RaRef.getWidth()] & 0xff) < min)
                {
                    min =  (int)(data[0][uidRef.bandOffsets[0] + x +
                            y * RaRef.getWidth()]) & 0xff;
                }
                if ((data[0][uidRef.bandOffsets[0] + x +
                    y * RaRef.getWidth()] & 0xff) > max)
                {
                    max = (int)(data[0][uidRef.bandOffsets[0] + x +
                        y * RaRef.getWidth()]) & 0xff;
                }
                sum += (long)(data[0][uidRef.bandOffsets[0] + x +
                                  y * RaRef.getWidth()] & 0xff);
                total++;
            }
        }

        int mean = (int) sum / total;

        // An image counts as constant only when the summed gradient is below nConstantThreshold
        // (50000 by default) and no sample lies more than 30 from the mean on either side.
        if((sum < nConstantThreshold) && (max - mean < 30)
                                      && (mean - min < 30))
            return true;
        else
           return false;
    }

    /**
     * Returns a Point from the Reference Image that will be used to
     * find a correlating Point in the other Align Image.
     *
     * @return Point the Point to fix the window on in Pixel coordinates.
     */
    private Point getInterestPoint()
    {
        int nXPt = -1;
        int nYPt = -1;

        if(RenReference == null)
            return null;

        // Extrema with no ROI, sampling every pixel in x and y, and saving the locations of the
        // extremes.
        ParameterBlock pb = new ParameterBlock();
        pb.addSource(RenReference);
        pb.add(null);
        pb.add(Integer.valueOf(1));
        pb.add(Integer.valueOf(1));
        pb.add(Boolean.TRUE);

        RenderedOp RopPt = JAI.create("extrema", pb);
        double[] maximum = (double [])(RopPt.getProperty("maximum"));

        // Once the strongest remaining gradient falls below nNoiseThreshold (20), null is
        // returned, which ends the collection loop in getTranslation.
        if (maximum[0] < nNoiseThreshold)
            return null;

        List[] maxLocation = (List[])(RopPt.getProperty("maxLocations"));
        List maxLocationList = maxLocation[0];
        int runLength[];
        // If several runs share the maximum, the last one in the list wins. Its first two entries
        // are the x and y of the run's start.
        for (Iterator iter = maxLocationList.iterator(); iter.hasNext();)
        {
            runLength = (int [])(iter.next());
            nXPt = runLength[0];
            nYPt = runLength[1];
        }

        // Clamps the point so that a 2*nWindow square centred on it stays within nImgWidth x
        // nImgHeight. With nWindow 15 and width 512, x is kept within 15..497.
        if(nXPt < nWindow)
            nXPt = nWindow;
        else if(nXPt > (nImgWidth - nWindow))
            nXPt = (nImgWidth - nWindow);
        if(nYPt < nWindow)
            nYPt = nWindow;
        else if(nYPt > (nImgHeight - nWindow))
            nYPt = (nImgHeight - nWindow);

        Rectangle rect = new Rectangle(nXPt - nWindow, nYPt - nWindow,
                                       nWindow * 2, nWindow * 2);

        Raster RaBlack = RenReference.getRaster().createWritableChild(rect.x, rect.y,
                rect.width, rect.height, rect.x, rect.y, null);
        PixelAccessor pxRef = new PixelAccessor(RenReference);
        UnpackedImageData uidRef = pxRef.getPixels(RaBlack, RaBlack.getBounds(),
                RaBlack.getSampleModel().getDataType(), true);
        byte[][] data = (byte[][]) uidRef.data;

        // Zeroes the square around the chosen point and writes it back through setPixels, so the
        // same maximum is not picked by the next call.
        for(int i = 0; i < nWindow * 2; i++)
        {
            for(int j = 0; j < nWindow * 2; j++)
                data[0][uidRef.bandOffsets[0] + i * uidRef.lineStride
                            + j * uidRef.pixelStride] = 0;
        }

        pxRef.setPixels(uidRef);

        return new Point(nXPt, nYPt);
    }

    /**
     * This method tries to find the Point on uidAlign which correlates
     * to the Point pt on uidRef.
     *
     * @param uidRef   The reference image.
     * @param uidAlign The image in which you want to find the equivalent
     *                 point to the one in uidRef.
     * @param pt Point the point in uidRef for which you want to find the
     * equivalent point in uidAlign.
     *
     * @return Point - the point in uidAlign which correlates to the point pt.
     */
    public Point findCorrelationO(UnpackedImageData uidRef,
                                  UnpackedImageData uidAlign, Point pt)
    {
        int nOffset1, nOffset2, curError;
        double ddiff1, ddiff2, dmean1, dmean2, dDenom1, dDenom2, sqSumError;
        int pixel1, pixel2;

        int bestY = 0;
        int bestX = 0;
        // Double.MIN_VALUE is the smallest positive double, so a shift replaces (0, 0) only when
        // its correlation score is positive. A NaN score, from a flat window with zero
        // denominator, never wins.
        double minError = Double.MIN_VALUE;
        byte[][] dataRef = (byte[][]) uidRef.data;
        byte[][] dataAlign = (byte[][]) uidAlign.data;

        // Tests every shift from -nError to +nError inclusive in both axes. With nError 4 that is
        // 81 shifts, each comparing a 30 x 30 window when nWindow is 15.
        for(int y = -nError; y <= nError; y++)
        {
            for(int x = -nError; x <= nError; x++)
            {
                curError = 0; dDenom1 = dDenom2 = dmean1 = dmean2 = 0;
                // The first pass computes the mean of each window, and the second pass accumulates
                // the cross term and the two variances around those means.
                for(int i = 0; i < (nWindow * 2); i++)
                {
                    for(int j = 0; j < (nWindow * 2); j++)
                    {
                        // uidAlign is the nWindow-padded image, so pt.x + j here lines up with
                        // pt.x + j - nWindow in the reference when x and y are 0.
                        dmean1 += (double)(dataAlign[0][uidAlign.bandOffsets[0]
                                 + (x + pt.x + j) * uidAlign.pixelStride
                                 + (y + pt.y + i) * uidAlign.lineStride] &0xff);
                        dmean2 += (double)(dataRef[0][uidRef.bandOffsets[0]
                                 + (pt.x + j - nWindow) * uidRef.pixelStride
                                 + (pt.y + i - nWindow) * uidRef.lineStride]
                                 & 0xff);
                    }
                }
                dmean1 /= (double)((nWindow * 2) * (nWindow * 2));
                dmean2 /= (double)((nWindow * 2) * (nWindow * 2));

                for(int i = 0; i < (nWindow * 2); i++)
                {
                    for(int j = 0; j < (nWindow * 2); j++)
                    {
                        nOffset1 = uidAlign.bandOffsets[0] +
                                 (x + pt.x + j) * uidAlign.pixelStride +
                                 (y + pt.y + i) * uidAlign.lineStride;
                        nOffset2 = uidRef.bandOffsets[0] +
                                 (pt.x + j - nWindow) * uidRef.pixelStride +
                                 (pt.y + i - nWindow) * uidRef.lineStride;

                        pixel1 = dataAlign[0][nOffset1] & 0xff;
                        pixel2 = dataRef[0][nOffset2] & 0xff;

                        ddiff1 = Math.abs(pixel1 - dmean1);
                        ddiff2 = Math.abs(pixel2 - dmean2);

                        curError += ddiff1 * ddiff2;
                        dDenom1 += ddiff1 * ddiff1;
                        dDenom2 += ddiff2 * ddiff2;
                    }
                }

                // This is the normalized correlation. Higher means more alike, so the best shift
                // maximises it despite the variable names.
                sqSumError = curError / Math.sqrt(dDenom1 * dDenom2);

                if (sqSumError > minError)
                {
                    minError = sqSumError;
                    bestX = x;
                    bestY = y;
                }
            }
        }

        // x is returned negated and y unchanged. calcSimilarity undoes the x sign.
        return new Point(-bestX, bestY);
    }

    /**
     * This method tries to find the Point on renAlign which correlates
     * to the Point pt on renRef.
     *
     * @param renRef   The reference image.
     * @param renAlign The image in which you want to find the equivalent
     *                 point to the one in renRef.
     * @param pt Point the point in renRef for which you want to find the
     * equivalent point in renAlign.
     *
     * @return Point - the point in renAlign which correlates to the point pt.
     */
    public Point findCorrelation(RenderedImage renRef, RenderedImage renAlign,
                                 Point pt)
    {
        int nOffset1, nOffset2, curError;
        double  sqSumError;
        int pixel1, pixel2;

        int bestY = 0;
        int bestX = 0;
        // This method minimises a root of summed squared differences, so the start value is the
        // largest double. The shift range is -nError up to nError - 1, without the upper bound.
        double minError = Double.MAX_VALUE;

        // The reference window is the 2*nWindow square centred on pt. pt must be at least nWindow
        // from the reference edges.
        Rectangle rect = new Rectangle(pt.x  - nWindow, pt.y  - nWindow,
                                       nWindow * 2, nWindow * 2);
		
        Raster RaRef = renRef.getData(rect);
        PixelAccessor PaRef = new PixelAccessor(renRef);

        UnpackedImageData uidRef = PaRef.getPixels(RaRef, RaRef.getBounds(),
                RaRef.getSampleModel().getDataType(), false);
        byte[][] dataRef = (byte[][]) uidRef.data;

        ParameterBlock pb = new ParameterBlock();
        pb.addSource(renAlign);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(nWindow);
        pb.add(BorderExtender.createInstance(BorderExtender.BORDER_ZERO));

        RenderedImage renAlignBorder = JAI.create("border", pb);
        // The window taken from the padded align image is a 4*nWindow square. Its origin offset of
        // nWindow plus the shift x or y picks the compared block.
        Rectangle rect1 = new Rectangle(pt.x - (2 * nWindow), pt.y
                                       - (2 * nWindow), nWindow * 4, nWindow * 4);
        Raster RaAlign = renAlignBorder.getData(rect1);
        PixelAccessor PaAlign = new PixelAccessor(renAlignBorder);
        UnpackedImageData uidAlign =
                PaAlign.getPixels(RaAlign, RaAlign.getBounds(),
                                  RaAlign.getSampleModel().getDataType(), false);
        byte[][] dataAlign = (byte[][]) uidAlign.data;

        for(int y = -nError; y < nError; y++)
        {
            for(int x = -nError; x < nError; x++)
            {
                curError = 0;

                for(int i = 0; i < (nWindow * 2); i++)
                {
                    for(int j = 0; j < (nWindow * 2); j++)
                    {
                        nOffset1 = uidAlign.bandOffsets[0] +
                                 (y + nWindow + i) * uidAlign.lineStride +
                                 (x + nWindow + j) * uidAlign.pixelStride;
                        nOffset2 = uidRef.bandOffsets[0] +
                                 i * uidRef.lineStride +
                                 j * uidRef.pixelStride;

                        pixel1 = dataAlign[0][nOffset1] & 0xff;
                        pixel2 = dataRef[0][nOffset2] & 0xff;
                        curError += (pixel1 - pixel2) * (pixel1 - pixel2);
                    }
                }

                sqSumError = Math.sqrt(curError);
                if(sqSumError < minError)
                {
                    minError = sqSumError;
                    bestX = x;
                    bestY = y;
                }
            }
        }

        return new Point(-bestX, bestY);
    }

    /**
     * Sets the maximum error that the iterative search for correlating
     * points can be off by.
     *
     * @param nE the new maximum error.
     */
    public void setMaxError(int nE)
    {
        nError = nE;
    }

    /**
    * Helper function displays now the in arguments RenderedImage in JFrame.
    *
    * @param myImage - RenderedImage which shall be displayed.
    */
    public void debugDisplay(RenderedImage myImage, String szTitle)
    {
        JScrollPane sp = (JScrollPane)(JadeDisplay.createDisplay(myImage,
                                    500, 500, true));
        JFrame window = new JFrame(szTitle);
        window.getContentPane().add(sp);
        window.pack();
        window.setVisible(true);
    }

    /**
     * For a given input image stack and offset information as well as an
     * index in the stack, this method returns the left and/or upper
     * neighbouring image shifted into the coordinates of the image at the
     * given index. Pixels outside the overlap are zero; where both
     * neighbours contribute, their values are averaged.
     *
     *@param offsets 3 dimensional array that contains offset and register
     *               arrays in 0 and 1 - lower 2 defines x/y presence of a
     *               file.
     *@param nXIndex the x index within the offset array.
     *@param nYIndex the y index within the offset array.
     *@param origImg the original stack from where to calculate the common
     *               area.
     *
     *@return a byte array of size WidthOrigImage x HeightOrigImage
     *        (the creation of an image is left to the caller to save
     *         overhead).
     */
    public byte[] getCommonArea(double[][][] offsets, int nXIndex,
                             int nYIndex, ImagePlus origImg,
                             int nXImages, int nYImages)
    {
        //Allocate memory for return array:
        byte[] byCommon = new byte[origImg.getWidth() *
                                   origImg.getHeight()];

        // A null offsets array or a null origImg yields an all-zero array the size of origImg.
        if ((null != offsets) && (null != origImg))
        {
            // The tile at index (0,0) has no left or upper neighbour, so nothing overlaps it.
            if ((0 >= nXIndex) && (0 >= nYIndex))
            {
                return byCommon;
            }
            // First column: only the upper neighbour exists. First row: only the left one does.
            if (0 == nXIndex)
            {
                byCommon = getCommonAreaY(offsets, nXIndex, nYIndex, origImg,
                                          nXImages, nYImages);
            }
                
            else if (0 == nYIndex)
            {
                byCommon = getCommonAreaX(offsets, nXIndex, nYIndex, origImg,
                                          nXImages, nYImages);
            }
            else
            {
                byte [] byCommonX = getCommonAreaX(offsets, nXIndex, nYIndex, origImg,
                                          nXImages, nYImages);
                byte [] byCommonY = getCommonAreaY(offsets, nXIndex, nYIndex, origImg,
                                          nXImages, nYImages);
                // Zero is taken as "no data", so where only one neighbour covers a pixel, its
                // value is used unchanged. Where both do, they are averaged; for example, 200 and
                // 100 give 150.
                for (int i = 0; i < Array.getLength(byCommonX); i++)
                {
                    if (0 == byCommonX[i] && 0 == byCommonY[i])
                    {
                        byCommon[i] = 0;
                    }
                    else if (0 == byCommonX[i])
                    {
                        byCommon[i] = byCommonY[i];
                    }
                    else if (0 == byCommonY[i])
                    {
                        byCommon[i] = byCommonX[i];
                    }
                    else
                    {
                        // Masking with 0xff makes the average work on 0..255 rather than on signed
                        // bytes.
                        int pixel1 = byCommonX[i] & 0xff;
                        int pixel2 = byCommonY[i] & 0xff;

                        byCommon[i] = (byte) ((pixel1 + pixel2) / 2);
                    }
                }
            }
        }
        return byCommon;
    }

    public byte[] getCommonAreaX(double[][][] offsets, int nXIndex,
                             int nYIndex, ImagePlus origImg,
                             int nXImages, int nYImages)
    {
        double dDiffX = 0;
        double dDiffY = 0;
        // The difference is the left neighbour's offset minus this tile's offset, taken separately
        // in x (index 0) and y (index 1).
        dDiffX = offsets[nXIndex - 1][nYIndex][0] -
                                  offsets[nXIndex][nYIndex][0];
        dDiffY = offsets[nXIndex - 1][nYIndex][1] -
                                  offsets[nXIndex][nYIndex][1];
        // Stack slices are numbered from 1 in row-major order. With nXImages 3, the left neighbour
        // of tile (2,1) is slice 1 + 1 + 1*3 = 5. The slice must hold byte pixels.
        byte[] byCommon = getCommonAreaSingle((byte [])(origImg.getStack().getProcessor
                                (1 + (nXIndex - 1) +
                                 nYIndex * nXImages).getPixels()),
                        dDiffX, dDiffY, origImg.getWidth(),
                        origImg.getHeight());
        
        return byCommon;
    }

    public byte[] getCommonAreaXLocal(double[][][] offsets,
            double[][][] displacementsX, double[][][] displacementsY, int nXIndex,
                             int nYIndex, ImagePlus origImg,
                             int nXImages, int nYImages)
    {
        double dDiffX = 0;
        double dDiffY = 0;
        // Only this tile's offset is corrected, by displacementsX at [nXIndex][nYIndex]. The
        // neighbour's offset is used as is.
        dDiffX = offsets[nXIndex - 1][nYIndex][0] - (offsets[nXIndex]
                          [nYIndex][0] + displacementsX[nXIndex][nYIndex][0]);
        dDiffY = offsets[nXIndex - 1][nYIndex][1] - (offsets[nXIndex]
                          [nYIndex][1] + displacementsX[nXIndex][nYIndex][1]);
        byte[] byCommon = getCommonAreaSingle((byte [])(origImg.getStack().getProcessor
                                (1 + (nXIndex - 1) +
                                 nYIndex * nXImages).getPixels()), 
                        dDiffX, dDiffY, origImg.getWidth(),
                        origImg.getHeight());

        // Also records in lastRect the overlap that calcSimilarity compares for this horizontal
        // pair.
        calcRectX(dDiffX, dDiffY);

        return byCommon;
    }

    public byte[] getCommonAreaY(double[][][] offsets, int nXIndex,
                             int nYIndex, ImagePlus origImg,
                             int nXImages, int nYImages)
    {
        double dDiffX = 0;
        double dDiffY = 0;
        dDiffX = offsets[nXIndex][nYIndex - 1][0] -
                          offsets[nXIndex][nYIndex][0];
        dDiffY = offsets[nXIndex][nYIndex - 1][1] -
                          offsets[nXIndex][nYIndex][1];
        byte [] byCommon =
                getCommonAreaSingle((byte [])(origImg.getStack().
                        getProcessor(1 + nXIndex + (nYIndex - 1) *
                                nXImages).getPixels()), dDiffX, dDiffY,
                                    origImg.getWidth(), origImg.getHeight());

        return byCommon;
    }

    public int getLastScore()
    {
        return nLastScore;
    }

    public byte[] getCommonAreaYLocal(double[][][] offsets,
            double [][][] displacementsX, double [][][] displacementsY,
                int nXIndex,
                             int nYIndex, ImagePlus origImg,
                             int nXImages, int nYImages)
    {
        double dDiffX = 0;
        double dDiffY = 0;
        // Here the upper neighbour's offset is the one corrected, by displacementsY at
        // [nXIndex][nYIndex-1].
        dDiffX = offsets[nXIndex][nYIndex - 1][0] + displacementsY[nXIndex][nYIndex-1][0] -
                          offsets[nXIndex][nYIndex][0];
        dDiffY = offsets[nXIndex][nYIndex - 1][1] + displacementsY[nXIndex][nYIndex-1][1] -
                          offsets[nXIndex][nYIndex][1];

        byte [] byCommon =
                getCommonAreaSingle((byte [])(origImg.getStack().getProcessor
          (1 + nXIndex + (nYIndex - 1) * nXImages).getPixels()), dDiffX, dDiffY,
                                    origImg.getWidth(), origImg.getHeight());

        // Also records in lastRect the overlap for this vertical pair.
        calcRectY(dDiffX, dDiffY);

        return byCommon;
    }

    /**
     * The rectangle starts at x 0 and reaches dDiffX + nImgWidth. A positive dDiffY moves its top
     * down to -dDiffY; otherwise the top stays at 0.
     */
    public void calcRectX(double dDiffX, double dDiffY)
    {
        lastRect.x = 0;

        if((-dDiffY) < 0)
            lastRect.y = 0;
        else
            lastRect.y = -(int)dDiffY;

        lastRect.width = ((int)dDiffX + nImgWidth);

        if((-dDiffY + nImgHeight) > nImgHeight)
            lastRect.height = nImgHeight - lastRect.y;
        else    
            lastRect.height = -(int)dDiffY + nImgHeight;
    }

    /**
     * The left edge sits at dDiffX when that is positive, and at 0 otherwise. The top is always 0,
     * and the height is nImgHeight - dDiffY.
     */
    public void calcRectY(double dDiffX, double dDiffY)
    {
        if(dDiffX < 0)
            lastRect.x = 0;
        else
            lastRect.x = (int)dDiffX;

        lastRect.y = 0;

        if((dDiffX + nImgWidth) > nImgWidth)
            lastRect.width = nImgWidth - lastRect.x;
        else
            lastRect.width = (int)dDiffX + nImgWidth;

        lastRect.height = nImgHeight - (int)dDiffY;
    }

    /**
     * calculates a common image.
     *
     * @param byImgOffset a byte array holding a image offset by
     *                    nDiffX and nDiffY
     * @param nDiffX Offset to the original image in X
     * @param nDiffY Offset to the original image in Y
     * @param nWidth Width of the Image
     * @param nHeight Height of the Image
     *
     * @return byResult the resulting image array
     */
    public byte[] getCommonAreaSingle(byte [] byImgOffset, double nDiffX,
                double nDiffY, int nWidth, int nHeight)
    {
        // The result has the source array's length and is indexed as nX + nY * nWidth, so
        // byImgOffset must hold at least nWidth * nHeight pixels.
        byte [] byResult = new byte[Array.getLength(byImgOffset)];

        for (int nY = 0; nY < nHeight; nY++)
        {
            // Casting truncates toward zero. For example, nY 3 with nDiffY -0.5 gives 2.5, which
            // reads source row 2.
            int nYOff = (int)(nY + nDiffY);
            for (int nX = 0; nX < nWidth; nX++)
            {
                int nXOff = (int) (nX - nDiffX);

                // The pixel at (nX, nY) comes from source pixel (nX - nDiffX, nY + nDiffY). For
                // example, with nDiffX 10 and nDiffY 2, pixel (12, 5) reads (2, 7). Source
                // positions outside the image give 0.
                if ((nXOff >= 0) && (nXOff < nWidth) &&
                    (nYOff >= 0) && (nYOff < nHeight))
                {
                    byResult[nX + nY * nWidth] =
                              byImgOffset[nXOff + nYOff * nWidth];
                }
                else
                {
                    byResult[nX + nY * nWidth] =
                                    0;
                }
            }
        }


        return byResult;
    }
}
