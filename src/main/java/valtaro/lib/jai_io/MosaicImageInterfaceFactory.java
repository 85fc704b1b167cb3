/*
 * Picks a MosaicImageInterface for a file by the trimmed, lower-cased suffix of its name. An .img
 * file goes to MosaicIMG and a .log file to MosaicOlympus. An .xml file goes to MosaicOlympusXML
 * only after its contents pass a signature check. Any other name, a failed check, or an
 * IOException while opening yields null.
 */
package valtaro.lib.jai_io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class MosaicImageInterfaceFactory
{
	public static final String _nikonFileExt = ".img";
	public static final String _olympusFileExt = ".log";
	public static final String _XMLFileExt = ".xml";	

	public MosaicImageInterfaceFactory()
	{
		//All variables are static
	}
	
	public static MosaicImageInterface create(File src)
	{
		try
		{
			if(src.getName().trim().toLowerCase().endsWith(_nikonFileExt))
			{
				// The file is opened read-only, and the handle is passed to the new reader without
				// being closed here.
				return new MosaicIMG(new RandomAccessFile(src, "r"));
			}
			if(src.getName().trim().toLowerCase().endsWith(_olympusFileExt))
			{
				return new MosaicOlympus(src);
			}
			if(src.getName().trim().toLowerCase().endsWith(_XMLFileExt))
			{
				// An .xml file whose signature does not match falls through to the null return at
				// the end.
				if(isMosaicOlympusXML(src))
					return new MosaicOlympusXML(src);
			}
		}
		catch(IOException ioe)
		{
			System.out.println("Error occured when evaluating file.");
			ioe.printStackTrace();
		}
		return null;
	}
	
	private static boolean isMosaicOlympusXML(File src)
	{
		try
		{
			DocumentBuilderFactory
				factory = DocumentBuilderFactory.newInstance();
			//Do not resolve external entities or DTDs
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
	  		DocumentBuilder builder = factory.newDocumentBuilder();
	    	Document xmlDoc = builder.parse(src);
	    	// The first MosaicGeneral element must carry exactly this signature attribute. If no
	    	// such element exists, item(0) is null, and the resulting exception is caught below,
	    	// giving false, as any parse error also does.
	    	NodeList list = xmlDoc.getElementsByTagName("MosaicGeneral");
	    	if(list == null)
	    		return false;
	    	Element mosaicGeneral = (Element)list.item(0);
	    	String sig = mosaicGeneral.getAttribute("signature");
	    	if(sig.equals("Stage Mosaic Olympus Fluoview"))
	    	{
	    		return true;
	    	}
	    	return false;
		}
		catch(Exception ex)
		{
			return false;
		}
	}
}
