/*
 * Shows a borderless dialog holding only a progress bar that also shows its value as text. Callers
 * set the range, push values with updateProgress, switch between indeterminate and determinate
 * modes, and show or hide the dialog with display.
 */
package valtaro.lib.gui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

import javax.swing.JDialog;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;

public class ProgressDialog extends JDialog {
    private JProgressBar progress = new JProgressBar();

    public ProgressDialog(Frame parent, String title, boolean modal) {
        super(parent, title, modal);
        progress.setStringPainted(true);
        // Closing through the window has no effect, so only display(false) hides the dialog.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        // Must run before the dialog is first made displayable, which is why it is in the
        // constructor.
        setUndecorated(true);

        Container myContainer = getContentPane();
        myContainer.setLayout(new BorderLayout());
        myContainer.add(progress, BorderLayout.CENTER);
        pack();
    }

    public void display(boolean onOff) {
        if (onOff) {
            // The change is queued on the Swing event thread, so the caller returns at once even
            // when the dialog is modal.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    setVisible(true);
                }
            });
        } else {
            SwingUtilities.invokeLater(new Runnable() {

                public void run() {
                    setVisible(false);
                }
            });
        }
    }

    public void updateProgress(final int value) {
        // Unlike display, this is not queued. JProgressBar clamps the value into its range, which
        // is 0..100 unless the minimum or maximum is changed.
        progress.setValue(value);
    }

    public void setMinimum(final int minimum) {
        progress.setMinimum(minimum);
    }

    public void setMaximum(final int maximum) {
        progress.setMaximum(maximum);
    }

    public void setIndeterminate() {
        progress.setIndeterminate(true);
    }

    public void setDeterminate() {
        progress.setIndeterminate(false);
    }
}
