/*
 * Starts the program on the Swing event thread. It takes the socket type from the first
 * command-line argument or from a dialog, then collects the name, neighbors and pickup order
 * through ParametersDialog. It then builds a Philosopher with its display and starts its thread.
 * When the single-system box is ticked, a second philosopher with the same neighbor addresses and
 * the opposite pickup order gets its own window, placed one window width to the right. Any
 * exception during setup is shown in a message dialog and printed.
 */
package diningphilosophers;

import java.awt.EventQueue;
import java.awt.Rectangle;

import javax.swing.JOptionPane;

public class Main
{
    public static enum SocketType {TCP, UDP};
    
    public static void main(String[] args)
    {
        EventQueue.invokeLater
        (
            new Runnable()
            {
                public void run()
                {
                    try
                    {
                        //Get the SocketType from the command line or via a dialog
                        SocketType socketType;
                        // valueOf is case-sensitive, so the argument must be exactly TCP or UDP;
                        // anything else throws IllegalArgumentException, which the catch below
                        // reports.
                        if (args.length > 0) socketType = SocketType.valueOf(args[0]);
                        else
                        {
                            int selection = JOptionPane.showOptionDialog(null, "Socket Type", "Choose Socket Type", JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, SocketType.values(), null);
                            // showOptionDialog returns -1 (CLOSED_OPTION) when the dialog is
                            // closed without a choice, so the program exits rather than index
                            // values() with -1.
                            if (selection < 0) System.exit(0);
                            socketType = SocketType.values()[selection];
                        }

                        //Get the name, neighbors, and pickup order for the philospher
                        ParametersDialog parametersDialog = new ParametersDialog(null, true, args.length == 0);
                        // Blocks until the modal dialog is dismissed with neighbor fields that are
                        // empty or resolve to addresses.
                        parametersDialog.requestParameters();

                        //Create the philosopher and a display for it
                        Philosopher mainPhilosopher = new Philosopher(parametersDialog.getPhilosopherName(), parametersDialog.getLeftNeighbor(), parametersDialog.getRightNeighbor(), parametersDialog.getPickupLeftFirst(), socketType); 
                        PhilosopherDisplay display = new PhilosopherDisplay(mainPhilosopher);
                        display.setVisible(true);
                        mainPhilosopher.startLiving();
                        
                        //For testing running on a single system
                        if (parametersDialog.isSingleSystem())
                        {
                            Philosopher secondPhilosopher = new Philosopher.SecondPhilosopher("Test2", parametersDialog.getLeftNeighbor(), parametersDialog.getRightNeighbor(), !parametersDialog.getPickupLeftFirst(), socketType);
                            PhilosopherDisplay display2 = new PhilosopherDisplay(secondPhilosopher);
                            display2.setVisible(true);
                            Rectangle bounds = display2.getBounds();
                            bounds.x += bounds.width;
                            display2.setBounds(bounds);
                            secondPhilosopher.startLiving();
                       }
                    }
                    catch(Exception e)
                    {
                        JOptionPane.showMessageDialog(null, e);
                        e.printStackTrace();
                    }
                }
            }
        );
    }
}
