package com.ralvelor.s32ds.ext.rcp.jface;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;

/**
 * Answers the dialogs that open on the UI thread: notes the title and list items of each and
 * presses one of its buttons.
 */
public class Dialogs implements Runnable {

	/** Title, then the list items, of each dialog answered. */
	public final List<List<String>> seen = new ArrayList<>();

	private final List<String> buttons;

	/** Presses whichever of these buttons a dialog has. */
	public Dialogs(String... buttons) {
		this.buttons = List.of(buttons);
		Display.getCurrent().timerExec(50, this);
	}

	@Override
	public void run() {
		for (Shell shell : Display.getCurrent().getShells()) {
			List<String> dialog = new ArrayList<>(List.of(shell.getText()));
			Button pressed = find(shell, dialog);
			if (shell.getData() instanceof Dialog && shell.isVisible() && pressed != null) {
				seen.add(dialog);
				pressed.notifyListeners(SWT.Selection, new Event());
			}
		}
		Display.getCurrent().timerExec(50, this);
	}

	private Button find(Composite parent, List<String> items) {
		Button found = null;
		for (Control child : parent.getChildren()) {
			if (child instanceof org.eclipse.swt.widgets.List) {
				items.addAll(List.of(((org.eclipse.swt.widgets.List) child).getItems()));
			} else if (child instanceof Button && buttons.contains(((Button) child).getText())) {
				found = (Button) child;
			} else if (child instanceof Composite && found == null) {
				found = find((Composite) child, items);
			}
		}
		return found;
	}

	public void stop() {
		Display.getCurrent().timerExec(-1, this);
	}

	/** Runs the UI event loop for a while. */
	public static void spin(long millis) throws InterruptedException {
		Display display = Display.getCurrent();
		for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end;) {
			if (!display.readAndDispatch()) {
				Thread.sleep(10);
			}
		}
	}
}
