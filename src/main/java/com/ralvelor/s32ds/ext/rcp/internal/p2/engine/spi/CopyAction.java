/*
 * Copies artifact content into place for a p2 provisioning step by passing a copy of the
 * parameters to Unzip.unzipCopy. When that succeeds and both merge keys are present, it then calls
 * InstallAction.mergeFiles. The map is copied first so that the profile's backup store can be
 * added under "backup" without writing to the caller's map. getLocationIPath turns an OSGi
 * Location into an IPath, with a fallback for URLs that are not valid URIs.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.osgi.service.datalocation.Location;

/**
 * Action to copy artifact content to a given location.
 * Returns IStatus.OK if successful.
 */
public class CopyAction extends ProvisioningAction {

	
	@Override
	public IStatus execute(Map<String, Object> parameters) {
		// Starts as cancel so that a URISyntaxException from unzipCopy makes execute return a
		// cancel status.
		IStatus retCode =  Status.CANCEL_STATUS;
		List<File> fileList = new ArrayList<File>();		
		
		// make a local copy of the parameter map	must not change	
		Map<String, Object> localParameters = new WeakHashMap<String, Object>();
		localParameters.putAll(parameters);
				
		
		// When no store is found, any "backup" entry the caller already supplied stays in the
		// local map unchanged.
		IBackupStore store = UnnativeTouchpoint.getBackupStore((IProfile) parameters.get("profile"));
		if (store != null)
		{
			localParameters.put("backup", store);
		}
		
		try {
			retCode =  Unzip.unzipCopy(localParameters, true, fileList);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		
		// The merge needs a successful copy and both "mergeBase" and "mergeExtra"; in every other
		// case the copy status is returned as it is.
		if (retCode.isOK() && localParameters.get("mergeBase") != null && localParameters.get("mergeExtra") != null) {
			retCode = InstallAction.mergeFiles(localParameters);
		}

		return retCode;
	}

	@Override
	public IStatus undo(Map<String, Object> parameters) {
		// Undo works on the map it is given; the backup entry that execute adds to its local copy
		// is not added here.
		return InstallAction.cleanupcopy( parameters, true , null );
	}
	
	
	static IPath getLocationIPath (Location loc) throws URISyntaxException
	{
		URI locationURI = null;
		IPath path = null;
		
		try {
			// URL.toURI throws for URLs whose text is not strictly a legal URI, for example when
			// it contains spaces or backslashes.
			locationURI = loc.getURL().toURI();
			
		} catch (URISyntaxException e){
			
			// Convert from UNC path to regular Windows path 
			
			String filePath = loc.getURL().getFile();
			File temp = new  File (filePath);
		
			// File.toURI escapes illegal characters, so the raw file part of the URL becomes a
			// valid file URI.
			locationURI = temp.toURI();
		}
		
		
		
		if (locationURI != null) {
			path = URIUtil.toPath(locationURI);
		} else {
			Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n"));
			
			// Fallback that takes the URL's path text as it is, without URI decoding.
			path = new Path(loc.getURL().getPath());
			
			if (path != null) {
				Util.logWarning(String.format("Use this [%s] path instead.%n" , path.toString()));
			}

		}
		
		return path;
	}

}
