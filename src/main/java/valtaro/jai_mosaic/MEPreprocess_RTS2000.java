/*
 * Preprocesses a mosaic dataset chosen by the user into per-channel PGM image files and tiling
 * metadata, as an ImageJ plugin. run opens the file through a MosaicImageInterface and then calls
 * splitAndProj(true). That pass writes one file of maximum-projected tiles for every time point,
 * mosaic and channel. If the user asks for 3D data, splitAndProj(false) also writes one file per z
 * plane. Finally run writes a piece file for each mosaic from its tile counts, image size and
 * overlap. The fields set in run are the state splitAndProj reads, so run's setup must come first.
 */
package valtaro.jai_mosaic;

import ij.IJ;
import ij.io.OpenDialog;
import ij.plugin.PlugIn;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.ParameterBlock;
import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Vector;

import javax.imageio.IIOException;
import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;
import javax.media.jai.JAI;
import javax.media.jai.OperationRegistry;
import javax.media.jai.RenderedOp;
import javax.media.jai.registry.CIFRegistry;
import javax.swing.JOptionPane;

import valtaro.lib.gui.FileDialogs;
import valtaro.lib.gui.ProgressDlg;
import valtaro.lib.jai_io.MosaicImageInterface;
import valtaro.lib.jai_io.MosaicImageInterfaceFactory;
import valtaro.lib.jai_io.PGMImageWriter;
import valtaro.lib.jai_io.PGMImageWriterSpi;
import valtaro.lib.jai_operator.MaximumProjDescriptor;
import valtaro.lib.mosaic.metadata.Piece_File_Generation;
import valtaro.lib.util.DummyProgress;
import valtaro.lib.util.MosaicFileUtilities;
import valtaro.lib.util.ProgressInterface;

public class MEPreprocess_RTS2000 implements PlugIn
{	
	/**
	 * Set by run from the file dialog; splitAndProj passes it to createFileStructure, so run must
	 * set it before any pass.
	 */
	private File	_inputFile;
	/**
	 * Reader for the selected dataset; every count, size and tile image used by run and
	 * splitAndProj comes from it.
	 */
	private MosaicImageInterface _fileInterface;
	private String szBaseName;
	/**
	 * Parent folder of the input file; output files and metadata folders are built under it
	 * together with szBaseName.
	 */
	private String szWorkingDir;

	/**
	 * Starts as a no-op progress so splitAndProj works without a dialog; run swaps in a
	 * ProgressDlg, whose cancel flag splitAndProj polls.
	 */
	private ProgressInterface	_progress = new DummyProgress();

	/**
	 * Runs once when the class loads, before any run call. Registering the descriptor with the
	 * default registry makes the operator known by name. CIFRegistry then adds a collection image
	 * factory for it, which JAI.createCollection in splitAndProj needs because that call builds a
	 * collection rather than a single rendered image.
	 */
	static
	{
		// register the maximum projection operator
		// with JAI
    	final MaximumProjDescriptor desc = new MaximumProjDescriptor();

    	// register 
    	final OperationRegistry registry = JAI.getDefaultInstance().getOperationRegistry();
    	registry.registerDescriptor(desc); 
    	CIFRegistry.register(registry, desc.getName(), "edu.ncmir", desc);

	}

	public void run(String paramString)
	{	
		// A null result means the dialog was cancelled, which ends the plugin without a message.
		_inputFile			= FileDialogs.selectOpen(OpenDialog.getDefaultDirectory(), IJ.getInstance());

        if(_inputFile == null)
            return;

		// get the base name of the input file
		szBaseName 			= MosaicFileUtilities.parseBaseName(_inputFile);
		szWorkingDir		= _inputFile.getParent();

		// The factory returns null for a file it cannot read, reported as an invalid selection.
		_fileInterface		= MosaicImageInterfaceFactory.create(_inputFile);
		if(_fileInterface == null)
		{
			IJ.error("Invalid file selected.");
			return;
		}

        try
        {
            // A dataset with zero mosaics would leave every loop below empty, so it is rejected
            // here; metadata read failures surface at this first call as IIOException.
            if(_fileInterface.getNumberMosaics() == 0)
            {
                IJ.error("No mosaics were found in selected file.");
                return;
            }
        } catch (IIOException e)
        {
           IJ.error("Error occured while reading metadata: " + e.getMessage());
           return;
        }

        // The dialog becomes the shared progress object, so both splitAndProj passes update it and
        // read its cancel state.
        final ProgressDlg progDisp = new ProgressDlg(IJ.getInstance(), "", true);
        progDisp.resetProgress();
        progDisp.display(true);
        setProgressInterface(progDisp);

		// get save level from user
        int ret = JOptionPane.showConfirmDialog(IJ.getInstance(),
                        "Do you plan to perform 3D Processing with this dataset?\n " +
                        "Unprojected data will be saved as a result.",
                                                "User input required.", JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);

        // Only an explicit Yes enables the second, unprojected pass; No or closing the question
        // skips it.
        final boolean bNonProj = (ret == JOptionPane.YES_OPTION);
        
        _progress.setText("Begin splitting images by channel and montage.");

        // The projected pass always runs. After a cancel the dialog text is left unchanged, so
        // only real failures are labelled; for exceptions splitAndProj has already shown an error.
        if(!splitAndProj(true))
        {
            if(!_progress.isCanceled())
                progDisp.setText("Error has occured.");
            progDisp.error();
            return;
        }

        if(bNonProj)
        {
            _progress.setText("Begin saving non projected data.");
            // The counter in splitAndProj restarts at 0 against the same maximum, so the bar is
            // cleared before the second pass.
            _progress.resetProgress();

    		if(!splitAndProj(false))
            {
                if(!_progress.isCanceled())
                    progDisp.setText("Error has occurred.");
                progDisp.error();;
                return;
            }
        }

        _progress.setText("Writing metadata out.");

        try
        {
            for(int i = 0; i < _fileInterface.getNumberMosaics(); ++i)
            {
                System.out.println(i);
                // One piece file per mosaic, from its X by Y tile grid, the shared tile width and
                // height, and that mosaic's overlap. For mosaic 0 the folder is the working
                // directory, then the base name, then Montage0, ending in a separator.
                Piece_File_Generation pfg = new Piece_File_Generation();

                pfg.setValues(_fileInterface.getNumberImagesX(i),
                              _fileInterface.getNumberImagesY(i),
                              _fileInterface.getWidth(),
                              _fileInterface.getHeight(),
                              _fileInterface.getOverlap(i));
                pfg.calcAndOutput(szWorkingDir +  File.separatorChar +
                                  szBaseName   + File.separatorChar +
                                  "Montage" + i + File.separatorChar );
            }
        } catch (IOException e)
        {
            // A metadata error is shown in the dialog, and control then continues to done().
            progDisp.setText("Error has occured: " + e);
            progDisp.error();
        }

        progDisp.done();
	}

    /**
     * Writes every tile image of the dataset to PGM files and returns false on cancel or after
     * reporting any exception. With bZProj true, each channel gets one file per mosaic and time
     * point, holding the maximum projection of each tile's z stack. With false, each z plane gets
     * its own file of raw tiles. Example: a 3 by 2 grid with 5 z planes reads 30 images either
     * way, writing 6 tiles to one file or 6 tiles to each of 5 files.
     */
    public boolean splitAndProj(boolean bZProj)
    {
        try
		{
            // Called on every pass, so it runs again over folders the first pass already created.
            MosaicFileUtilities.createFileStructure(_inputFile, _fileInterface);

            // track progress by incrementing
            // counter to finish tile image load
            int counter         = 0;

			// Progress counts source images read, not files written; both branches advance counter
			// once per image, so against the total image count the bar fills in each pass.
			_progress.setMinimum(0);
            _progress.setMaximum(_fileInterface.getTotalNumberImages());

			// loop through all possible images 
			// for the given file set
			for(int t=0; t<_fileInterface.getNumberTimedSeries(); t++)
			{
				for(int m=0; m<_fileInterface.getNumberMosaics(); m++)
				{
                    // A fresh PGM writer per mosaic; inside the mosaic it is pointed at a new
                    // stream for each output file.
                    ImageWriter writer = new PGMImageWriter(new PGMImageWriterSpi());

                    if(bZProj)
                    {
                        for(int c=0; c<_fileInterface.getNumberChannels(m); c++)
                        {
                            final File outputFile = new File(MosaicFileUtilities.formatZFilePath(szWorkingDir,
                                                                                                 szBaseName,    m, c, t));
                            // ImageIO's file output stream opens the file for random access
                            // without truncating it, so an older, longer file would keep stale
                            // bytes at its end; deleting first avoids that.
                            if(outputFile.exists())
                                outputFile.delete();

                            ImageOutputStream outputStream                      = ImageIO.createImageOutputStream(outputFile);
                            writer.setOutput(outputStream);
                            // Each output file is one sequence: prepareWriteSequence opens it, one
                            // writeToSequence call per tile follows in y-then-x order, and
                            // endWriteSequence finishes it.
                            writer.prepareWriteSequence(null);
                    
                            for(int y=0; y<_fileInterface.getNumberImagesY(m); ++y)
                            {
                                for(int x=0; x<_fileInterface.getNumberImagesX(m); ++x)
                                {
                                    // Holds one tile's z stack, in z order, as the single source
                                    // of the projection.
                                    final Vector<RenderedImage> input = new Vector<RenderedImage>();
                                    
                                    for(int z=0; z<_fileInterface.getNumberImagesZ(m); ++z)
                                    {
                                        input.add(_fileInterface.getImage(m, c, x, y, z, t));
                                        _progress.update(counter++);
                                    }

                                    final ParameterBlock pb = new ParameterBlock();
                                    pb.addSource(input);

                                    // The projection is created as a collection; only its first
                                    // element is written, as the tile's projected image.
                                    Collection<RenderedOp> maxColl = (Collection<RenderedOp>)JAI.createCollection("MaximumProjection",
                                                                                                                   pb, null);                            

                                    writer.writeToSequence(new IIOImage(maxColl.iterator().next(), null, null), null);
    
                                    // Cancel is only checked between tiles. A cancelled run leaves
                                    // a partly written file, whose stream is closed.
                                    if(_progress.isCanceled())
                                    {
                                        outputStream.close();
                                        return false;
                                    }
                                }
                                System.gc();
                            }

                            // The sequence is ended before the stream closes so the writer can
                            // finish the file; the same steps end every file in both branches.
                            writer.endWriteSequence();
                            writer.dispose();
                            writer.reset();
                            outputStream.close();
                            System.gc();
                        }
                    } else
                    {
                        for(int c=0; c<_fileInterface.getNumberChannels(m); c++)
                        {
                            for(int z=0; z<_fileInterface.getNumberImagesZ(m); ++z)
                            {
                                // The path also takes the z index, giving one file per plane
                                // instead of one per channel.
                                final File outputFile = new File(MosaicFileUtilities.formatZFilePath(szWorkingDir,
                                                                                                 szBaseName,    m, c, t, z));
                                if(outputFile.exists())
                                    outputFile.delete();

                                final ImageOutputStream outputStream                      = ImageIO.createImageOutputStream(outputFile);
                                writer.setOutput(outputStream);
                                writer.prepareWriteSequence(null);

                                for(int y=0; y<_fileInterface.getNumberImagesY(m); ++y)
                                {
                                    for(int x=0; x<_fileInterface.getNumberImagesX(m); ++x)
                                    {
                                        // Tiles are written unchanged, in the same y-then-x order
                                        // as the projected files, so both kinds of file share one
                                        // layout.
                                        writer.writeToSequence(new IIOImage(_fileInterface.getImage(m, c, x, y, z, t), null, null), 
                                                               writer.getDefaultWriteParam());
                                        _progress.update(counter++);
    
                                        if(_progress.isCanceled())
                                        {
                                            outputStream.close();
                                            return false;
                                        }
                                    }
                                }
                                writer.endWriteSequence();
                                writer.dispose();
                                writer.reset();
                                outputStream.close();
                                System.gc();
                            }
                        }
                    }

				}

			}

            return true;
		} catch (IIOException iioe)
		{
            iioe.printStackTrace();
            IJ.error("Error opening image file. " + iioe.getMessage());
            return false;
		} catch (IOException ioe)
		{
            ioe.printStackTrace();
            IJ.error("IO error has occured: " + ioe.getMessage());
            return false;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            IJ.error("Error: " + e.getMessage());
            return false;
        }
    }
	
    /**
     * Lets run or another caller replace the default no-op progress; cancel requests reach
     * splitAndProj only through this object.
     */
    public void setProgressInterface(ProgressInterface prog)
    {
        _progress = prog;
    }
}
