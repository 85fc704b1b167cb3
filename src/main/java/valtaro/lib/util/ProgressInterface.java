package valtaro.lib.util;

//implemented by a class which will show a 
//dialog with progress
public interface ProgressInterface 
{
    public void setMaximum(int n);
    public void setMinimum(int n);
    public void setText(String text);    
    public void update(int n);
    public void resetProgress();
    public boolean isCanceled();
}
