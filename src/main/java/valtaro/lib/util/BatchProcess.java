package valtaro.lib.util;

import java.io.File;
import java.util.Vector;

/**
 * Subclasses supply process and cleanup; setFiles must be called before processAll or _files is
 * null.
 */
public abstract class BatchProcess 
{
    private Vector<File> _files;
    private int _pDone;
    public abstract void process(File param);
    public void processAll() 
    {
        System.out.println("size: " + _files.size());
        _pDone = 0;
        for(int i = 0; i < _files.size(); i++) 
        {
            process(_files.elementAt(i));
            // Progress counts the item just processed, so after the first of 4 files it reads 25.
            _pDone = (i+1)*100/_files.size();
        }
        _pDone = 100;
        // cleanup runs only after every file is processed; an exception from process skips it.
        cleanup();
    }
    public int getDone() {return _pDone;}
    public void setFiles(Vector<File> newFiles) {_files = newFiles;}
    public abstract void cleanup(); 
}
