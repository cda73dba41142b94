/*
 * Deletes the file or directory tree named by the "path" parameter. It first resolves the platform
 * configuration and install locations. When the install path is not a prefix of the configuration
 * path, it rewrites the parameter so that every occurrence of the install path becomes the
 * configuration directory's parent, which redirects the target to that area. If either location is
 * missing, nothing is deleted and the action cancels. Undo does nothing and reports OK.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Map;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 * Action to forcibly delete a file or directory tree.
 * Returns IStatus.OK if successful.
 */
@SuppressWarnings({"deprecation" , "restriction"})
public class ForcedRemoveAction extends ProvisioningAction {
	public static final String ID = "remove";
	public static final String ACTION_REMOVE = "remove";

	@Override
	public IStatus execute(Map<String, Object> parameters) {
		String path = (String) parameters.get( "path" );
		// A missing "path" returns an error status before any location lookup takes place.
		if ( path == null )
			return new Status( IStatus.ERROR, "com.ralvelor.s32ds.ext.rcp.p2.engine", 0, NLS.bind( Messages.param_not_set, "path", ForcedRemoveAction.ACTION_REMOVE ), null );

		
		
		// Get platform configuration
		Location location = Platform.getConfigurationLocation();

		// Get path of eclipse platform
		Location eclipse = Platform.getInstallLocation();

		// Check valid location
		if (location != null && eclipse != null) {
			try {
				
				IPath pathTemp = getLocationIPath(location);
				IPath eclipsePath = getLocationIPath(eclipse);

				// If path parameter is without eclipse installation path then we have to adjust it
				if (! eclipsePath.isPrefixOf(pathTemp)) {
					// Example: if the two strings are "/opt/eclipse/" and "/home/u/.e/",
					// String.replace turns "/opt/eclipse/plugins/a" into "/home/u/.e/plugins/a".
					pathTemp =  pathTemp.removeLastSegments(1);
					pathTemp = pathTemp.addTrailingSeparator();
					
					String firstString = eclipsePath.toString();
					String secondString = pathTemp.toString();
					
					// IPath.toString uses "/", so backslashes are normalised first to let a
					// Windows-style parameter match the install path text.
					path = path.replace("\\", "/");
					path = path.replace(firstString, secondString);
					
					Util.logWarning(String.format("%s is the new (USER) target parameter.%n" , path));
					
				}
			} catch (URISyntaxException e) {
				// After this warning, execution continues and deletes the parameter path without
				// any adjustment.
				Util.logWarning(e.getMessage());
				e.printStackTrace();
			}
		}
		else{
			Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n"));
			return Status.CANCEL_STATUS;
		}
		
		File file = new File( path );
		try {
			// delete removes children before their parent, and File.delete results are not
			// checked. A file that cannot be removed keeps its directory in place, yet execute
			// still returns OK.
			delete( file );
		} catch (IOException e) {
			e.printStackTrace();
			return Status.CANCEL_STATUS;
		}
		
		return Status.OK_STATUS;
	}
	

	public static void delete(File dir) throws IOException {
		if(dir.isDirectory()) {
			if(dir.list().length==0) {
				dir.delete();
			} else {
				String files[] = dir.list();
				for (String temp : files) {
					File fileDelete = new File(dir, temp);
					delete(fileDelete);
				}
				// Emptiness is checked again because a child that could not be removed leaves the
				// directory non-empty, and File.delete refuses non-empty directories.
				if(dir.list().length==0) {
					dir.delete();
				}
			}
		} else {
			dir.delete();
		}
	}


	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return Status.OK_STATUS;
	}
	
	// Works like CopyAction.getLocationIPath: a URL that is not a legal URI is converted through
	// File.toURI, and the URL's raw path is used only when no URI is available.
	private static IPath getLocationIPath (Location loc) throws URISyntaxException
	{
		URI locationURI = null;
		IPath path = null;
		
		try {
			locationURI = loc.getURL().toURI();

		} catch (URISyntaxException e){	
			// Convert from UNC path to regular Windows path

			String filePath = loc.getURL().getFile();
			File temp = new  File (filePath);

			locationURI = temp.toURI();
		}
		
		if (locationURI != null) {
			path = URIUtil.toPath(locationURI);
		} else {
			Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n"));
			
			path = new Path(loc.getURL().getPath());
			
			if (path != null) {
				Util.logWarning(String.format("Use this [%s] path instead.%n" , path.toString()));
			}
		}

		return path;
	}
	
}
