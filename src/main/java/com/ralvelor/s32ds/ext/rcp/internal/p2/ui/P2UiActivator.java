/*
 * Bundle activator that keeps the bundle context in a static field for getContext and recopies
 * locked files as soon as the bundle starts.
 */
package com.ralvelor.s32ds.ext.rcp.internal.p2.ui;

import com.ralvelor.s32ds.ext.rcp.p2.engine.LockedFilesTracker;

import org.eclipse.equinox.p2.ui.Policy;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceReference;

public class P2UiActivator extends AbstractUIPlugin {

	private static BundleContext ctx = null;

	public void start(BundleContext context) throws Exception {
		super.start(context);
		ctx = context;
		LockedFilesTracker.recopyLockedFiles();
	}

	/**
	 * Releases the Policy service reference if one exists and clears the context before the
	 * superclass stops.
	 */
	public void stop(BundleContext context) throws Exception {
        ServiceReference<?> ref = context.getServiceReference(Policy.class.getName());
        if (ref != null) context.ungetService(ref);
        ctx = null;
        super.stop(context);
	}

	/**
	 * Returns null before start and after stop.
	 */
	public static BundleContext getContext() {
		return ctx;
	}
}
