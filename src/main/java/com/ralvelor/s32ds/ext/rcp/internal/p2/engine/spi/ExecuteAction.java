/*
 * Runs an external command as a p2 action, but only when the parameters name the command, its
 * working directory and the interpreter. The actual launch is delegated to ExecuteUtil, whose 1/0
 * result is mapped to an OK or cancel status. Undo does nothing and reports OK.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.File;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.engine.IProfile;
import org.eclipse.equinox.p2.engine.spi.ProvisioningAction;

/**
 * Custom Action for P2 action Execute.
 */
public class ExecuteAction extends ProvisioningAction {
	public static final String ACTION_EXECUTE = "execute";

	@Override
	public IStatus execute(Map<String, Object> parameters) {
		IStatus retCode = Status.CANCEL_STATUS;
		
		// make a local copy of the parameter map	must not change	
		Map<String, Object> localParameters = new WeakHashMap<String, Object>();
		localParameters.putAll(parameters);

		
		IBackupStore backupStore = UnnativeTouchpoint.getBackupStore( (IProfile) parameters.get( "profile" ) );
		if ( backupStore != null )
			localParameters.put( "backup", backupStore);
		
		// If any of the three keys is missing, no command runs and execute returns the cancel
		// status.
		if (localParameters.get("executeCommand") != null && localParameters.get("executeWD")!= null && localParameters.get("commandInterpreter")!= null)
		{	
			// The original map is passed, so the "backup" entry added above is not visible to
			// executeCommand; it reads only the execute keys.
			retCode = executeCommand(parameters) ;
		} 
		
		return retCode ;
	}

	public IStatus executeCommand( Map<String, Object> parameters ) {
		boolean isScript = false;
		
		File executeWorkingDir = new File((String) parameters.get("executeWD"));
		
		// The match ignores case, so "script" and "SCRIPT" also count; on Linux the flag makes
		// ExecuteUtil pass the argument without "-c".
		if (parameters.get("executeType") != null && "Script".equalsIgnoreCase((String) parameters.get("executeType"))) {
			isScript = true;
		}
		
		// A missing working directory is logged as an error and the action cancels without
		// starting anything.
		if (executeWorkingDir.exists()) {
			int retExecution = ExecuteUtil.executeCommand ( (String) parameters.get("executeCommand"), 
					(String) parameters.get("executeWD") , (String) parameters.get("commandInterpreter"), isScript);
			
			
			// ExecuteUtil returns 1 only when the process exits with code 0.
			if (retExecution == 1) {
				return Status.OK_STATUS;
			}
			
			return Status.CANCEL_STATUS;
		}
		Util.logError(String.format("Working Directory %s does not exists!", executeWorkingDir));
		return Status.CANCEL_STATUS;
	}
	
	@Override
	public IStatus undo(Map<String, Object> parameters) {
		return Status.OK_STATUS;
	}

}
