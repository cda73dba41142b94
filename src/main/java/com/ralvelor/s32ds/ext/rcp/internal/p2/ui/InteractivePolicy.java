/*
 * Supplies a p2 UI policy that lists installable units by group and shows user-visible roots as
 * installed. It reads the latest-versions setting from the SDK preference store. It decides
 * whether the wizard may continue with an operation, using either a stored preference or a
 * yes/no/cancel question.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import org.eclipse.equinox.p2.engine.IProvisioningPlan;
import org.eclipse.equinox.p2.engine.query.UserVisibleRootQuery;
import org.eclipse.equinox.p2.operations.ProfileChangeOperation;
import org.eclipse.equinox.p2.query.QueryUtil;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.statushandlers.StatusManager;

public class InteractivePolicy extends Policy {

	/**
	 * The show-latest-versions flag is read once here, so a later change to that preference only
	 * affects policies built afterwards.
	 */
	public InteractivePolicy() {
		setVisibleAvailableIUQuery(QueryUtil.createIUGroupQuery());
		setVisibleInstalledIUQuery(new UserVisibleRootQuery());
		setRepositoryPreferencePageId(P2UiInternals.getRepositoryPreferencePageId());
		setRepositoryPreferencePageName(P2UiInternals.getRepositoryPreferencePageName());

		IPreferenceStore prefs = P2UiInternals.getPreferenceStore();
		setShowLatestVersionsOnly(prefs.getBoolean(P2UiInternals.PREF_SHOW_LATEST_VERSION));
	}

	/**
	 * Category grouping is fixed on and ignores any preference.
	 */
	public boolean getGroupByCategory() {
		return true;
	}

	/**
	 * Returns true only when the base policy accepts the operation, a plan exists, and either the
	 * stored choice is ALWAYS or the user answers Yes; every other path returns false.
	 */
	public boolean continueWorkingWithOperation(ProfileChangeOperation operation, final Shell shell) {
		IProvisioningPlan plan = operation.getProvisioningPlan();
		final IPreferenceStore prefs = P2UiInternals.getPreferenceStore();
		if (super.continueWorkingWithOperation(operation, shell) && plan != null) {
			// The preference holds the remembered toggle choice; any value other than ALWAYS or
			// NEVER, including an unset preference, falls to the default branch and asks.
			switch (prefs.getString(P2UiInternals.PREF_OPEN_WIZARD_ON_ERROR_PLAN)) {
			case MessageDialogWithToggle.ALWAYS:
				return true;
			default:
				// Passing the store and key lets the dialog save a remembered answer under the
				// same key the switch reads, so a checked toggle skips this question next time.
				MessageDialogWithToggle dialog = MessageDialogWithToggle.openYesNoCancelQuestion(shell, P2UiInternals.getAskOpenWizardTitle(), P2UiInternals.getAskOpenWizardMessage(), null, false, prefs, P2UiInternals.PREF_OPEN_WIZARD_ON_ERROR_PLAN);

				int dialogStatusCode = dialog.getReturnCode();

				// No logs and shows the plan status before returning false; Cancel or closing the
				// dialog returns false without showing anything.
				if (dialogStatusCode == IDialogConstants.NO_ID){
					StatusManager.getManager().handle(plan.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				}
				// we only return true if the user has explicitly asked for it
				if (dialogStatusCode == IDialogConstants.YES_ID)
					return true;
				return false;

				/*
				 * return false and display the failed plan in the status dialog
				 */
			case MessageDialogWithToggle.NEVER:
				StatusManager.getManager().handle(plan.getStatus(), StatusManager.LOG | StatusManager.SHOW);
				return false;
			}
		}
		return false;
	}

}
