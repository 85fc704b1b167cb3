/*
 * Opens images of an RTS 2000 .img file in ImageJ by turning the file's header fields into a
 * FileInfo that FileOpener reads raw pixels from. getHeader builds the nikonStruct and must run
 * first. Each getNextSequence call then copies the next sequence's offset, image count, size and
 * pixel type into the shared FileInfo. setDistortionCutoff and setOffset narrow that FileInfo to a
 * slice range, a channel and the rows below a cutoff before an image is opened. Once a footer has
 * failed, values read from footers are reported as -1.
 */
package valtaro.lib.io.RTS2000;

import ij.IJ;
import ij.ImagePlus;
import ij.gui.GenericDialog;
import ij.io.FileInfo;
import ij.io.FileOpener;
import ij.io.OpenDialog;
import ij.measure.Calibration;
import ij.plugin.PlugIn;

import java.io.IOException;

 public class IMG_Reader implements PlugIn{
	private String szDirectory, szFileName; //directory and file name of the file to open
        /**
         * Extra pixels skipped after each image through setOffset's gap; run sets it to the other
         * channels' images so that one channel is read from interleaved data.
         */
        private int _imageStride;
        /**
         * Rows dropped from the top of every image; setOffset skips them in bytes and
         * setDistortionCutoff takes them off the FileInfo height.
         */
        private int _distortionCutoff;

	/**
	 * Byte offset where the current sequence's images begin, saved by getNextSequence; setOffset
	 * measures from it rather than from the FileInfo offset, which it overwrites.
	 */
	private long m_nOldOffset = 0;
        /**
         * Set when a sequence footer fails to read; the footer-derived getters then return -1.
         */
        private boolean m_bBadFooter = false;

	public nikonStruct nikonFile;        //class object created from our nikonStruct class

        /**
         * Shared description of the raw pixels that every FileOpener here reads; later calls
         * overwrite its fields in place.
         */
        public FileInfo m_FIobj = new FileInfo();

        public IMG_Reader(){
            _distortionCutoff = 0;
            _imageStride = 0;
        }
	public void run(String arg){

            OpenDialog ODdial=new OpenDialog("Open *.img file...", arg);

            szDirectory = ODdial.getDirectory();
            szFileName = ODdial.getFileName();
            if (szFileName==null){
		IJ.error("Error: no file selected.");
		return;
            }
            if (szFileName.toLowerCase().trim().endsWith(".img") == false){
                IJ.error("Error: file does not end with the extension \"img\"");
                return;
            }
            IJ.showStatus("Opening:"+szDirectory+szFileName+"...");

            try{
		//get header information
		if(getHeader() == false) return;
                if (nikonFile.nTotSeqNum > 1){
                                        //ask user for sequence number
                                        int nSeq = (int)IJ.getNumber("Which sequence will you like to open? There are "+ nikonFile.nTotSeqNum+" available.",1 );
                                        if (nSeq == Integer.MIN_VALUE)
                                                return;
                                        // Sequence numbers start at 1, so 0 and negatives are
                                        // rejected; the cancel value of IJ.getNumber,
                                        // Integer.MIN_VALUE, is caught just before this check.
                                        if (nSeq < 1)
                                        {
                                            IJ.error("Error: there is no sequence " + nSeq);
                                            return;
                                        }

                                        // Sequences can only be read in order, so choosing
                                        // sequence nSeq reads nSeq headers and the last one stays
                                        // current.
                                        for(int i = 0; i < nSeq; i++)
                                        {
						if(getNextSequence() == false)
                                                {
                                                    IJ.error("Error: unable to open sequence" + i);
                                                    return;
                                                }
                                        }
                }
                else
                {
					if(getNextSequence() == false)
                                        {
                                            IJ.error("Error: unable to open image");
                                            return;
                                        }
				}

            }catch(Exception e){
                IJ.showStatus("");
		IJ.showMessage("Error:"+e);
		e.printStackTrace();
                return;
            }

            Calibration calib = new Calibration();
            calib.pixelHeight = nikonFile.fPixResolution;
            calib.pixelWidth = nikonFile.fPixResolution;
            // Depth spacing comes from the first montage only, even when the sequence has several.
            calib.pixelDepth = nikonFile.montageInfo[0].dzDist;


            if(m_FIobj != null){

                int nBegin = (int)IJ.getNumber ("Begin opening file at slice",1);
                if (nBegin == Integer.MIN_VALUE)
                        return;
                // The default end is the last slice of one channel: 120 images in 2 channels
                // suggest 60.
                int nEnd = (int)IJ.getNumber ("Stop reading file at slice",m_FIobj.nImages/getNumChannels());
                if (nEnd == Integer.MIN_VALUE)
                        return;
                if (nEnd < nBegin){
                    IJ.error("Invalid start and stop slice numbers");
                    return;
                }

                // Slices are numbered from 1 for the user but from 0 here; begin 3 and end 5 give
                // nBegin 2 after the decrement and nImages 5 - 2 = 3.
                nBegin--;
                m_FIobj.nImages = nEnd-nBegin;
                // For one channel this offset is final; with several channels it is recomputed per
                // channel below, once the stride is known.
                setOffset(nBegin);


								//determine if more than one channels in this sequence
                                boolean checkboxStates[] = new boolean[ getNumChannels() ];
                                if(getNumChannels() > 1)
				{
                                        // Channels are stored one image after another in turn, so
                                        // after each image of one channel the opener must skip the
                                        // images of the other channels. With 2 channels of 512 by
                                        // 480 that skip is 245760 pixels. The stride must be set
                                        // before the setOffset calls below, which fold it into the
                                        // gap.
                                        _imageStride += nikonFile.nCurHeight * nikonFile.nCurWidth * (getNumChannels()-1);
                                        GenericDialog gd = new GenericDialog("Please select the channel(s) to open");
                                        for(int i = 0; i < getNumChannels(); i++)
                                    gd.addCheckbox("Channel " + Integer.toString(i), true);
                                        gd.showDialog();
					if (gd.wasCanceled()) return;
					for(int i = 0; i < getNumChannels(); i++){
                        checkboxStates[i] = gd.getNextBoolean();
                                            if(checkboxStates[i]){
                                                                //make sure the file point is at the correct spot
						setOffset(nBegin*getNumChannels()+i);
												//get image from opener
                    	ImagePlus image = new ImagePlus();
		    			FileOpener FOimg = new FileOpener(m_FIobj);
		    			// open(true) also shows the image, so the info, title and calibration set
		    			// next change a window already on screen.
		    			image = FOimg.open(true);
                    	image.setProperty("Info", nikonFile.getMetadata());
          IJ.showStatus("");
          image.setTitle( szFileName + " channel " + Integer.toString(i));

						image.setCalibration(calib);
                                            }

					}       //finish looping through set check box states


				}else{
                    ImagePlus image = new ImagePlus();
		    FileOpener FOimg = new FileOpener(m_FIobj);
		    image = FOimg.open(true);
                    image.setProperty("Info", nikonFile.getMetadata());
                    IJ.showStatus("");
                    image.setTitle( szFileName);
			     image.setCalibration(calib);
                                }
                        }
            return;     //done
	}//end run

	/**
	 * Builds a new nikonStruct from the stored names and reads its main header; this must run
	 * before getNextSequence or any getter, because they all read nikonFile. A failed header is
	 * reported here and makes the method return false.
	 */
	public boolean getHeader() throws IOException{
		nikonFile = new nikonStruct(szFileName, szDirectory);	//create class object for the current file
		if( nikonFile.getMainHeader() != true ){
			IJ.error (nikonFile.getLastError());
			return false;
		}
		m_FIobj.fileName = szFileName;
		m_FIobj.directory = szDirectory;
                return true;
		} //end getHeader

	/**
	 * Reads the next sequence header in file order and copies its layout into m_FIobj. It maps 8,
	 * 16 and 32 bits to unsigned byte, unsigned short and float pixels. Any other depth returns
	 * false after the size and offset fields have already been overwritten.
	 */
	public boolean getNextSequence() throws IOException{
		if( nikonFile.getSequenceHeader() != true ){
			IJ.error (nikonFile.getLastError());
			return false;
		}
                 //propagate changes down
                m_FIobj.longOffset = nikonFile.nCurImageOffset;
                m_FIobj.nImages = nikonFile.nCurNumImages;
                m_FIobj.width = nikonFile.nCurWidth;
                m_FIobj.height = nikonFile.nCurHeight;
                m_nOldOffset = m_FIobj.longOffset;


                //determine the type of the current sequence
				switch (nikonFile.nCurBitDepth) {
					case 8:
						  m_FIobj.fileType = FileInfo.GRAY8;
						  break;
					case 16:
						  m_FIobj.fileType = FileInfo.GRAY16_UNSIGNED;
						  break;
					case 32:
						  m_FIobj.fileType = FileInfo.GRAY32_FLOAT;
						  break;
                    default:
                          IJ.showMessage("Error: Unknown bit depth " + nikonFile.nCurBitDepth);
                    return false;
                  }

		//read the sequence footer; a bad footer is remembered but not fatal
		if( nikonFile.getSequenceFooter() != true ){
			IJ.error (nikonFile.getLastError());
            m_bBadFooter = true;
		}
                return true;

	}


        /**
         * Picks the rows to drop from the given montage's cutoff; -1 or an index past the montage
         * count resets the cutoff to 0. With a bad footer the montage count is -1, so every valid
         * index resets it. A stored cutoff outside 0 to 479 is ignored and the previous value is
         * kept. For height 480 and cutoff 10, 470 rows are read per image. This must run before
         * setOffset, which reads the cutoff.
         */
        public void setDistortionCutoff(int montage)
        {
            //default to a montage of 0
            if (montage == -1 || montage >= this.getNumMontages())
            {
                _distortionCutoff = 0;
            }
            else
            {
                //only accept a valid cutoff value
                if (nikonFile.montageInfo[montage].nDistortionCutoff >= 0 &&
                    nikonFile.montageInfo[montage].nDistortionCutoff < 480)
                    _distortionCutoff = nikonFile.montageInfo[montage].nDistortionCutoff;
            }

            //adjust bounds and height
            m_FIobj.height = nikonFile.nCurHeight - _distortionCutoff;

        }

        /**
         * Reads nIncrement consecutive images starting at image nOffset, below the cutoff, without
         * showing them, and leaves the FileInfo set to that range. It returns null when the range
         * runs past the image count, so with 100 images, nOffset 98 with nIncrement 3 is refused.
         */
        public ImagePlus readImg(int nOffset, int nIncrement)
        {
            if (nOffset < 0 || nOffset + nIncrement > this.getTotalNumImages())
            {
                System.out.println("Error: readImg(), parameters bad");
                return null;
            }

            setOffset(nOffset);
            m_FIobj.nImages = nIncrement;
            //new FileOpener object to open the image
            FileOpener FileObj = new FileOpener(m_FIobj);
            return FileObj.open(false);
        }

        public void setOffset(int nBegin)
        {
            // Every bit depth skips the distortion cutoff rows and the channel stride, counted in
            // pixels and turned into bytes here. For example, 8-bit, width 512, height 480,
            // cutoff 10 and nBegin 2 give 491520 + 5120 bytes past the base.
            int nBytes = m_FIobj.getBytesPerPixel();
                   // After each image the opener skips the next image's cutoff rows and the
                   // stride; the cutoff of the first image is skipped by the offset below instead.
                   m_FIobj.gapBetweenImages = (_distortionCutoff * nikonFile.nCurWidth + _imageStride) * nBytes;
                   long nTemp = ((nikonFile.nCurHeight*nikonFile.nCurWidth)*nBytes);

                   nTemp = nBegin * nTemp;
                   nTemp += _distortionCutoff * nikonFile.nCurWidth * nBytes;
                   nTemp += m_nOldOffset;
                   m_FIobj.longOffset = nTemp;
        }


        //reads in the entire image
        public void openFile(String szFilePm, String szDirPm){
            // Starts from a fresh FileInfo and the first sequence, so no slice range, channel
            // stride or cutoff applies; FileOpener opens and shows every image of that sequence
            // from its stored offset.
            szFileName = szFilePm;
            szDirectory = szDirPm;

            try{
            	m_FIobj = new FileInfo();

            	//get header information
            	if(getHeader() == false)
            	{
            		// getHeader has reported the error; only this call ends.
            		return;
                }
            	//the first sequence supplies the size, offset and type of the images
            	if(getNextSequence() == false)
            		return;
            }catch(Exception e){
                IJ.showStatus("");
            	IJ.showMessage("Error:"+e);
            	e.printStackTrace();
            }

            if(m_FIobj != null){
		    	FileOpener FOimg = new FileOpener(m_FIobj);
				FOimg.open(true);
		           }
            IJ.showStatus("");
        }

        public void setHeader(String szFilePm, String szDirPm){
            szFileName = szFilePm;
            szDirectory = szDirPm;
        }
        public int getNumChannels(){
            return nikonFile.nCurNumChn;
        }
        public float getPixResolution(){
            if (m_bBadFooter) return -1;
            return nikonFile.fPixResolution;
        }
        public int getNumMontages(){
            if (m_bBadFooter) return -1;
            return nikonFile.nCurNumMontages;
        }

        /**
         * With a bad footer getNumMontages is -1, so every non-negative index returns -1 at the
         * first check.
         */
        public int getImgX(int whichMontage){
            if (whichMontage >= getNumMontages()) return -1;
            if (m_bBadFooter) return -1;
            return nikonFile.montageInfo[whichMontage].nImgX;
        }
        public int getImgY(int whichMontage){
            if (whichMontage >= getNumMontages()) return -1;
            if (m_bBadFooter) return -1;
            return nikonFile.montageInfo[whichMontage].nImgY;
        }
        public int getImgZ(int whichMontage){
            if (whichMontage >= getNumMontages()) return -1;
            if (m_bBadFooter) return -1;
            return nikonFile.montageInfo[whichMontage].nImgZ;
        }

        public double getOverlap(int whichMontage){
            if (whichMontage >= getNumMontages()) return -1;
            if (m_bBadFooter) return -1;
            return nikonFile.montageInfo[whichMontage].dOverlap;
        }

        public double getZDist(int whichMontage){
            if (whichMontage >= getNumMontages()) return -1;
            if (m_bBadFooter) return -1;
            return nikonFile.montageInfo[whichMontage].dzDist;
        }

        public int getTimeDelay(){
            if (m_bBadFooter) return -1;
            return nikonFile.timeInfo.nTimeDelay;
        }

        public int getTimeDuration(){
            if (m_bBadFooter) return -1;
            return nikonFile.timeInfo.nTimeDuration;
        }

        public boolean isBadFooter(){
            return m_bBadFooter;
        }
        public int getTotalNumImages(){return nikonFile.nCurNumImages; }
        /**
         * Sums tiles times depth times channels over all montages: one montage of 3 by 2 tiles, 5
         * deep, in 2 channels gives 60 images per time point. With a bad footer the montage count
         * is -1, so the loop never runs and 0 is returned.
         */
        public int getNumPerTime()
        {
            int nImagesPTime = 0;

            //sum the images of all montages and channels for one time point
            for(int m = 0 ; m < getNumMontages(); m++){
                    nImagesPTime += getImgX(m)*getImgY(m)*getImgZ(m)*getNumChannels();
            }

            return nImagesPTime;
        }
        public int getNumTimedSeries(){
            // If the file holds fewer images than one full time point, it still counts as a single
            // series. Without a footer the montages are unknown, and like the other footer-derived
            // values this returns -1.
            if (m_bBadFooter) return -1;
            // With 60 images per time point, 130 images give 2 series and the 10 left over are not
            // counted.
            int nTimeSeries = getTotalNumImages()/getNumPerTime();
            if (nTimeSeries == 0 && getTotalNumImages() > 0)
                nTimeSeries = 1;
            return nTimeSeries;
        }
        public int getNumSequences(){
            return nikonFile.nTotSeqNum;
        }
        /**
         * Height after any distortion cutoff, since setDistortionCutoff lowers the FileInfo
         * height.
         */
        public int getRIHeight(){return m_FIobj.height; }
        public int getRIWidth(){return m_FIobj.width; }
}
