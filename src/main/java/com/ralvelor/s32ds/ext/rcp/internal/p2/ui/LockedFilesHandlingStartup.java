/*
 * Runs at workbench early startup and asks the tracker for files it reports as externally locked.
 * If there are any, it shows a list dialog on the UI thread offering to recopy them. After a
 * recopy it checks again, so the prompt repeats until none remain or the user picks Ignore.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import com.ralvelor.s32ds.ext.rcp.jface.ListDialogWithToggle;
import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedFilesTracker;

import java.util.Collection;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IStartup;

public class LockedFilesHandlingStartup implements IStartup {

	@Override
	public void earlyStartup() {
		checkLockedFiles();
	}

	private void checkLockedFiles() {
		Collection<Object> externalLockedFiles = LockedFilesTracker.getExternalLockedFiles();

		if (!externalLockedFiles.isEmpty()) {
			final String title;
			final String message;
			// Only the count picks the wording: exactly one file uses the singular title and
			// question.
			if (externalLockedFiles.size() > 1) {
				title = Messages.LockedFilesHandlingStartup_lockedFilesFound;
				message = Messages.LockedFilesHandlingStartup_handleLockedFilesFoundQuestion;
			} else {
				title = Messages.LockedFilesHandlingStartup_lockedFileFound;
				message = Messages.LockedFilesHandlingStartup_handleLockedFileFoundQuestion;
			}

			// earlyStartup is called off the UI thread, so the dialog is queued onto the display
			// thread; if no shell is active when it runs, no prompt appears.
			Display.getDefault().asyncExec(new Runnable() {

				@Override
				public void run() {
					Shell shell = Display.getDefault().getActiveShell();
					if (shell != null) {
						 ListDialogWithToggle dialog = ListDialogWithToggle
								 .openWithoutToggle(
										 MessageDialog.QUESTION,
										 shell,
										 title,
										 message,
										 new String[] { IDialogConstants.OK_LABEL, IDialogConstants.IGNORE_LABEL },
										 externalLockedFiles);
						// OK is the return code of the first button; after recopying, the
						// recursive call re-reads the list and asks again if anything is still
						// locked.
						if (dialog.getReturnCode() == MessageDialog.OK) {
							LockedFilesTracker.recopyLockedFiles();
							checkLockedFiles();
						}
					}
				}
			});
		}
	}
}
