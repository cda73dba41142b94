/*
 * Checks that the default provisioning UI uses InteractivePolicy, and that the policy's answer for
 * an install whose plan failed to resolve follows the open-wizard-on-error preference and the
 * dialog button pressed. The continues helper sets the preference, builds a failed install
 * operation on the shared Engine agent, and arms Dialogs with the given buttons. It then asks the
 * policy whether to go on with the operation.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.ralvelor.s32ds.ext.rcp.internal.p2.engine.spi.Engine;
import com.ralvelor.s32ds.ext.rcp.jface.Dialogs;

import java.util.List;

import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.equinox.p2.metadata.IInstallableUnit;
import org.eclipse.equinox.p2.metadata.MetadataFactory;
import org.eclipse.equinox.p2.metadata.MetadataFactory.InstallableUnitDescription;
import org.eclipse.equinox.p2.metadata.Version;
import org.eclipse.equinox.p2.metadata.VersionRange;
import org.eclipse.equinox.p2.operations.InstallOperation;
import org.eclipse.equinox.p2.operations.ProvisioningSession;
import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.equinox.p2.ui.ProvisioningUI;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialogWithToggle;
import org.eclipse.ui.PlatformUI;
import org.junit.Test;

public class InteractivePolicyTest {

	@Test
	public void isTheDefaultPolicy() {
		Policy policy = ProvisioningUI.getDefaultUI().getPolicy();

		assertTrue(policy instanceof InteractivePolicy);
		// The policy turns grouping by category on.
		assertTrue(policy.getGroupByCategory());
	}

	/** Asks the policy about an install whose unit requires one that no repository holds. */
	private static boolean continues(String allowNonOKPlan, String... buttons) throws Exception {
		// The value is one of MessageDialogWithToggle's ALWAYS, NEVER or PROMPT.
		P2UiInternals.getPreferenceStore().setValue(P2UiInternals.PREF_OPEN_WIZARD_ON_ERROR_PLAN, allowNonOKPlan);
		InstallableUnitDescription unit = new InstallableUnitDescription();
		unit.setId("needy");
		unit.setVersion(Version.create("1.0.0"));
		// A non-optional requirement on "missing", which no repository provides, so resolution
		// fails yet still yields a plan.
		unit.addRequirements(List.of(MetadataFactory.createRequirement(IInstallableUnit.NAMESPACE_IU_ID, "missing", VersionRange.emptyRange, null, false, false)));
		InstallOperation operation = new InstallOperation(new ProvisioningSession(Engine.agent()), List.of(MetadataFactory.createInstallableUnit(unit)));
		operation.setProfileId(Engine.profile().getProfileId());
		// Resolves on this thread, so the result and the plan can be read right away.
		operation.resolveModal(new NullProgressMonitor());
		assertEquals(IStatus.ERROR, operation.getResolutionResult().getSeverity());
		assertNotNull(operation.getProvisioningPlan());

		Dialogs dialogs = new Dialogs(buttons);
		try {
			// The first workbench window's shell is the parent of any dialog the policy opens.
			boolean result = ProvisioningUI.getDefaultUI().getPolicy().continueWorkingWithOperation(operation, PlatformUI.getWorkbench().getWorkbenchWindows()[0].getShell());
			// Keeps pumping events so that a dialog still open after the call gets answered before
			// Dialogs stops.
			Dialogs.spin(500);
			return result;
		} finally {
			dialogs.stop();
		}
	}

	@Test
	public void continuesWithAFailedPlanAsThePreferenceSays() throws Exception {
		// ALWAYS continues without any button listed.
		assertTrue(continues(MessageDialogWithToggle.ALWAYS));
		// NEVER stops, and its dialog is closed with OK.
		assertFalse(continues(MessageDialogWithToggle.NEVER, IDialogConstants.OK_LABEL));
		// With PROMPT, Yes continues.
		assertTrue(continues(MessageDialogWithToggle.PROMPT, IDialogConstants.YES_LABEL));
		// No stops, and OK is listed for a dialog that may follow.
		assertFalse(continues(MessageDialogWithToggle.PROMPT, IDialogConstants.NO_LABEL, IDialogConstants.OK_LABEL));
	}
}
