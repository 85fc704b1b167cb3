/*
 * Shows a Swing progress dialog that a long-running task drives through ProgressInterface. The
 * task sets the range, reports steps with update, appends messages with setText and polls
 * isCanceled, then ends with done or error. The constructor builds the fixed-position widgets and
 * then resets them, so every widget exists before any interface method runs. Ok stays disabled
 * until done or error, which also let the window's close button dispose the dialog.
 */
package valtaro.lib.gui;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import valtaro.lib.util.ProgressInterface;

public class ProgressDlg 
	extends JDialog 
	implements ProgressInterface, ActionListener
{
	/**
	 * Start time in milliseconds for the remaining-time estimate; it is set when update receives
	 * step 0.
	 */
	private long			_lastTime = 0;
	private JPanel			jContentPane = null;
	private JProgressBar	_progressBar = null;
	private JTextArea		_log = null;
	private JLabel			_time = null;
	private JButton			_okButton = null;
	private JButton			_cancelButton = null;
	/**
	 * Set by the Cancel button and never cleared; the task reads it through isCanceled.
	 */
	private boolean			_cancel = false;
	/**
	 * Range kept alongside the bar's own range, so update can estimate time and done can fill the
	 * bar.
	 */
	private int				_minVal = 0;
	private int				_maxVal = 100;
	private JScrollPane		_textScrollPane = null;

	public ProgressDlg(Frame parent, String title, boolean modal) 
	{
		super(parent, title, modal);
        // initialize must run first, because resetProgress writes to the label and the Ok button,
        // which are created while the content pane is built.
        initialize();
        resetProgress();
	}
	
	public void display(boolean onOff)
	{
		if(onOff)
		{
			// Visibility is switched with invokeLater, so a caller on a worker thread changes it
			// on the event dispatch thread; the change takes effect after display returns.
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					ProgressDlg.this.setVisible(true);
				}
			});
		}
		else
		{
			SwingUtilities.invokeLater(new Runnable() 
			{
				public void run() 
				{
					ProgressDlg.this.setVisible(false);
				}
			});
		}
	}

	/**
	 * This method initializes this
	 * @return void
	 */
	private void initialize() 
	{
        this.setSize(339, 230);
        // The window's close button does nothing while work runs; done and error switch it to
        // dispose.
        this.setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
        this.setTitle("Progress");
        this.setContentPane(getJContentPane());
	}

	/**
	 * This method initializes jContentPane
	 * 
	 * @return javax.swing.JPanel
	 */
	private JPanel getJContentPane() 
	{
		if (jContentPane == null) 
		{
			_time = new JLabel();
			_time.setBounds(new java.awt.Rectangle(0,0,331,16));
			_time.setText("");
			jContentPane = new JPanel();
			// With a null layout, each widget is placed by its own bounds: label at the top, bar
			// below it, log in the middle and the two buttons along the bottom.
			jContentPane.setLayout(null);
			jContentPane.add(get_progressBar(), null);
			jContentPane.add(_time, null);
			jContentPane.add(get_okButton(), null);
			jContentPane.add(get_cancelButton(), null);
			jContentPane.add(get_textScrollPane(), null);
		}
		
		return jContentPane;
	}

	/**
	 * This method initializes _progressBar	
	 * 	
	 * @return javax.swing.JProgressBar	
	 */
	private JProgressBar get_progressBar() 
	{
		if (_progressBar == null) 
		{
			_progressBar = new JProgressBar();
			_progressBar.setBounds(new java.awt.Rectangle(0,15,331,31));
		}
		
		return _progressBar;
	}

	/**
	 * This method initializes _log	
	 * 	
	 * @return javax.swing.JTextArea	
	 */
	private JTextArea get_log() 
	{
		if (_log == null) 
		{
			_log = new JTextArea();
			_log.setEditable(false);
		}
		
		return _log;
	}

	/**
	 * This method initializes _okButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton get_okButton() 
	{
		if (_okButton == null) 
		{
			_okButton = new JButton();
			_okButton.setBounds(new java.awt.Rectangle(60,165,91,31));
			_okButton.setText("Ok");
			_okButton.addActionListener(this);
		}
		
		return _okButton;
	}

	/**
	 * This method initializes _cancelButton	
	 * 	
	 * @return javax.swing.JButton	
	 */
	private JButton get_cancelButton() 
	{
		if (_cancelButton == null) 
		{
			_cancelButton = new JButton();
			_cancelButton.setBounds(new java.awt.Rectangle(180,165,91,31));
			_cancelButton.setText("Cancel");
			_cancelButton.addActionListener(this);
		}
		
		return _cancelButton;
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#setMaximum(int)
	 */
	public void setMaximum(int n) 
	{
		this._maxVal = n;
		_progressBar.setMaximum(_maxVal);
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#setMinimum(int)
	 */
	public void setMinimum(int n)
	{
		this._minVal = n;
		_progressBar.setMinimum(_minVal);
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#setText(java.lang.String)
	 */
	public void setText(String text) 
	{
		// Prepends the message, so the newest line shows at the top of the log.
		_log.setText(text + "\n" + _log.getText());
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#update(int)
	 */
	public void update(int n) 
	{
		// Step 0 restarts the clock that the estimate is measured from.
		if(n == 0)
			this._lastTime = System.currentTimeMillis();
		
		_progressBar.setValue(n);
		
		long curTime = System.currentTimeMillis();
		long elapsed = curTime - this._lastTime;
		// Scales the time spent on n+1 steps up to the whole range, then subtracts the time
		// already passed. Example: with range 0..100, step 19 after 2000 ms gives 2000*100/20 =
		// 10000, minus 2000 leaves 8000 ms, shown as 0:8 because seconds are not zero-padded.
		long timeLeft = (elapsed * (this._maxVal - this._minVal)) / (n + 1);
		timeLeft -= elapsed;
		int sec = (int)(timeLeft) / 1000;
		_time.setText("Time remaining... " + (sec / 60) + ":" + (sec % 60));
	}
	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#close()
	 */
	public void close()
	{
		this.setVisible(false);
		this.dispose();
	}

	public void actionPerformed(ActionEvent e) 
	{
		// Cancel only records the request and logs it; the running task stops only when it checks
		// isCanceled.
		if(e.getSource() == this._cancelButton)
		{
			this._cancel = true;
			this._cancelButton.setEnabled(false);
			setText("User canceled operation.");
		}
		// Ok is enabled only by done or error, so it closes the dialog after the work has ended.
		if(e.getSource() == this._okButton)
			this.close();
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#resetProgress()
	 */
	public void resetProgress() 
	{
		_time.setText("Time remaining... n/a");
		setMaximum(100);
		setMinimum(0);
		this._okButton.setEnabled(false);
	}
	
	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#isCanceled()
	 */
	public boolean isCanceled()
	{
		return _cancel;
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#done()
	 */
	public void done()
	{
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_time.setText("Finished.");
		// Fills the bar whatever step was last reported.
		_progressBar.setValue(_maxVal);
		this._cancelButton.setEnabled(false);
		this._okButton.setEnabled(true);
	}

	/* (non-Javadoc)
	 * @see valtaro.lib.util.ProgressInterface#error()
	 */
	public void error() 
	{
		this.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		_time.setText("Error, unable to continue.");
		this._cancelButton.setEnabled(false);
		this._okButton.setEnabled(true);
		
	}

	/**
	 * This method initializes _textScrollPane	
	 * 	
	 * @return javax.swing.JScrollPane	
	 */
	private JScrollPane get_textScrollPane() 
	{
		if (_textScrollPane == null) 
		{
			_textScrollPane = new JScrollPane();
			_textScrollPane.setBounds(new java.awt.Rectangle(0,60,331,91));
			_textScrollPane.setViewportView(get_log());
		}
		
		return _textScrollPane;
	}
}
