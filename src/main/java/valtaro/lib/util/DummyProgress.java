/*
 * Does nothing on every progress call and never reports a cancel.
 */
package valtaro.lib.util;

public class DummyProgress implements ProgressInterface 
{
    public void setMaximum(int n) {}
    public void setMinimum(int n) {}
    public void setText(String text) {}
    public void update(int n) {}
    public void resetProgress() {}
    /**
     * Always false, so no cancel is ever signalled.
     */
    public boolean isCanceled() { return false; }
}
