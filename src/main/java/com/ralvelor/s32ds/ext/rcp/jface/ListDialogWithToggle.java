package com.ralvelor.s32ds.ext.rcp.jface;

import java.util.Collection;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

/**
 * A modal message dialog that lists items below its message.
 */
public class ListDialogWithToggle extends MessageDialog {

	private final Collection<Object> items;

	public ListDialogWithToggle(int kind, Shell parentShell, String title, String message, String[] buttonLabels,
			Collection<Object> items) {
		super(parentShell, title, null, message, kind, buttonLabels, 0);
		this.items = items;
	}

	@Override
	protected Control createCustomArea(Composite parent) {
		List list = new List(parent, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL);
		for (Object item : items) {
			list.add(String.valueOf(item));
		}
		GridDataFactory.fillDefaults().grab(true, true).applyTo(list);
		return list;
	}

	/**
	 * Opens the dialog with no toggle and returns it once it is closed; its return code is
	 * {@link MessageDialog#OK} when the first button, OK, was pressed.
	 */
	public static ListDialogWithToggle openWithoutToggle(int kind, Shell parentShell, String title, String message,
			String[] buttonLabels, Collection<Object> items) {
		ListDialogWithToggle dialog = new ListDialogWithToggle(kind, parentShell, title, message, buttonLabels, items);
		dialog.open();
		return dialog;
	}
}
