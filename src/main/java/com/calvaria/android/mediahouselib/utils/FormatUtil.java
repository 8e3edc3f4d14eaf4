/*
 * Turns numbers into display strings. safeLongToInt narrows a long, formatNumber scales byte
 * counts or bit rates to units with up to two decimals, and stripExtension removes a trailing file
 * extension.
 */
package com.calvaria.android.mediahouselib.utils;

import java.text.DecimalFormat;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FormatUtil
    {
	
	private static final Logger _log = Logger.getLogger(FormatUtil.class.getSimpleName());
	
    public static int safeLongToInt(long l) {
        // Out-of-range values become 0, so callers cannot tell them apart from a real zero.
        if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
            _log.warn(String.format("%d  cannot be cast to int without changing its value.", l));
            return 0;
        }
        return (int) l;
    }
    
    public static String formatNumber(long fromNumber , boolean isFileSize) {

		DecimalFormat myFormatter = new DecimalFormat("##.##");
		String suffix = StringUtils.EMPTY;

		String retVal = null;
		
		try {
			// The limits are strict and use powers of ten except the 1024 step for sizes.
			// 1,500,000 bytes gives "1.5 MB", 2048 bytes gives "2 KB", and exactly 1024 bytes
			// stays "1024".
			if (fromNumber > 1000000000) {
				suffix = isFileSize ? " GB" : " Gbps";
				retVal = myFormatter.format(fromNumber / 1000000000.0) + suffix;
			} else if (fromNumber > 1000000) {
				suffix = isFileSize ? " MB" : " Mbps";
				retVal = myFormatter.format(fromNumber / 1000000.0) + suffix;
			} else if (fromNumber > 1024) {
				suffix = isFileSize ? " KB" : " kbps";
				retVal = (isFileSize) ? myFormatter
						.format(fromNumber / 1024.0)
						+ suffix : myFormatter.format(fromNumber / 1000.0)
						+ suffix;
			} else {
				suffix = isFileSize ? "" : " kbps";
				retVal = Long.toString(fromNumber) + suffix;
			}
		} catch (Exception ex) {
			_log.error("Exception :" + ex.getMessage(), ex);
			retVal = FormatUtil.formatNumberException(fromNumber, isFileSize);
		}
		
		return retVal;
	}
    
    /**
     * The fallback uses integer division, which truncates: 1,500,000 gives "1 MB". If that fails
     * too, it returns the bare number.
     */
    public static String formatNumberException(long fromNumber,
    		boolean isFileSize) {

		DecimalFormat myFormatter = new DecimalFormat("##.##");
		String suffix = StringUtils.EMPTY;

		String retVal = null;
		
		try {
			if (fromNumber > 1000000000) {
				suffix = isFileSize ? " GB" : " Gbps";
				retVal = myFormatter.format(fromNumber / 1000000000) + suffix;
			} else if (fromNumber > 1000000) {
				suffix = isFileSize ? " MB" : " Mbps";
				retVal = myFormatter.format(fromNumber / 1000000) + suffix;
			} else if (fromNumber > 1024) {
				suffix = isFileSize ? " KB" : " kbps";
				retVal = (isFileSize) ? myFormatter
						.format(fromNumber / 1024) + suffix : myFormatter.format(fromNumber / 1000)
						+ suffix;
			} else {
				suffix = isFileSize ? "" : " kbps";
				retVal = Long.toString(fromNumber) + suffix;
			}
		} catch (Exception ex) {
			_log.error("Exception :" + ex.getMessage(), ex);
			retVal = Long.toString(fromNumber);
		}
		
		return retVal;
	}
    
    public static String stripExtension(String title) {
    	
    	// split drops empty tokens. The last segment is removed when it has 3 or 4 characters or
    	// is "ra" or "rm": "movie.mkv" becomes "movie", but "archive.tar.gz" is left unchanged.
    	String[] arr = StringUtils.split(title, '.');
    	if(arr.length > 1) {
    		String lastNameSeg = arr[arr.length - 1];
    		
    		if(lastNameSeg.length() == 3 || lastNameSeg.length() == 4 || lastNameSeg.equalsIgnoreCase("ra") || lastNameSeg.equalsIgnoreCase("rm")) {
    			title = StringUtils.removeEnd(title, lastNameSeg);
    			title = StringUtils.removeEnd(title, ".");
    		}
    	}
    	
    	return title;
    }
}
