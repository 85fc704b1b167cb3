package valtaro;

import ij.Macro;
import ij.WindowManager;
import ij.process.ByteProcessor;

import java.awt.Button;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

/** Shared by the plugin tests: answers ImageJ's dialogs as a macro would, and Swing's as a user. */
public final class TestSupport {
	/**
	 * Holds static helpers only, so it is never instantiated.
	 */
	private TestSupport() {
	}

	/** Closes ImageJ's windows and disposes every other window, progress dialogs included. */
	public static void closeAllWindows() throws Exception {
		// ImageJ's own windows close first, and the loop below then disposes whatever AWT and
		// Swing windows are left.
		WindowManager.closeAllWindows();
		// This runs on the event thread and waits, so every window is gone before the next test
		// opens its own.
		SwingUtilities.invokeAndWait(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/** The next ImageJ dialogs opened on this thread take their answers from these options. */
	public static void macro(String options) {
		// ImageJ hands macro options only to threads whose name starts with "Run$_", so the test
		// thread takes on such a name.
		Thread.currentThread().setName("Run$_test");
		Macro.setOptions(options);
	}

	/**
	 * Answers the next Swing option panes and file choosers, or AWT dialogs, that the calling thread
	 * waits in, one answer each, in order. An answer runs on the event thread with the JOptionPane or
	 * the JFileChooser of the dialog that shows, or with the AWT dialog itself.
	 */
	@SafeVarargs
	public static void answerDialogs(Consumer<Component>... answers) {
		// The asker's stack is watched, so that each answer comes only once this thread blocks in
		// a dialog.
		Thread asker = Thread.currentThread();
		Thread answering = new Thread(() -> {
			List<Window> answered = new ArrayList<>();
			for (Consumer<Component> answer : answers) {
				Component dialog = null;
				// Polls every 50 ms until a dialog shows that has not been answered yet.
				while (dialog == null) {
					try {
						Thread.sleep(50);
					} catch (InterruptedException e) {
						// An interrupt ends the answering, and the remaining answers are never
						// given.
						return;
					}
					// Answering before the asker waits in the dialog would leave it waiting for good.
					if (Arrays.stream(asker.getStackTrace()).noneMatch(f -> f.getClassName().endsWith("WaitDispatchSupport")
							|| f.getMethodName().equals("invokeAndWait")))
						continue;
					// JDialog is tested first because it is also a Dialog. A JDialog that holds
					// neither an option pane nor a chooser is passed over, not answered as an AWT
					// dialog.
					for (Window w : Window.getWindows())
						if (w instanceof JDialog && w.isShowing() && !answered.contains(w)) {
							// An option pane's or a file chooser's dialog holds that component
							// first in its content pane.
							Component c = ((JDialog) w).getContentPane().getComponent(0);
							if (c instanceof JOptionPane || c instanceof JFileChooser) {
								answered.add(w);
								dialog = c;
							}
						} else if (w instanceof Dialog && w.isShowing() && !answered.contains(w)) {
							answered.add(w);
							dialog = w;
						}
				}
				try {
					Component shown = dialog;
					// Waiting for the answer means the next dialog is looked for only after this
					// one is handled. An exception surfaces on this thread and not in the test.
					SwingUtilities.invokeAndWait(() -> answer.accept(shown));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		});
		// As a daemon, a thread still polling for a dialog that never shows does not keep the JVM
		// running.
		answering.setDaemon(true);
		answering.start();
	}

	/** Presses Yes, or OK, in an option pane. */
	public static Consumer<Component> yes() {
		return pane -> ((JOptionPane) pane).setValue(JOptionPane.YES_OPTION);
	}

	/** Presses No in an option pane. */
	public static Consumer<Component> no() {
		return pane -> ((JOptionPane) pane).setValue(JOptionPane.NO_OPTION);
	}

	/** Chooses the file in a file chooser. */
	public static Consumer<Component> choose(File file) {
		return chooser -> {
			((JFileChooser) chooser).setSelectedFile(file);
			((JFileChooser) chooser).approveSelection();
		};
	}

	/** Cancels a file chooser. */
	public static Consumer<Component> cancel() {
		return chooser -> ((JFileChooser) chooser).cancelSelection();
	}

	/** The first component of the type inside the container, searched depth first. */
	public static <T extends Component> T find(Container in, Class<T> type) {
		for (Component c : in.getComponents()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Container) {
				T found = find((Container) c, type);
				if (found != null)
					return found;
			}
		}
		// No match at any depth gives null.
		return null;
	}

	/** Presses the button of an AWT dialog (such as ImageJ's YesNoCancelDialog) with this label. */
	public static Consumer<Component> press(String label) {
		return dialog -> {
			// Every listener of every button with a matching label is called directly. Labels are
			// compared trimmed, and if none matches, nothing happens.
			for (Button b : buttons((Container) dialog))
				if (b.getLabel().trim().equals(label))
					for (ActionListener l : b.getActionListeners())
						l.actionPerformed(new ActionEvent(b, ActionEvent.ACTION_PERFORMED, label));
		};
	}


	/**
	 * Cuts w x h pixels at (x0, y0) out of an endless 8-bit picture: a ramp plus one blob per
	 * 20 x 20 cell.
	 */
	public static ByteProcessor picture(int x0, int y0, int w, int h) {
		ByteProcessor ip = new ByteProcessor(w, h);
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++)
				ip.set(x, y, picture(x0 + x, y0 + y));
		return ip;
	}

	static int picture(int X, int Y) {
		// This is the ramp; for example, (100, 50) starts at 20 + 10 + 4 = 34 before any blobs are
		// added.
		double v = 20 + 0.1 * X + 0.08 * Y;
		// floorDiv keeps negative coordinates in the cell below, so Y = -1 falls in cell -1, not
		// 0.
		int gx = Math.floorDiv(X, 20), gy = Math.floorDiv(Y, 20);
		// The blobs of the eight neighbouring cells also count, so a blob near a cell border still
		// reaches across it.
		for (int cy = gy - 1; cy <= gy + 1; cy++)
			for (int cx = gx - 1; cx <= gx + 1; cx++) {
				// The value depends only on the cell, so any cut that covers a point gives that
				// point the same value, and overlapping tiles agree.
				int h = (cx * 73856093) ^ (cy * 19349663) ^ 83492791;
				h = Math.abs(h * 0x9E3779B1 + (h >>> 16));
				// The blob's centre lies in its own cell, at offsets h % 20 and (h / 20) % 20.
				double bx = cx * 20 + h % 20, by = cy * 20 + (h / 20) % 20;
				double r2 = (X - bx) * (X - bx) + (Y - by) * (Y - by);
				// The amplitude is 40 + 0..49 + 0, 25, 50 or 75, and the Gaussian divisor is 6, 11
				// or 16.
				v += (40 + (h / 400) % 50 + 25 * (h / 7 % 4)) * Math.exp(-r2 / (6.0 + h % 3 * 5));
			}
		// The value is rounded and clamped to the 8-bit range.
		return (int) Math.max(0, Math.min(255, Math.round(v)));
	}

	private static List<Button> buttons(Container in) {
		List<Button> found = new ArrayList<>();
		for (Component c : in.getComponents())
			if (c instanceof Button)
				found.add((Button) c);
			else if (c instanceof Container)
				found.addAll(buttons((Container) c));
		return found;
	}
}
