/*
 * Shows a non-modal "Help" dialog that lists keyboard shortcuts in a two-column grid of key and
 * description. Callers add pairs with addShortCut, then call packageUp to build and size the
 * content, then use display to show or hide the dialog.
 */
package valtaro.lib.gui;

import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.util.Vector;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;

import valtaro.lib.util.SpringUtilities;

public class HelpWindow extends JDialog {
    
    /**
     * keys and descriptions are parallel lists: entry i of one belongs with entry i of the other.
     */
    private Vector keys = new Vector(10);
    private Vector descriptions = new Vector(10);
    public HelpWindow(Frame parent) {
        super(parent, "Help", false);
    }
    
    
    public void addShortCut(String key, String description) {
        keys.add(key);
        descriptions.add(description);
    }
    
    public void packageUp() {
        Container myContainer = getContentPane();
        // Clearing first lets packageUp run again after more shortcuts are added, without leaving
        // labels from the previous build.
        myContainer.removeAll();
        myContainer.setLayout(new SpringLayout());
        JLabel lbl;
        JLabel lbl2;
        Font keyF = new Font("Monospaced", Font.PLAIN, 12);
        Font desF = new Font("Serif", Font.PLAIN, 10);
        
        for (int i = 0; i < keys.size(); i++) {
            lbl = new JLabel((String)keys.elementAt(i), JLabel.TRAILING);
            lbl.setFont(keyF);
            myContainer.add(lbl);
            lbl2 = new JLabel((String)descriptions.elementAt(i));
            lbl.setLabelFor(lbl2);
            lbl2.setFont(desF);
            myContainer.add(lbl2);
        }
        
        // One row per shortcut. The grid has a 6 pixel margin, 12 pixels between the columns and 6
        // between the rows.
        SpringUtilities.makeCompactGrid(myContainer,
                keys.size(), 2,      //rows, cols
                6, 6,        //initX, initY
                12, 6);       //xPad, yPad
        pack();
    }
    
    public void display(boolean onOff) {
        if (onOff) {
            // The change is queued on the Swing event thread, so it takes effect after this call
            // returns.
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
}
