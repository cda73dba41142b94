/*
 * Gathers the p2 SDK UI values this bundle reuses: the SDK preference store, the repository page
 * id and name, and the texts for the open-wizard question.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import org.eclipse.equinox.internal.p2.ui.sdk.ProvSDKMessages;
import org.eclipse.equinox.internal.p2.ui.sdk.ProvSDKUIActivator;
import org.eclipse.jface.preference.IPreferenceStore;

public class P2UiInternals {

	/**
	 * Both keys are read from the SDK preference store below, so their values are shared with the
	 * SDK's own UI.
	 */
	public static final String PREF_OPEN_WIZARD_ON_ERROR_PLAN = "allowNonOKPlan"; //$NON-NLS-1$

	public static final String PREF_SHOW_LATEST_VERSION = "showLatestVersion"; //$NON-NLS-1$

	/**
	 * Each call fetches the store from the SDK UI activator rather than caching it.
	 */
	public static final IPreferenceStore getPreferenceStore() {
		return ProvSDKUIActivator.getDefault().getPreferenceStore();
	}

	public static final String getRepositoryPreferencePageId() {
		return "org.eclipse.equinox.internal.p2.ui.sdk.SitesPreferencePage"; //$NON-NLS-1$
	}

	public static final String getRepositoryPreferencePageName() {
		return ProvSDKMessages.SDKPolicy_PrefPageName;
	}

	public static final String getAskOpenWizardTitle() {
		return ProvSDKMessages.ProvSDKUIActivator_Question;
	}

	public static final String getAskOpenWizardMessage() {
		return ProvSDKMessages.ProvSDKUIActivator_OpenWizardAnyway;
	}

}
