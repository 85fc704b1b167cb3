/*
 * Estimates the whole-pixel translation that lines a grayscale image up with a reference, for
 * neighbouring tiles of a grid whose offsets and displacements are passed in. A common-area
 * rectangle, lastRect, is shared state: the common-area methods or the offset overload of
 * getTranslation set it, and setReference, isAlmostConstant and calcSimilarity read it.
 * getTranslation blurs the reference and takes its Sobel gradient magnitude. It returns (0,0) on
 * nearly flat areas, otherwise picks strong gradient peaks as features, matches a window around
 * each by normalized correlation over a small search range, and averages the largest cluster of
 * agreeing shifts. getLastScore then reports how many shifts agreed.
 */
package valtaro.jai_mosaic;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;
import java.awt.image.renderable.ParameterBlock;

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

public class Autoalign {
    
    /**
     * nError is the search radius in pixels, nWindow half the side of the square matching window,
     * nThreshold the per-axis tolerance for two shifts to agree, nBlur both the Gaussian kernel
     * size and the margin trimmed from the common area, and nNoiseThreshold the weakest gradient
     * accepted as a feature.
     */
    private int nError,nWindow,nInterestPoints,nThreshold,nConstantThreshold,nLastScore,
	nBlur,nNoiseThreshold;
    /**
     * nXImg is the number of grid columns, taken from the first dimension of the offsets array,
     * and drives the index conversions at the end.
     */
    private int nImgWidth = 0, nImgHeight = 0, nXImg=0;
    /**
     * Gradient-magnitude image built by setReference, zero outside the trimmed common area;
     * interest points are picked from it.
     */
    private RenderedImage RenReference;
    /**
     * Grid arrays indexed [column][row][0 for x, 1 for y], kept by reference from the constructor.
     */
    private final double[][][] _displacementsX; 
    private final double[][][] _displacementsY; 
    private final double[][][] _offsets; 
    /**
     * Common area in the reference's pixel coordinates; it starts empty, so an area never set
     * makes isAlmostConstant report a flat image.
     */
    private Rectangle lastRect;
    /**
     * Results of the last getTranslation that got past all early returns: the feature points, the
     * shift each one found, and a 1/0 mask of the shifts in the winning cluster.
     */
    public Point[] _features;
    public Point2D.Float[] _featureAlignments;
    public int[] _bestSet;

    /**
     * Creates a new instance of Autoalign
     * 
     * @param nWidth Image width.
     * @param nHeight Image height.
     */
    public Autoalign(int nWidth, int nHeight,
	    double[][][] displacementsX,
	    double[][][] displacementsY,
	    double[][][] offsets) {
	// Defaults: a 3×3 blur, a 20×20 matching window (nWindow 10), shifts searched within ±5
	// pixels, and features below gradient 20 ignored.
	nBlur = 3;
	nNoiseThreshold = 20;
	nWindow = 10;
	nError = 5;
	nInterestPoints = 50;
	nThreshold = 1;
	nConstantThreshold = 50000;
	nLastScore = 0;
	lastRect = new Rectangle();
	nImgWidth = nWidth;
	nImgHeight = nHeight;
        _displacementsX=displacementsX;
        _displacementsY=displacementsY;
        _offsets=offsets;
        nXImg=offsets.length;
    }
    
    /**
     * Sets the gradient sum below which isAlmostConstant may treat the area as flat.
     */
    public void setConstantThreshold(int nNewThresh) {
	nConstantThreshold = nNewThresh;
    }

    /**
     * Sums absolute byte differences over lastRect, band 0 only, between reference pixel (x,y) and
     * aligned pixel (x−transX, y+transY); a lower sum means a closer match. For example, transX=2
     * and transY=1 compare reference (10,10) with aligned (8,11). Both unpacked images must hold
     * byte data covering every offset the shifted rectangle reaches.
     */
    public long calcSimilarity(UnpackedImageData uidRef,UnpackedImageData uidAlign,int transX, int transY)
    {
    byte[][] dataRef = (byte[][])uidRef.data;
    byte[][] dataAlign = (byte[][])uidAlign.data;

    long curCount = 0;
    int nOffset1,nOffset2;
    int pixel1=0,pixel2=0;
    transX = -transX;

    
    for(int y=lastRect.y;y<lastRect.y+lastRect.height;y++) {
	for(int x=lastRect.x;x<lastRect.x+lastRect.width;x++) {
	    
	    nOffset1 = uidAlign.bandOffsets[0]+((x+transX)*uidAlign.pixelStride)+((y+transY)*uidAlign.lineStride);
	    nOffset2 = uidRef.bandOffsets[0]+(x*uidRef.pixelStride)+(y*uidRef.lineStride);
	
	    pixel1 = ((int)dataAlign[0][nOffset1] & 0xff);
	    pixel2 = ((int)dataRef[0][nOffset2] & 0xff);
	    curCount+=Math.abs(pixel1-pixel2);
	}
    }

    return Math.abs(curCount);
}
    
    /**
     * Main entry point for this class.
     * 
     * @param ImgRef Image to be aligned to
     * @param ImgAlign Image to be translated over to be aligned with the other
     * @return Point object containing the amount needed to be translated by
     */
    public Point2D.Float getTranslation(RenderedImage ImgRef, RenderedImage ImgAlign) {
	// These timings only feed the profile line printed near the end.
	long start = 0,totalTime=0,bestIndicesTime=0,referenceTime=0,correlationTime=0,interestTime=0;
	RenderedImage RenImgRefGr = ImgRef;
	RenderedImage RenImgAlignGr = ImgAlign;
        
        
	start = System.currentTimeMillis();
	// lastRect must already hold the common area, set through getCommonAreaXLocal or
	// getCommonAreaYLocal; setReference shrinks it by the blur margin, so it needs setting afresh
	// before every call.
	setReference(RenImgRefGr);
	referenceTime = System.currentTimeMillis()-start;
        
        
	// A flat gradient offers no features to match, so a zero shift with score 0 is returned.
	if(isAlmostConstant()) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
        
	Point[] pts = null;
	
	start = System.currentTimeMillis();
	pts = getInterestPoints(nInterestPoints);
	if(pts == null) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
	interestTime = System.currentTimeMillis()-start;
	
	Point2D.Float[] trans;
	start = System.currentTimeMillis();
	trans = getSetOfTranslations(pts,RenImgRefGr,RenImgAlignGr);
	if(trans == null) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
	correlationTime = System.currentTimeMillis()-start;
	
	start = System.currentTimeMillis();
	// indices is a 1/0 mask over trans marking the largest cluster of near-identical shifts;
	// averaging only those keeps a few mismatched features from pulling the result.
	int indices[] = getSetOfBestIndices(trans);
	bestIndicesTime = System.currentTimeMillis()-start;
	
	
	_features = pts;
	_featureAlignments = trans;
	_bestSet = indices;
	    
	float fMeanY = 0;
	float fMeanX = 0;
	float fSumY = 0;
	float fSumX = 0;
	int goodVal=0;
	
	for(int i=0;i<indices.length;i++) {
	    if(indices[i]==1) {
		fSumX+=trans[i].x;
		fSumY+=trans[i].y;
		goodVal++;
	    }
	}
	// goodVal is at least 1 here, because the winning shift always falls within nThreshold of
	// itself.
	fMeanX = fSumX/goodVal;
	fMeanY = fSumY/goodVal;
	// The score is the number of agreeing translations, as in the other overload.
	nLastScore = goodVal;
        
	totalTime = bestIndicesTime+correlationTime+interestTime+referenceTime;
	
	System.out.println("Profile "+totalTime+" ms: "+  
					"1.referenceTime ["+((float)referenceTime)/totalTime+"] "+  
					"2.interestTime ["+((float)interestTime)/totalTime+"] "+  
					"3.correlationTime ["+((float)correlationTime)/totalTime+"] "+  
					"4.bestIndicesTime ["+((float)bestIndicesTime)/totalTime+"] ");
	    
	// Rounding gives whole-pixel shifts; agreeing shifts (2,3) and (2,4) average to (2,3.5) and
	// return (2,4).
	return new Point2D.Float(Math.round(fMeanX),Math.round(fMeanY));
    }
    
    /**
     * Variant for a known rough offset: the reference is first moved by (xOffset, yOffset) into
     * the aligned image's frame with zero fill, which also sets lastRect, and the feature search
     * then refines from there.
     */
    public Point2D.Float getTranslation(RenderedImage ImgRef, RenderedImage ImgAlign, double xOffset,
	    double yOffset) {
	int[] pnCommon = getCommonAreaSingle(ImgRef,xOffset,yOffset);
	// A first band of 8 bits or fewer goes into a byte gray image, anything wider into a 16-bit
	// gray image.
	int type =
	    ImgRef.getSampleModel().getSampleSize(0) <= 8 ?
		BufferedImage.TYPE_BYTE_GRAY :
		BufferedImage.TYPE_USHORT_GRAY;
	BufferedImage refPr = new BufferedImage(ImgRef.getWidth(),ImgRef.getHeight(),type);
	WritableRaster wRA = refPr.getRaster();
	wRA.setPixels(0,0,ImgRef.getWidth(),ImgRef.getHeight(),pnCommon);
	// setReference trims the lastRect that getCommonAreaSingle has just set, so no earlier
	// common-area call is needed here.
	setReference(refPr);
        
	if(isAlmostConstant()) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
        
	Point[] pts = null;
	
	// Stored in the field, so later calls of the two-image overload also look for up to 1000
	// points.
	nInterestPoints = 1000;
	pts = getInterestPoints(nInterestPoints);
	if(pts == null) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
	
	Point2D.Float[] trans;
	// The points come from the gradient, but matching here compares the shifted raw reference
	// refPr with ImgAlign.
	trans = getSetOfTranslations(pts,refPr,ImgAlign);
	if(trans == null) {
	    nLastScore = 0;
	    return new Point2D.Float(0,0);
	}
	
	int indices[] = getSetOfBestIndices(trans);
	
	_features = pts;
	_featureAlignments = trans;
	_bestSet = indices;
	    
	float fMeanY = 0;
	float fMeanX = 0;
	float fSumY = 0;
	float fSumX = 0;
	int goodVal=0;
	for(int i=0;i<indices.length;i++) {
	    if(indices[i]==1) {
		fSumX+=trans[i].x;
		fSumY+=trans[i].y;
		goodVal++;
	    }
	}
	
	fMeanX = fSumX/goodVal;
	fMeanY = fSumY/goodVal;
	// The score is the number of agreeing translations rather than the total number of points
	// tried.
	nLastScore = goodVal;
       
	return new Point2D.Float(Math.round(fMeanX),Math.round(fMeanY));
    }
    
    /**
     * Returns null for no points. The aligned image is padded with nWindow zero pixels on each
     * side, so a window around any clamped feature, shifted by up to nError, stays inside the
     * padded data as long as nError does not exceed nWindow.
     */
    private Point2D.Float[] getSetOfTranslations(Point[] pts, RenderedImage ImgRef,RenderedImage ImgAlign) {
	if(pts.length == 0)
	    return null;
	Point2D.Float[] transPts = new Point2D.Float[pts.length];
	
	ParameterBlock pb = new ParameterBlock();
	pb.addSource(ImgAlign);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
	RenderedOp renAlignBorder = JAI.create("border", pb);
	
	// Pixels are read as one-sample-per-pixel int arrays starting at each raster's origin; the
	// padded raster's origin is (−nWindow,−nWindow), and its bounds pass that on so the
	// correlation can subtract it.
	int[] dataRef = ImgRef.getData().getPixels(0,0,ImgRef.getWidth(),ImgRef.getHeight(),(int[])null);
	int[] dataAlign = renAlignBorder.getData().getPixels(-nWindow,-nWindow,renAlignBorder.getWidth(),renAlignBorder.getHeight(),(int[])null);
	Rectangle refBounds = ImgRef.getData().getBounds();
	Rectangle renAlignBounds = renAlignBorder.getData().getBounds();
	for(int i=0; i<pts.length; i++) {
	    transPts[i] = findNormalizedCorrelation(dataRef,dataAlign,refBounds,renAlignBounds,pts[i]);
	}
	
	return transPts;
    }
    
    /**
     * For each shift, counts the shifts within nThreshold on both axes, keeps the first shift with
     * the highest count, then marks its neighbours with 1. With nThreshold 1, shifts (2,3), (2,4),
     * (7,1) score 2, 2, 1, so index 0 wins and the mask is {1,1,0}. The input must be non-empty,
     * since nBestInd stays −1 otherwise.
     */
    public int[] getSetOfBestIndices(Point2D.Float[] translations) {
	// Starting at the smallest int makes the first shift the initial best.
	int nMostHits = Integer.MIN_VALUE;
	int nBestInd = -1;
	int nCurHits;
	/*
	 * Find the point that has the most close neighbors
	 */
	for(int i=0; i<translations.length; i++) {
	    nCurHits = 0;
	    for(int j=0; j<translations.length; j++) {
		if(translations[j].x<=translations[i].x+nThreshold&&translations[j].x>=translations[i].x-nThreshold
			&&translations[j].y<=translations[i].y+nThreshold&&translations[j].y>=translations[i].y-nThreshold)
		    nCurHits++;
	    }
	    if(nCurHits>nMostHits) {
		nMostHits = nCurHits;
		nBestInd = i;
	    }
	}
	/*
	 * Mark the neighbors of that point, including the point itself
	 */
	int indices[] = new int[translations.length];
	for(int i=0; i<translations.length; i++) {
	    if(translations[i].x<=translations[nBestInd].x+nThreshold&&translations[i].x>=translations[nBestInd].x-nThreshold
		    &&translations[i].y<=translations[nBestInd].y+nThreshold&&translations[i].y>=translations[nBestInd].y-nThreshold)
		indices[i] = 1;
	    else
		indices[i] = 0;
	}
	return indices;
    }
    
    /**
     * <p>
     * Prepare reference for the algorithm to use.
     * </p>
     * 
     * <p>
     * Blurring the image and then taking the gradient, and then setting
     * everything outside the common area to zero
     * </p>
     * 
     * @param RenRef Reference that is going to be set
     */
    private void setReference(RenderedImage RenRef) {
	// Blurring before the Sobel gradients damps single-pixel noise, so it yields fewer strong
	// gradient peaks.
	KernelJAI sobelVertKernel = KernelJAI.GRADIENT_MASK_SOBEL_VERTICAL;
	KernelJAI sobelHorizKernel = KernelJAI.GRADIENT_MASK_SOBEL_HORIZONTAL;
	
	float[] kern = UsefulKernels.genGaussian(nBlur);
	KernelJAI blur = new KernelJAI(nBlur,nBlur,kern);
	RenderedImage blurredRef = JAI.create("convolve",RenRef,blur);
	
	ParameterBlock pb = new ParameterBlock();
	pb.addSource(blurredRef);
	pb.add(sobelHorizKernel);
	pb.add(sobelVertKernel);
	
	RenReference = JAI.create("gradientmagnitude",pb);
	
	// The area is pulled in by nBlur on every side to keep kernel edge effects out of the
	// features; lastRect itself changes, e.g. (0,0,100,80) becomes (3,3,94,74).
	lastRect.x+=nBlur;
	lastRect.y+=nBlur;
	lastRect.width-=2*nBlur;
	lastRect.height-=2*nBlur;
	
	// A copy of the whole gradient image, zeroed here and then kept as the reference
	WritableRaster raster = RenReference.copyData(null);
	int[] data = raster.getPixels(0,0,RenReference.getWidth(),RenReference.getHeight(),(int[])null);
	for(int y=0;y<raster.getHeight();y++) {
	    for(int x=0;x<raster.getWidth();x++) {
		if(x<lastRect.x||x>lastRect.x+lastRect.width||y<lastRect.y||y>lastRect.y+lastRect.height)
		    data[x+y*raster.getWidth()] = 0;
	    }
	}
	
	raster.setPixels(0,0,RenReference.getWidth(),RenReference.getHeight(),data);
	// Rewrapping the edited raster makes later reads return the zeroed copy instead of the
	// gradient operation's output.
	RenReference = new BufferedImage(RenReference.getColorModel(),raster,false,null);
    }
    
    /**
     * For comparing the interest points.  Checks if we have a region that is constant
     * 
     * @return A boolean time if the Reference Image is almost constant in the interest area
     */
    private boolean isAlmostConstant() {
	// min starts above any value the loop can meet, so the first pixel sets it.
	int max = 0;
	int min = 0xFFFFFFF;
	Raster RaRef = RenReference.getData();
	int[] data = RaRef.getPixels(0,0,RaRef.getWidth(),RaRef.getHeight(),(int[])null);
	long sum = 0;
	int total = 0;
	int mean;
	// An empty common area, or one the blur margin leaves empty, counts as constant, which also
	// prevents the division by zero below.
	if(lastRect.width <= 0 || lastRect.height <= 0) {
	    return true;
	}
	for(int y=lastRect.y;y<lastRect.y+lastRect.height;y++) {
	    for(int x=lastRect.x;x<lastRect.x+lastRect.width;x++) {
		if(data[x+y*RaRef.getWidth()]<min) {
		    min = data[x+y*RaRef.getWidth()];
		}
		if(data[x+y*RaRef.getWidth()]>max) {
		    max = data[x+y*RaRef.getWidth()];
		}
		sum+=data[x+y*RaRef.getWidth()];
		total++;
	    }
	}
	// The cast applies to sum before the division, so the mean is an integer quotient.
	mean = (int)sum/total;
	
	// Flat means a low total gradient and every value within 30 of the mean. For example, a
	// 100×100 area averaging 4 sums to 40000, under the default 50000, and counts as flat if no
	// value reaches 34.
	if(sum < nConstantThreshold && max-mean < 30 && mean-min < 30)
	    return true;
	else
	    return false;
    }
    
    /**
     * <p>
     * This method finds the interest points in the current reference
     * </p>
     * 
     * @param numPts Number of point to search for.
     * @return The points found, or null if there are none
     */
    private Point[] getInterestPoints(int numPts) {
	int nXPt = -1;
	int nYPt = -1;
	int count = 0;
	
	if(RenReference==null)
	    return null;
	
	Point[] pts = new Point[numPts];
	WritableRaster RenRaster = Raster.createWritableRaster(RenReference.getSampleModel(),
		RenReference.getData().getDataBuffer(),new Point(0,0));
	
	int maximumInd;
	int maxValue;
	// getPixels fills a new array here, so the clearing below never touches RenReference.
	int[] data = RenRaster.getPixels(0,0,RenRaster.getWidth(),RenRaster.getHeight(),(int[])null);
	// Each pass takes the strongest remaining gradient pixel, the first in row order on ties, and
	// stops once it falls below nNoiseThreshold. It then clears a 2·nWindow square around the
	// pixel, so later peaks lie elsewhere.
	for(count=0;count<numPts;count++) {
	    maxValue = 0;
	    maximumInd = 0;
	    for(int i=0;i<data.length;i++) {
		if(data[i]>maxValue) {
		    maximumInd = i;
		    maxValue = data[maximumInd];
		}
	    }
	    
	    
	    // With a raster 100 wide, flat index 250 is (50,2).
	    nXPt = maximumInd%RenRaster.getWidth();
	    nYPt = maximumInd/RenRaster.getWidth();
	    if(data[maximumInd]<nNoiseThreshold)
		    break;
	    // Clamping keeps the window inside the image, provided nImgWidth and nImgHeight match the
	    // raster. With width 100 and nWindow 10, x stays within 10..90 and the window's columns
	    // within 0..99.
	    if(nXPt<nWindow)
		nXPt=nWindow;
	    else if(nXPt>nImgWidth-nWindow)
		nXPt=nImgWidth-nWindow;
	    
	    if(nYPt<nWindow)
		nYPt=nWindow;
	    else if(nYPt>nImgHeight-nWindow)
		nYPt=nImgHeight-nWindow;
	    
	    // Clear the window around the point so the next maximum lies elsewhere
	    int iLoopStart = nYPt-nWindow;
	    int jLoopStart = nXPt-nWindow;
	    for(int i=iLoopStart;i<iLoopStart+(nWindow*2);i++)
		for(int j=jLoopStart;j<jLoopStart+(nWindow*2);j++)
		    data[j+i*RenRaster.getWidth()]=0;
	    
	    pts[count] = new Point(nXPt,nYPt);
	}
	
	// null tells both callers there were no usable features.
	if(count==0)
	    return null;
	Point[] retPoints = new Point[count];
	for(int i=0;i<count;i++) retPoints[i] = pts[i];
	
	return retPoints;
    }

    /*
     * Use normalized cross correlation
     * Requires computing the mean and then correlating
     * One of the operations will be zero-normalized but the other need
     * not be
     */
    Point2D.Float findNormalizedCorrelation(int[] dataRef,int[] dataAlign, Rectangle refRect, Rectangle alignRect,Point pt) {
	int nOffset1,nOffset2;
	int bestY, bestX;
	bestY = bestX = 0;
	nOffset1 = 0;
	nOffset2 = 0;
	
	double minError,dmean2,dmean1;
	double dDenom2, dDenom1;
	minError = Double.MIN_VALUE;
	dmean2=0;
	dmean1=0;
	dDenom2=0;
	dDenom1=0;
	
	// Find average in the reference first to optimize the computation
	int windowDim = (nWindow*2);
	int windowSize = windowDim * windowDim;
        
	double[] dataRefPreCalc = new double[windowSize];
	
	for(int i=0; i<windowDim; i++) {
	    // With pt (30,40), nWindow 10, origin 0 and width 100, row 0 of the window starts at
	    // 20+30·100 = 3020.
	    nOffset2 = pt.x-nWindow-refRect.x+((pt.y-nWindow-refRect.y+i)*refRect.width);
	    for(int j=0; j<windowDim; j++) {
		dmean2+=(double)dataRef[j+nOffset2];
	    }
	}
	dmean2=dmean2/(windowSize);
	
	for(int i=0; i<windowDim; i++) {
	    nOffset2 = pt.x-nWindow-refRect.x+((pt.y-nWindow-refRect.y+i)*refRect.width);
	    for(int j=0; j<windowDim; j++) {
		// Reference deviations are computed once here and reused for every shift.
		dataRefPreCalc[j+i*windowDim] = Math.abs(dataRef[nOffset2+j]-dmean2);
		dDenom2 += dataRefPreCalc[j+i*windowDim] * dataRefPreCalc[j+i*windowDim];
	    }
	}
	// Loop, looking for the aligning image that best matches
	for(int y=-nError;y<=nError;y++) {
	    for(int x=-nError;x<=nError;x++) {
		double curError = 0;
		dDenom1 = 0;
		dmean1 = 0;
		for(int i=0; i<windowDim; i++) {
		    // alignRect starts at −nWindow, so with pt (30,40), x=−5, y=0, nWindow 10 and padded
		    // width 120, row 0 starts at 25+40·120 = 4825, which is image column 15.
		    nOffset1 = x+pt.x-alignRect.x-nWindow+((y+pt.y-alignRect.y-nWindow+i)*alignRect.width);
		    for(int j=0; j<windowDim; j++) {
			dmean1 +=(double)dataAlign[nOffset1+j];
		    }
		}
		dmean1=dmean1/(windowSize);
		for(int i=0; i<windowDim; i++) {
		    nOffset1 = x+pt.x-alignRect.x-nWindow+((y+pt.y-alignRect.y-nWindow+i)*alignRect.width);
		    for(int j=0; j<windowDim; j++) {
			int pixel1=dataAlign[nOffset1+j];
			double ddiff1 = Math.abs(pixel1-dmean1);
			curError +=ddiff1*dataRefPreCalc[j+i*windowDim];
			dDenom1 += ddiff1*ddiff1;
		    }
		}
		double sqSumError = curError/Math.sqrt(dDenom1*dDenom2);
		if(sqSumError>minError) {
		    minError = sqSumError;
		    bestX = x;
		    bestY = y;
		}
	    }
	}
	// A window found 3 pixels to the right in the aligned image is returned as x = −3.
	return new Point2D.Float(-bestX,-bestY);
    }
    
    /**
     * <p>
     * The actual correlation and finding of the translation for an individual point
     * </p>
     * 
     * @param renRef Refernce image to use.
     * @param renAlign Image to align to.
     * @param pt Point of interest.
     * @return Amount to translate individual image by.
     */
    public Point findCorrelation(RenderedImage renRef, RenderedImage renAlign, Point pt) {
	int nOffset1,nOffset2;
	int pixel1=0,pixel2=0;
	UnpackedImageData uidRef,uidAlign;
	int bestY,bestX;
	bestY = bestX = 0;
	nOffset1=0;
	nOffset2=0;
	
	
	double minError = Double.MAX_VALUE;
	
	Rectangle rect = new Rectangle(pt.x-nWindow,pt.y-nWindow,nWindow*2,nWindow*2);
	Raster RaRef = renRef.getData(rect);
	PixelAccessor PaRef = new PixelAccessor(renRef);
	uidRef = PaRef.getPixels(RaRef,RaRef.getBounds(),RaRef.getSampleModel().getDataType(),false);
	byte[][] dataRef = (byte[][])uidRef.data;
    
	ParameterBlock pb = new ParameterBlock();
	pb.addSource(renAlign);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(nWindow);
	pb.add(BorderExtender.createInstance(BorderExtender.BORDER_ZERO));
	RenderedImage renAlignBorder = JAI.create("border", pb);
	
	// The aligned region starts nWindow before the reference window, so its row y+nWindow+i is
	// image row pt.y−nWindow+y+i: the reference row moved by y.
	Rectangle rect1 = new Rectangle(pt.x-(nWindow*2),pt.y-(nWindow*2),nWindow*4,nWindow*4);
	Raster RaAlign = renAlignBorder.getData(rect1);
	PixelAccessor PaAlign = new PixelAccessor(renAlignBorder);
	uidAlign = PaAlign.getPixels(RaAlign,RaAlign.getBounds(),RaAlign.getSampleModel().getDataType(),false);
	byte[][] dataAlign = (byte[][])uidAlign.data;
    
	for(int y=-nError;y<nError;y++) {
	    for(int x=-nError;x<nError;x++) {
		int curError = 0;
		for(int i=0; i<nWindow*2; i++) {
		    for(int j=0; j<nWindow*2; j++) {
			nOffset1 = uidAlign.bandOffsets[0]+((y+(nWindow)+i)*uidAlign.lineStride)+((x+(nWindow)+j)*uidAlign.pixelStride);
			nOffset2 = uidRef.bandOffsets[0]+(i*uidRef.lineStride)+(j*uidRef.pixelStride);
			pixel1=((int)dataAlign[0][nOffset1]&0xff);
			pixel2=((int)dataRef[0][nOffset2]&0xff);
			curError += (pixel1-pixel2)*(pixel1-pixel2);
		    }
		}
		double sqSumError = Math.sqrt(curError);
		if(sqSumError<minError) {
		    minError = sqSumError;
		    bestX = x;
		    bestY = y;
		}
	    }
	}
	
	return new Point(-bestX,bestY);
    }
    
    /**
     * Sets the search radius; keeping it at or below nWindow keeps shifted windows inside the zero
     * padding.
     */
    public void setMaxError(int nE) {
	nError = nE;
    }
    
    /*
     * Shows an image in a scrollable window
     */
    public void debugDisplay(RenderedImage myImage,String szTitle)
    {
	// Opens a 500×500 scrollable view of the image in a new window.
	JScrollPane sp = JadeDisplay.createDisplay (myImage, 500, 500, true);
	
	JFrame window = new JFrame (szTitle);
	window.getContentPane().add (sp);
	window.pack ();
	window.setVisible (true);
    }
    
    /**
     * Computes the shift of the tile at (nXIndex, nYIndex) against the tile at nXIndex−1: that
     * tile's offset minus this tile's offset plus its x displacement entry; nXIndex must be at
     * least 1. The pixels come from getCommonAreaSingle, but calcRectX then overwrites the
     * lastRect it set.
     */
    public int[] getCommonAreaXLocal(int nXIndex, int nYIndex, RenderedImage img) {
	double dDiffY,dDiffX;
	dDiffY=dDiffX=0;
	
	dDiffX = _offsets[nXIndex-1][nYIndex][0]-
		(_offsets[nXIndex][nYIndex][0]+_displacementsX[nXIndex][nYIndex][0]);
	dDiffY = _offsets[nXIndex-1][nYIndex][1]-
		(_offsets[nXIndex][nYIndex][1]+_displacementsX[nXIndex][nYIndex][1]);
	
	int[] pnCommon = getCommonAreaSingle(img,dDiffX,dDiffY);
	calcRectX(dDiffX,dDiffY);
	return pnCommon;
    }
	
    /**
     * Returns the number of agreeing shifts from the last getTranslation, or 0 when it stopped
     * early.
     */
    public int getLastScore() {
	return nLastScore;
    }
	
    /**
     * Same for the tile at nYIndex−1, whose y displacement entry is added to its offset before
     * this tile's offset is subtracted; nYIndex must be at least 1, and calcRectY sets the final
     * lastRect.
     */
    public int[] getCommonAreaYLocal(int nXIndex,int nYIndex ,RenderedImage img) {
	double dDiffY,dDiffX;
	dDiffY = dDiffX = 0;
		
	dDiffX = _offsets[nXIndex][nYIndex-1][0]+_displacementsY[nXIndex][nYIndex-1][0]
		-_offsets[nXIndex][nYIndex][0];
	dDiffY = _offsets[nXIndex][nYIndex-1][1]+_displacementsY[nXIndex][nYIndex-1][1]
		-_offsets[nXIndex][nYIndex][1];
		
	int[] pnCommon = getCommonAreaSingle(img,dDiffX,dDiffY);
	calcRectY(dDiffX,dDiffY);
	return pnCommon;
    }
    
    /* lastRect equals Common Area rect */
    private void calcRectX(double dDiffX, double dDiffY) {			
	
	// Keeps column 0 and clips rows: a positive dDiffY starts at row 0, a negative one at −dDiffY,
	// and a negative dDiffX narrows the width. On 100×100, (−30,−4) gives (0,4,70,96) and (−30,5)
	// gives (0,0,70,95).
	lastRect.x = 0;
	if(-dDiffY < 0)
	    lastRect.y = 0;
	else
	    lastRect.y = -(int)dDiffY;	    
	lastRect.width = (int)dDiffX + nImgWidth;
	
	if((-dDiffY+nImgHeight)>nImgHeight)
	    lastRect.height = nImgHeight - lastRect.y;
	else
	    lastRect.height = -(int)dDiffY + nImgHeight;
    }
    
    private void calcRectY(double dDiffX, double dDiffY) {
	// x starts at a positive dDiffX, and the width loses |dDiffX| either way; y stays 0 and the
	// height is nImgHeight − dDiffY. For example, (7,12) on 100×100 gives (7,0,93,88).
	if(dDiffX < 0)
	    lastRect.x = 0;
	else
	    lastRect.x = (int)dDiffX;
	
	lastRect.y = 0;	    
	
	if((dDiffX+nImgWidth) > nImgWidth)
	    lastRect.width = nImgWidth - lastRect.x;
	else
	    lastRect.width = (int)dDiffX + nImgWidth;
	
	lastRect.height = nImgHeight - (int)dDiffY;
    }
    
    /**
     * <p>
     * Calculate the common area of an image
     * </p>
     * 
     * @param ri Image to take the pixels from
     * @param nDiffX Difference in x
     * @param nDiffY Difference in y
     * @return Array of pixel data for the common segment
     */
    private int[] getCommonAreaSingle(RenderedImage ri, double nDiffX,double nDiffY) {
	Raster rBuf = ri.getData();
	int[] pnResult = new int[rBuf.getWidth()*rBuf.getHeight()];
	
	System.out.println((nDiffX)+","+(nDiffY)+"\n");
	// The aligned image spans (0,0)-(w,h), and the reference is placed at minus the rounded shift;
	// their overlap becomes lastRect, and pixels outside it stay 0. For shift (10,−5) on 100×80,
	// the reference corners are (−10,5)-(90,85), lastRect is (0,5,90,75), and output (0,5) takes
	// input (10,0).
	int[] alignTLCrn = new int[]{0,0};
	int[] alignBRCrn = new int[]{ri.getWidth(),ri.getHeight()};
	int[] refTLCrn = new int[]{-(int)Math.round((nDiffX)),-(int)Math.round((nDiffY))};
	int[] refBRCrn = new int[]{refTLCrn[0]+ri.getWidth(),refTLCrn[1]+ri.getHeight()};
	int[] BRCrn = new int[]{0,0}, TLCrn = new int[]{0,0};
	TLCrn[0] = alignTLCrn[0] > refTLCrn[0] ? alignTLCrn[0]:refTLCrn[0];
	TLCrn[1] = alignTLCrn[1] > refTLCrn[1] ? alignTLCrn[1]:refTLCrn[1];
	BRCrn[0] = alignBRCrn[0] < refBRCrn[0] ? alignBRCrn[0]:refBRCrn[0];
	BRCrn[1] = alignBRCrn[1] < refBRCrn[1] ? alignBRCrn[1]:refBRCrn[1];
        
	lastRect.x = TLCrn[0];
	lastRect.y = TLCrn[1];
	lastRect.width = BRCrn[0]-TLCrn[0];
	lastRect.height= BRCrn[1]-TLCrn[1];
        
	for(int nY = TLCrn[1]; nY<BRCrn[1];nY++) {
	    for(int nX = TLCrn[0]; nX<BRCrn[0];nX++) {
		// Only band 0 is read, and the output keeps the input's width and height.
		pnResult[nX+nY*ri.getWidth()] = rBuf.getSample(nX-refTLCrn[0],
			 nY-refTLCrn[1],0);
	    }
	}
	
	return pnResult;
    }
    
    /*
     * Convert 2d index to a 1d index of the list of 2d indexed coordinates
     */
    public int getXIndFromXY(int xInd, int yInd) {
	// Flat index of grid cell (xInd−1, yInd) with nXImg cells per row; with nXImg 4, (2,3) gives
	// 1+3·4 = 13.
	return xInd-1+(yInd)*nXImg;
    }

    public int getYIndFromXY(int xInd, int yInd) {
	// Flat index of grid cell (xInd, yInd−1); with nXImg 4, (2,3) gives 2+2·4 = 10.
	return xInd+(yInd-1)*nXImg;
    }
    
    
}
