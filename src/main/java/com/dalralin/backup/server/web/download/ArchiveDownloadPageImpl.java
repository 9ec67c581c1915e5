/*
 * Download page that supplies its own static page name and clears storagePool before the inherited
 * parameter validation; recycle and getDisplayString only delegate to DownloadScreen.
 */
package com.dalralin.backup.server.web.download;

import com.dalralin.util.web.WebException;

import org.apache.log4j.Logger;

public class ArchiveDownloadPageImpl extends DownloadScreen {

	private static Logger logger = Logger.getLogger(ArchiveDownloadPageImpl.class.getName());
	
	// Reverses the XOR obfuscation applied to the string constants.
	private static String decode(String encoded) {
		char chars[] = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 94;
				break;
			case 1:
				key = 53;
				break;
			case 2:
				key = 109;
				break;
			case 3:
				key = 92;
				break;
			default:
				key = 116;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}
	
	@Override
	public void recycle() throws Exception {
		super.recycle();
	}
	
	@Override
	public String getPageName() {
		return pageName ;
	}
	@Override
	public String getDisplayString(){
		return super.getDisplayString();
	}
	
    @Override
    protected void validateParameters()
	    throws WebException
    {
    	// storagePool is cleared before super.validateParameters, so the inherited validation
    	// always starts with no storage pool on this screen.
    	storagePool = null;
    	super.validateParameters();
    }
    
    /**
     * Set at class load through decode; getPageName returns this class's static value.
     */
    public static final String pageName = decode("");
}
