package com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.equinox.internal.p2.engine.Profile;
import org.eclipse.equinox.internal.p2.touchpoint.natives.IBackupStore;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.osgi.service.datalocation.Location;
import org.eclipse.osgi.util.NLS;

/**
 *
 * This class contains some methods which can process the packages to be unzipped
 * 
 */
public class Unzip {

	/**
	 *
	 * field used to identify the Unzip class
	 */
	public static final String ACTION_UNZIP = "unzip"; //$NON-NLS-1$

	/**
	 * @param parameters used to determine the way of unzipping the files
	 * @param restoreable to be set if it can be restored
	 * @param targetDir the path where the files to 'copy' are directly found
	 * @return the status of 'unzipping' process
	 */
	public static IStatus unzip(Map<String, Object> parameters, boolean restoreable, String targetDir) {
		String source = (String) parameters.get( "source" ); //$NON-NLS-1$
		if (source == null)
			return Util.createErrorMessage( NLS.bind( Messages.param_not_set, "source", ACTION_UNZIP ) ); //$NON-NLS-1$
		String originalSource = source;
		// An explicit targetDir overrides the "target" parameter. originalSource keeps "@artifact"
		// unchanged for the property key.
		String target = (targetDir == null)? (String) parameters.get( "target" ) : targetDir; //$NON-NLS-1$		
		if (target == null)
			return Util.createErrorMessage( NLS.bind( Messages.param_not_set, "target", ACTION_UNZIP ) ); //$NON-NLS-1$
		
		IInstallableUnit iu = (IInstallableUnit) parameters.get( "iu" ); //$NON-NLS-1$
		Profile profile = (Profile) parameters.get( "profile" ); //$NON-NLS-1$
		// "@artifact" is a placeholder that is replaced by the artifact's location.
		if ( source.equals( "@artifact" ) ) { //$NON-NLS-1$
			String artifactLocation = (String) parameters.get( "artifact.location" ); //$NON-NLS-1$
			if (artifactLocation == null)
				return Util.createErrorMessage( NLS.bind( Messages.artifact_not_available, parameters.get( "artifact" ) ) ); //$NON-NLS-1$
			source = artifactLocation;
		}
		// The backup store is only used when restoreable. Without it, existing files are deleted
		// before being overwritten.
		IBackupStore store = restoreable ? (IBackupStore) parameters.get( "backup" ) : null; //$NON-NLS-1$
		// An extraction failure gives null and ends the action with an error, storing nothing.
		File[] unzippedFiles = unzip(source, target, store);
		if (unzippedFiles == null)
			return Util.createErrorMessage( NLS.bind( Messages.Util_Error_Unzipping, source, target ) );
		StringBuffer unzippedFileNameBuffer = new StringBuffer();
		for(File unzippedFile: unzippedFiles){
			unzippedFileNameBuffer.append(unzippedFile.getAbsolutePath()).append("|"); //$NON-NLS-1$
		}
		// Key "unzipped|<source>|<target>". The value is each absolute path followed by "|": files
		// /t/a and /t/b give "/t/a|/t/b|".
		profile.setInstallableUnitProperty(iu, "unzipped|" + originalSource + "|" + target, unzippedFileNameBuffer.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return Status.OK_STATUS;
	}
	
	/**
	 *
	 * @param source the package/files to be unzipped
	 * @param destination the folder where the files/package to be unzipped will be placed and extracted
	 * @param backup the {@link IBackupStore} parameter which could be used to restore a package
	 * @return a array of files to represent the unzipped files/package
	 */
	private static File[] unzip(String source, String destination, IBackupStore backup) {
		File zipFile = new File(source);
		// A missing file is only logged here. Opening it below throws FileNotFoundException, an
		// IOException, which ends in null.
		if(zipFile == null || !zipFile.exists()) {
			Util.logError(Unzip.class.getName()+" the files to be unzipped is not here"); //$NON-NLS-1$
		}
		try {
			String taskName = NLS.bind( Messages.unzipping, source );
			return unzipFile( zipFile, new File( destination ), backup, taskName, new NullProgressMonitor());
		} catch (IOException e) {
			Util.logError( Unzip.class.getName()+ " error unzipping zipfile: " + zipFile.getAbsolutePath() + "destination: " + destination); //$NON-NLS-1$ //$NON-NLS-2$
		}
		return null;
	}
	
	/**
	 *
	 * @param zipFile the package/files to be unzipped
	 * @param outputDir the folder where the files/package to be unzipped will be placed and extracted
	 * @param backup the {@link IBackupStore} parameter which could be used to restore a package
	 * @param taskName the name of the task
	 * @param monitor the {@link IProgressMonitor} which reports on the 'unzipping' phase
	 * @return a array of files to represent the unzipped files/package
	 * @throws IOException in case of an incomplete / corrupted file
	 */
	public static File[] unzipFile( File zipFile, File outputDir, IBackupStore backup, String taskName, IProgressMonitor monitor ) throws IOException {

		InputStream in = new FileInputStream( zipFile );
		try {
			return unzipStream( in, zipFile.length(), outputDir, backup, taskName, monitor );
		} catch (IOException e) {
			// The new message names the zip file and the underlying error.
			throw new IOException( NLS.bind( Messages.Util_Error_Unzipping, zipFile, e.getMessage() ) );
		} finally {
			in.close();
		}
	}
	
	/**
	 *
	 * @param stream to iterate through file sequence / parse them
	 * @param bytes contains the number of bytes for the package to be unzipped
	 * @param outputDir the folder where the files/package to be unzipped will be placed and extracted
	 * @param backup the {@link IBackupStore} parameter that can be used the restore the state of the package that could not be unzipped
	 * @param taskName the name of the task
	 * @param monitor the {@link IProgressMonitor} which reports on the 'unzipping' phase
	 * @return a array of files to represent the unzipped files / package
	 * @throws IOException in case of error / corrupted file
	 */
	public static File[] unzipStream( InputStream stream, long bytes, File outputDir, IBackupStore backup, String taskName, IProgressMonitor monitor ) throws IOException {

		ZipInputStream in = new ZipInputStream( new BufferedInputStream( stream ) );

		ZipEntry ze = in.getNextEntry();
		// An archive with no entries, or input that is not a zip, is rejected before anything is
		// written.
		if (ze == null) {
			in.close();
			throw new IOException( Messages.Util_Invalid_Zip_File_Format );
		}

		// Computed once; every entry's canonical path must equal this folder or lie under it.
		String outputPath = outputDir.getCanonicalPath();
		List<File> unzippedFiles = new ArrayList<File>();
		do {
			File outFile = new File( outputDir, ze.getName() );
			// skip entries that would be extracted outside of the output folder
			String outPath = outFile.getCanonicalPath();
			// For example, an entry named "../x" resolves outside the folder, so it is neither
			// extracted nor listed.
			if (!outPath.equals(outputPath) && !outPath.startsWith(outputPath + File.separator)) {
				in.closeEntry();
				continue;
			}
			// The entry is added before writing, so directories and entries whose file cannot be
			// opened are still returned.
			unzippedFiles.add(outFile);
			if (ze.isDirectory()) {
				outFile.mkdirs();
			} else {
				// An existing file is handed to the backup store when there is one, otherwise
				// deleted, before it is rewritten.
				if (outFile.exists()) {
					if (backup != null)
						backup.backup( outFile );
					else
						outFile.delete();
				} else {
					// Entries can arrive without a preceding directory entry, so parent folders
					// are created here.
					outFile.getParentFile().mkdirs();
				}
				// If the file cannot be opened, the entry is left unwritten and processing
				// continues with the next entry.
				try{
					Util.copyStream( in, false, new FileOutputStream( outFile ), true );					
				} catch (FileNotFoundException e) {
				}
				// Gives the extracted file the entry's timestamp from the archive.
				outFile.setLastModified( ze.getTime() );
			}
			in.closeEntry();

		} while ( ( ze = in.getNextEntry() ) != null );
		in.close();
		// Files are returned in archive order.
		return unzippedFiles.toArray(new File[unzippedFiles.size()]);
	}
	
	
	/**
	 *
	 * @param parameters used to determine the way of unzipping the files
	 * @param restoreable to be set if it can be restored
	 * @param filelist pass a filelist object to be used by the method
	 * @return the status of 'unzipping' process
	 * @throws URISyntaxException if the file path is not a valid one
	 */
	public static IStatus unzipCopy(Map<String, Object> parameters, boolean restoreable, List<File> filelist) throws URISyntaxException {
		String source = (String) parameters.get( "source" ); //$NON-NLS-1$		
		if (source == null)
			return Util.createErrorMessage( NLS.bind( Messages.param_not_set, "source", ACTION_UNZIP ) ); //$NON-NLS-1$
		String originalSource = source;
		String target = (String) parameters.get( "target" ); //$NON-NLS-1$
		if (target == null)
			return Util.createErrorMessage( NLS.bind( Messages.param_not_set, "target", ACTION_UNZIP ) ); //$NON-NLS-1$
		
		/// Begin parameters validation
		// Test for invalid [or issues to compute with] target parameter:  
		// the configuration folder may not be under the installation folder
        final Location location = Platform.getConfigurationLocation();  // configuration location
        final Location eclipse = Platform.getInstallLocation();			// installation location/folder
        // Missing locations cancel here, whereas unzip proceeds without this check.
        if (location != null && eclipse != null) {
        	try {
				IPath pathTemp = CopyAction.getLocationIPath(location);				
				IPath ep = CopyAction.getLocationIPath(eclipse);
				// test that the configuration folder is actually under the installation folder:
				if (!ep.isPrefixOf(pathTemp)){
					pathTemp = pathTemp.removeLastSegments(1); // remove last segment!
	    			pathTemp =  pathTemp.addTrailingSeparator(); 
	    			// pathTemp replaces the installation folder in the target parameter
	    			String first = ep.toString();         
	                String second = pathTemp.toString();     
	                // IPath.toString uses "/", so a Windows target written with "\" has to be
	                // normalised first or the replace below never matches.
	                target = target.replace("\\", "/"); //$NON-NLS-1$ //$NON-NLS-2$
	                target = target.replace(first, second);	                
	                Util.logWarning( String.format("%s is the new (USER) target parameter.%n", target) );  //$NON-NLS-1$ 
	    		}
			} catch (URISyntaxException use) {    			
				Util.logWarning(use.getMessage());
				use.printStackTrace();
			}    	              
		} 
        else {
           	// No location specified!
           	// Then make sure a CANCEL status is returned:  	        
        	Util.logError(String.format("FAIL to compute/validate/re-create target parameter.%n"));  //$NON-NLS-1$	        
			return Status.CANCEL_STATUS;
        }		
		/// END parameters validation 

		
		IInstallableUnit iu = (IInstallableUnit) parameters.get( "iu" ); //$NON-NLS-1$
		Profile profile = (Profile) parameters.get( "profile" ); //$NON-NLS-1$
		if ( source.equals( "@artifact" ) ) { //$NON-NLS-1$
			String artifactLocation = (String) parameters.get( "artifact.location" ); //$NON-NLS-1$
			if (artifactLocation == null)
				return Util.createErrorMessage( NLS.bind( Messages.artifact_not_available, parameters.get( "artifact" ) ) ); //$NON-NLS-1$
			source = artifactLocation;
		}
		IBackupStore store = restoreable ? (IBackupStore) parameters.get( "backup" ) : null; //$NON-NLS-1$
		// Extraction uses the target that may have been rewritten above.
		File[] unzippedFiles = unzip(source, target, store);
		if (unzippedFiles == null)
			return Util.createErrorMessage( NLS.bind( Messages.Util_Error_Unzipping, source, target ) );
		StringBuffer unzippedFileNameBuffer = new StringBuffer();
		// Use another approximation...with path length 
		unzippedFileNameBuffer.ensureCapacity(unzippedFiles.length * 260);
		for(File unzippedFile: unzippedFiles){
			unzippedFileNameBuffer.append(unzippedFile.getAbsolutePath()).append("|"); //$NON-NLS-1$ 	
			// The caller's list is appended to, not cleared. It ends up holding every extracted
			// file and directory.
			filelist.add(unzippedFile);
		}
		
		// The "copied|" prefix keeps these entries apart from the "unzipped|" ones. The key uses
		// the rewritten target.
		profile.setInstallableUnitProperty(iu, "copied|" + originalSource + "|" + target, unzippedFileNameBuffer.toString()); //$NON-NLS-1$ //$NON-NLS-2$
		return Status.OK_STATUS;

}
}
