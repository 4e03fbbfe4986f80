package javaapplication8;

import java.awt.Window;
import java.util.HashSet;
import java.util.Set;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.Timer;

/**
 * Test helper, run in a child JVM: answers the program's dialogs as a user would and runs main.
 * Arguments: Array format index, Output Format index, Picture Count text. The text of a message
 * dialog is printed before it is closed with OK.
 */
public class ConverterDriver {
    public static void main(String[] args) throws Exception {
        // A dialog is answered on the tick after it is first seen, once showing it has reset its value.
        Set<Window> seen = new HashSet<>();
        new Timer(100, e -> {
            for (Window window : Window.getWindows()) {
                if (!window.isShowing() || !(window instanceof JDialog) || seen.add(window)) continue;
                JOptionPane pane = (JOptionPane) ((JDialog) window).getContentPane().getComponent(0);
                if (pane.getMessage() instanceof Object[]) {
                    Object[] message = (Object[]) pane.getMessage();
                    ((JComboBox<?>) message[1]).setSelectedIndex(Integer.parseInt(args[0]));
                    ((JComboBox<?>) message[3]).setSelectedIndex(Integer.parseInt(args[1]));
                    ((JTextField) message[5]).setText(args[2]);
                } else {
                    System.out.println(pane.getMessage());
                }
                pane.setValue(JOptionPane.OK_OPTION);
            }
        }).start();
        JavaApplication8.main();
    }
}
