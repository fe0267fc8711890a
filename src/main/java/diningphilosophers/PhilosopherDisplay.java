/*
 * Shows one Philosopher in its own window: a large name whose colour gives the state, a "Using"
 * label for each chopstick held, the two neighbors, the local host, and a button to leave. The
 * constructor builds the widgets, registers as an Observer of the philosopher and fills in the
 * current values. Later changes arrive through update as Philosopher.Change values, and each one
 * is moved onto the Swing event thread before it touches any widget. Closing the window ends the
 * whole process.
 */
package diningphilosophers;

import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Observable;
import java.util.Observer;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Shows information for one Philosopher in one GUI window.
 */

public class PhilosopherDisplay
	extends JFrame
	implements Observer {
	
	private JPanel buttonPanel;
	private JPanel chopstickPanel;
	private JButton leaveButton;
	/**
	 * Chopstick status labels read "Using" after a pick-up and are emptied after a put-down, both
	 * by update.
	 */
	private JLabel leftChopstickStatus;
	private JLabel leftNeighborDescription;
	private JPanel neighborInfoPanel;
	private JLabel rightChopstickStatus;
	private JLabel rightNeighborDescription;
	/**
	 * Holds the philosopher's name, set once in the constructor; only its foreground colour
	 * changes afterwards.
	 */
	private JLabel stateLabel;
	/**
	 * Shows the local host as InetAddress prints it, or stays " " if the lookup fails.
	 */
	private JLabel thisNodeLabel;
	
	private Philosopher philosopher; // The one represented by this GUI
	
  /**
   * Applied at the end of the constructor, so it replaces the size that pack chose.
   */
  private static final int DISPLAY_WIDTH = 600;
  private static final int DISPLAY_HEIGHT = 400;
  
  
	/**
	 * Create a new form to display information about one philosopher.
	 */	
	public PhilosopherDisplay(Philosopher philosopher) {
		// Must come first: every step below writes to label fields that stay null until
		// initComponents creates them.
		initComponents();
		// Assigned before the first update call, because update reads the state and neighbors
		// through this field, including in any call posted to the event thread.
		this.philosopher = philosopher;
		// Observable calls update on the thread that calls notifyObservers, mostly one of the
		// Philosopher's own threads; update hands those calls to the Swing event thread.
		philosopher.addObserver(this);
    try {
      thisNodeLabel.setText("" + InetAddress.getLocalHost());
    } catch (UnknownHostException ex) { }
		stateLabel.setText(philosopher.getPhilosopherName());
		// Initialize the display to the current state
		update(philosopher, Philosopher.Change.STATE_CHANGED);
    // A missing neighbor leaves its label at the " " placeholder; the neighbor-changed events in
    // update fill it in later.
    if (philosopher.getLeftNeighbor() != null) {
      leftNeighborDescription.setText
        (philosopher.getLeftNeighbor().toString());
    }
    if (philosopher.getRightNeighbor() != null) {
      rightNeighborDescription.setText
        (philosopher.getRightNeighbor().toString());
    }
		// Example: whatever pack computed, the window opens at 600 by 400.
		setSize(DISPLAY_WIDTH,DISPLAY_HEIGHT);
	}
	
  // This method is called from within the constructor to
  // initialize the form.
  private void initComponents() {
    stateLabel = new JLabel();
    chopstickPanel = new JPanel();
    leftChopstickStatus = new JLabel();
    rightChopstickStatus = new JLabel();
    neighborInfoPanel = new JPanel();
    leftNeighborDescription = new JLabel();
    rightNeighborDescription = new JLabel();
    buttonPanel = new JPanel();
    leaveButton = new JButton();
    thisNodeLabel = new JLabel();

    // Closing this window exits the JVM rather than only hiding the frame.
    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    getContentPane().setLayout(new GridBagLayout());

    // 144 is the point size. The state is shown only by the colour of this large name.
    stateLabel.setFont(new Font("Lucida Grande", Font.PLAIN, 144));
    // A single space keeps the label's preferred height above zero, so its row is laid out before
    // any real text arrives.
    stateLabel.setText(" ");
    GridBagConstraints gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 1;
    // Row 1 takes all spare vertical space; the chopstick, neighbor and button rows follow in rows
    // 2, 3 and 4.
    gridBagConstraints.weighty = 1.0;
    gridBagConstraints.insets = new Insets(5, 15, 5, 15);
    getContentPane().add(stateLabel, gridBagConstraints);

    chopstickPanel.setLayout(new GridBagLayout());

    leftChopstickStatus.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    // The left label sits at the west edge and the right label at the east edge; equal weightx
    // splits the width between them.
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 20);
    chopstickPanel.add(leftChopstickStatus, gridBagConstraints);

    rightChopstickStatus.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 20, 5, 5);
    chopstickPanel.add(rightChopstickStatus, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 2;
    // Stretching the panel across the window lets its two labels reach opposite sides.
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 15, 5, 15);
    getContentPane().add(chopstickPanel, gridBagConstraints);

    neighborInfoPanel.setLayout(new GridBagLayout());

    leftNeighborDescription.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.WEST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 5, 5, 20);
    neighborInfoPanel.add(leftNeighborDescription, gridBagConstraints);

    rightNeighborDescription.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.anchor = GridBagConstraints.EAST;
    gridBagConstraints.weightx = 1.0;
    gridBagConstraints.insets = new Insets(5, 20, 5, 5);
    neighborInfoPanel.add(rightNeighborDescription, gridBagConstraints);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 3;
    gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
    gridBagConstraints.insets = new Insets(5, 15, 5, 15);
    getContentPane().add(neighborInfoPanel, gridBagConstraints);

    leaveButton.setText("Leave Dining Room");
    leaveButton.addActionListener(new ActionListener() {
      public void actionPerformed(ActionEvent evt) {
        leaveButtonActionPerformed(evt);
      }
    });

    buttonPanel.add(leaveButton);

    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.gridx = 0;
    gridBagConstraints.gridy = 4;
    gridBagConstraints.insets = new Insets(5, 15, 15, 15);
    getContentPane().add(buttonPanel, gridBagConstraints);

    thisNodeLabel.setText(" ");
    gridBagConstraints = new GridBagConstraints();
    gridBagConstraints.insets = new Insets(15, 15, 5, 15);
    getContentPane().add(thisNodeLabel, gridBagConstraints);

    // Sizes the frame to its preferred layout; the constructor's setSize then overrides this.
    pack();
  }

	private void leaveButtonActionPerformed(ActionEvent evt) {
		// Runs on the Swing event thread, so the window cannot repaint or take input until
		// leaveDiningRoom returns.
		philosopher.leaveDiningRoom();
	}
		

  public void update(Observable observable,Object arg) { 
		// Swing components may be changed only on the event thread.
		if (!EventQueue.isDispatchThread()) {
			// Re-posts the same call with the same arguments. Example: a chopstick thread reports
			// RIGHT_CHOPSTICK_PICKED_UP; this queues it, and the event thread later sets the right
			// label to "Using".
			EventQueue.invokeLater(new Runnable() {
				public void run() { update(observable,arg); }
			});
			return;
		}
		// The argument must be a Philosopher.Change; this switch handles no other kind of
		// notification.
		switch ((Philosopher.Change) arg) {
			case STATE_CHANGED :
				// The colour comes from the philosopher's state when the event thread runs, not
				// from the event itself. Example: HUNGRY gives red.
				switch (philosopher.getState()) {
					case HUNGRY : 
						stateLabel.setForeground(HUNGRY_COLOR); break;
					case EATING : 
						stateLabel.setForeground(EATING_COLOR); break;
					case SATED : 
						stateLabel.setForeground(SATED_COLOR); break;
					case THINKING : 
						stateLabel.setForeground(THINKING_COLOR); break;
				}
				stateLabel.repaint();
				break;
			case LEFT_CHOPSTICK_PICKED_UP :
				leftChopstickStatus.setText("Using");
				break;
			case RIGHT_CHOPSTICK_PICKED_UP :
				rightChopstickStatus.setText("Using");
				break;
			case LEFT_CHOPSTICK_PUT_DOWN :
				leftChopstickStatus.setText("");
				break;
			case RIGHT_CHOPSTICK_PUT_DOWN :
				rightChopstickStatus.setText("");
				break;
			case LEFT_NEIGHBOR_CHANGED :
				// The neighbor text is read again from the philosopher instead of being carried in
				// the event.
				leftNeighborDescription.setText
				  (philosopher.getLeftNeighbor().toString());
				break;
			case RIGHT_NEIGHBOR_CHANGED :
				rightNeighborDescription.setText
					(philosopher.getRightNeighbor().toString());
				break;
		}
  }
  
  /**
   * One colour for each of the four states used by the state switch in update.
   */
  private static final Color HUNGRY_COLOR = Color.RED;
  private static final Color EATING_COLOR = Color.GREEN;
  private static final Color SATED_COLOR = Color.YELLOW;
  private static final Color THINKING_COLOR = Color.BLUE;	
}
