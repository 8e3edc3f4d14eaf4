/*
 * Finds the app's download folder on external storage and lists mounted storage paths.
 * getDownloadFolder checks that storage is mounted and joins the preferred path with an optional
 * sub-path. getExternalDir then resolves that path and creates the directory.
 * getStorageDirectories reads /proc/mounts on its own.
 */
package com.calvaria.android.mediahouselib.utils;

import android.content.Context;
import android.os.Environment;

import com.calvaria.android.mediahouselib.Prefs;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public class FileUtils {

	private static final String _failedExternal = "Unable to create external directory";
	private static final String _noMedia        = "Can't create \".nomedia\" file in download directory: %s";
	
	public static final Logger _log = Logger.getLogger(FileUtils.class.getSimpleName());
	
	public static File getDownloadFolder(Context ctx, final String addOnPath) {
		
		_log.info("getDownloadFolder...");
		
		File downloadFolder = null;
		
		if(! isExternalStorageWriteable()) {
			_log.warn("Storage media is not mounted");
		} else {
		
			String downloadPath = Prefs.getDownloadPath(ctx);
			if(! StringUtils.isEmpty(addOnPath)) {
				// Trimming separators on both sides avoids doubled or missing slashes: "Movies/"
				// plus "/posters" becomes "Movies/posters".
				downloadPath = StringUtils.stripEnd(downloadPath, File.separator);
				String subPath = StringUtils.stripStart(addOnPath, File.separator);
				downloadPath +=  File.separator + subPath;
			}
			
			_log.info(String.format("Download folder path: %s", downloadPath));
					
			// May still be null if the directory cannot be created.
			downloadFolder = getExternalDir(downloadPath);
		}
		
		return downloadFolder;
	}
	
	public static boolean isExternalStorageWriteable() {
	    String state = Environment.getExternalStorageState();
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        return true;
	    }
	    return false;
	}
	
	private static File getExternalDir(String userPref) {
		// A relative path is placed under the external storage root, so "Movies" resolves to that
		// root followed by "/Movies".
		if(! userPref.startsWith(File.separator)) {
		    userPref = Environment.getExternalStorageDirectory() + File.separator + userPref;
		}
		String folder = userPref;
	    File dataDir = new File(folder);
	    if(!dataDir.exists()) {
	    	// An existing path is returned as it is; the method returns null only when mkdirs
	    	// fails.
	    	if(!dataDir.mkdirs()) {
	    		_log.warn(_failedExternal + "Path: " + userPref);
	    		return null;
	    	}
	    }
	    
	    return dataDir;
	}
	
	public static String[] getStorageDirectories() {
	    BufferedReader bufReader = null;
	    String dirs[] = null;
	    try {
	        bufReader = new BufferedReader(new FileReader("/proc/mounts"));
	        List<String> list = new ArrayList<String>();
	        String line;
	        while ((line = bufReader.readLine()) != null) {
	            // Each /proc/mounts line holds device, mount point and file system separated by
	            // spaces. Only lines with vfat or /mnt are looked at, and the primary external
	            // storage mount point is always kept.
	            if (line.contains("vfat") || line.contains("/mnt")) {
	                StringTokenizer tokens = new StringTokenizer(line, " ");
	                tokens.nextToken(); //device
	                String mountPoint = tokens.nextToken(); //mount point
	                if (mountPoint.equals(Environment.getExternalStorageDirectory().getPath())) {
	                	list.add(mountPoint); //add primary external storage
	                	continue;
	                }
	                // Other mounts need a vold block device and must not be secure, asec, obb,
	                // device-mapper or tmpfs mounts.
	                if (!line.contains("/dev/block/vold")) continue;
	                if (line.contains("/mnt/secure") || line.contains("/mnt/asec") || line.contains("/mnt/obb") ||	line.contains("/dev/mapper") || line.contains("tmpfs")) continue;
	                
	                list.add(mountPoint);
	            }
	        }
	        dirs = new String[list.size()];
	        for(int i=0; i<list.size(); i++) {
	            dirs[i] = list.get(i);
	        }
	    } catch (FileNotFoundException e) {
	    
	    } catch (IOException e) {
	    
	    } finally {
	        if (bufReader != null) try {
				bufReader.close();
			} catch (IOException e) {
				
			}
		}
	    // Null if reading the file failed, and an empty array if no line matched.
	    return dirs;
	}
}
