/*
 * Parses an XML ad response with SAX and keeps the values of five named elements in static fields.
 * One shared instance of the class acts as the content handler: each start tag clears a text
 * buffer, character callbacks add to it, and each end tag copies the buffer into the field that
 * matches its name. When the impression, click, headline and thumbnail values are all present, the
 * thumbnail is fetched, and OnReceiveAdImage reports the pixels to NativeMain with the stored
 * text.
 */
package com.obsavik.util.ads;

import com.obsavik.util.AdImageRequestGetter;
import com.obsavik.util.HLLog;
import com.obsavik.util.NativeMain;

import java.io.StringReader;
import java.net.URI;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

public class AppiaNativeMgr extends DefaultHandler 
{
	static String m_szImpressionURL = null;
	static String m_szDownloadURL = null;
	static String m_szAdHeadLine = null;
	static String m_szAdDesc = null;
	static String m_szAdImgURL = null;
	
	/**
	 * The single handler passed to every parse, so _tempVal and the static fields are shared by
	 * all responses.
	 */
	static AppiaNativeMgr s_cInstance = new AppiaNativeMgr();
	    
	/**
	 * Text of the element being read; it is rebuilt between each start tag and the matching end
	 * tag.
	 */
	private String _tempVal; 
	  
	@Override
	public void startElement(String uri, String localName,String qName, 
                Attributes attributes) throws SAXException 
                { 
        _tempVal = ""; 

	} 

	
	@Override 
	public void characters(char[] ch, int start, int length) 
			throws SAXException { 

		// The parser may deliver one text node in several chunks, so they are appended rather than
		// assigned.
		_tempVal += new String(ch, start, length);
	} 
	  
	@Override
	public void endElement(String uri, String localName, 
			String qName) throws SAXException { 
		// Tag names are matched ignoring case, so "ProductName" and "productname" both fill the
		// headline.
		if (qName.equalsIgnoreCase("clickProxyURL")) { 
			m_szDownloadURL = _tempVal;
		} else if (qName.equalsIgnoreCase("impressionTrackingURL")) { 
			m_szImpressionURL = _tempVal;
		} else if (qName.equalsIgnoreCase("productName")) { 
			m_szAdHeadLine = _tempVal;
		} else if (qName.equalsIgnoreCase("productDescription")) { 
			m_szAdDesc = _tempVal;
		} else if (qName.equalsIgnoreCase("productThumbnail")) { 
			m_szAdImgURL = _tempVal;
		} 
	} 


	public static void OnReceiveAdImage(int[] pixels, int nWidth, int nHeight, int nIndex)
	{
		// Reports under the APPIA network at slot 0, ignoring nIndex, with the fields of the
		// latest parse.
		NativeMain.OnReceiveNativeAd( NativeMain.APPIA, 0, pixels, nWidth, nHeight, m_szAdHeadLine, m_szAdDesc, m_szImpressionURL, m_szDownloadURL );
	}

	public static void OnReceiveAdResponse(String response) {
		try {
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
			
		    XMLReader xr = sp.getXMLReader();

		    // Do not resolve external entities from the ad server response
		    try {
		    	xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
		    	xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		    } catch (SAXException e) {
		    	// parser does not support these features
		    }
		    
		    xr.setContentHandler(s_cInstance); 
		    
		    InputSource is = new InputSource(new StringReader(response)); 

		    // Clearing before parsing keeps a previous ad's values from passing the completeness
		    // check below.
		    m_szAdImgURL = null;
		    m_szAdDesc = null;
		    m_szAdHeadLine = null;
		    m_szDownloadURL = null;
		    m_szImpressionURL = null;
		   
		    xr.parse(is);
		    
		    // The description is not required; it may stay null and is passed on as it is.
		    if ( m_szImpressionURL != null
		    		&& m_szDownloadURL != null
		    		&& m_szAdHeadLine != null
		    		&& m_szAdImgURL != null )
		    {
				URI myUri = new URI(m_szAdImgURL);
	
				AdImageRequestGetter get = new AdImageRequestGetter(); 
				// The image request is tagged APPIA at slot 0 to match the network
				// OnReceiveAdImage reports.
				get.SetAdNetwork( NativeMain.APPIA, 0 );
				get.execute(myUri);		
		    }
		} catch (Exception e) {
			HLLog.Log( "Error OnReceiveAdResponse:" + e.getMessage() );
		}
	}	
}
