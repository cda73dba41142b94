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
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;
import org.eclipse.swt.widgets.Display;

/**
 *
 * This class stop the setup if a certain process is already running on user computer
 * 
 */
public class ProcessCheckAction extends ProvisioningAction {

	/**
	 *
	 * field used to identify the ProcessCheckAction class
	 */
	public static final String ID = "pcheck";	//$NON-NLS-1$
	/**
	 *
	 * field used to check the process
	 */
	public static final String ACTION_PCHECK = "processcheck";	//$NON-NLS-1$

	/**
	 *method from Eclipse class, which is used to check the process
	 */
	public IStatus execute(Map<String, Object> parameters) {
		// Starts as null; every path below either returns early or assigns it before the final
		// return.
		IStatus status = null;

		// The processName parameter must be present. It holds space-separated names, each checked
		// on its own, so "a b" checks "a" and then "b".
		final String[] processes = ((String) parameters
				.get("processName")).split(" "); //$NON-NLS-1$ //$NON-NLS-2$
		final int noProcesses = processes.length; 
		final String message = (String) parameters
				.get("message"); //$NON-NLS-1$
		final String title = (String) parameters
				.get("title"); //$NON-NLS-1$
		String target = (String) parameters.get("target"); //$NON-NLS-1$
				
		String runningProc = "";	//$NON-NLS-1$
		int noFeatures = 0;
		
		// Test for invalid [or issues to compute with] target parameter:  
		// it would prevent checking the installed products for running state
        final Location location = Platform.getConfigurationLocation();  // configuration location
        final Location eclipse = Platform.getInstallLocation();			// installation location/folder
        // Without both locations the target cannot be checked against the configuration folder, so
        // the whole action is cancelled.
        if (location == null || eclipse == null) { 
           	// No location specified!
           	// Then make sure a CANCEL status is returned:  	        
        	Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n"));  //$NON-NLS-1$	        
			return Status.CANCEL_STATUS;
		} 
        try {
			IPath path = getLocationIPath(location);			
			IPath ep = getLocationIPath(eclipse);			
			// test that the configuration folder is actually under the installation folder:
			if (!ep.isPrefixOf(path)){
				IPath pathTemp = path.removeLastSegments(1); // remove last segment!
    			pathTemp =  pathTemp.addTrailingSeparator();     			
    			// pathTemp is the new target parameter
    			Util.logWarning( String.format("%s is the new (USER) target parameter.%n", pathTemp.toString()) );   //$NON-NLS-1$
    			target = pathTemp.toString();
    		} 
		} catch (URISyntaxException use) {    			
			Util.logWarning(use.getMessage());
			use.printStackTrace();
		} 		
	
		
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < noProcesses; i++) {
				// The target is used as a path prefix that the running executable must start with.
				if (ProcessCheckRunner.getProcessRunning(processes[i], target))	{
					sb.append(processes[i]).append(" ");	//$NON-NLS-1$ 	
					noFeatures++;					
				}
			}
			runningProc = sb.toString();				
			// An empty list means nothing matched, so the result is OK. Otherwise noFeatures picks
			// singular or plural wording: two matches "a b " give "... processes a b are running."
			if( !runningProc.equals("") ) {  //$NON-NLS-1$ 
				if (noFeatures > 1) // plural 
					runningProc = message + " processes " + runningProc + "are running.\n" +	//$NON-NLS-1$ //$NON-NLS-2$
							"Terminate the processes and re-launch the installer.";	//$NON-NLS-1$
				else		// singular
					runningProc = message + " process " + runningProc + "is running.\n" +	//$NON-NLS-1$ //$NON-NLS-2$
							"Terminate the process and re-launch the installer.";	//$NON-NLS-1$
				ShowMessage(runningProc, title);	
				// The dialog has already been closed by the user. The CANCEL status then stops the
				// provisioning operation.
				status = new Status(IStatus.CANCEL, "com.ralvelor.s32ds.ext.rcp.p2.engine", //$NON-NLS-1$				
						0, runningProc, null); 				
			}
			else {
				status = Status.OK_STATUS;
			}
		} catch (IOException err) {
			err.printStackTrace();
			return new Status(IStatus.ERROR,
					"com.ralvelor.s32ds.ext.rcp.p2.engine", //$NON-NLS-1$
					0,
					NLS.bind( Messages.param_not_set, "path", "processcheck" ), null);  //$NON-NLS-1$ //$NON-NLS-2$
		}
		return status;		
	}

	/**
	 *
	 * @param message message to be displayed to the user
	 * @param title the title of the message to be displayed
	 */
	private void ShowMessage(final String message, final String title) {
		// syncExec runs the dialog on the UI thread and waits for it, so execute does not return
		// before the user presses OK.
		Display.getDefault().syncExec(new Runnable() {

			@Override
			public void run() {
				final MessageDialog dialog = new MessageDialog(null, title, null, message, MessageDialog.ERROR, new String[] { "OK" }, 0); //$NON-NLS-1$
				int result = dialog.open();	
				System.out.println(result);
			}
			
		});
		
	}

	@Override
	/**
	 *
	 * this method can undo an action
	 */
	public IStatus undo(Map<String, Object> parameters) {
		
		// The check changes nothing, so there is nothing to revert.
		return Status.OK_STATUS;
	}
	
	/**
	 *
	 * @param loc path to be transformed to IPath
	 * @return IPath of location 'loc'
	 * @throws URISyntaxException if it is not a valid location to be transformed
	 */
	private static IPath getLocationIPath (Location loc) throws URISyntaxException {
		IPath path;
		URI locationURI = null;

		try {
		    // A URL with unescaped characters such as spaces fails toURI. File.toURI builds an
		    // escaped URI from the same file path instead.
		    locationURI = loc.getURL().toURI();
		} catch (URISyntaxException e1) {
		    String filePath = loc.getURL().getFile();
		    File tempFile = new File(filePath);
		    locationURI = tempFile.toURI(); // with prepended "file:" 		    
		}
		
		if (locationURI != null ) {		    			
			path = URIUtil.toPath(locationURI);
		}
		else {  // Safe fall back!
			Util.logWarning(String.format("Cannot obtain the proper locationURI value in getLocationIPath function. %n"));  //$NON-NLS-1$
	        path = new Path(loc.getURL().getPath());
	        if (path != null) Util.logWarning(String.format("Use this [%s] path instead.%n", path.toString()));  //$NON-NLS-1$
		}
    	
		return path;
	}

}
