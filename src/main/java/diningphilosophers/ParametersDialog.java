/*
 * A modal dialog that gathers the philosopher's name, the left and right neighbor host names and
 * the pickup order, plus an optional single-system test flag. requestParameters shows the dialog
 * and, each time it is hidden, resolves both neighbor fields with InetAddress.getByName. After an
 * error message it reopens the dialog, until both fields resolve or are empty; the caller then
 * reads the getters. Pressing Enter in a text field or clicking the button only hides the dialog,
 * while closing the window exits the program. Typing localhost into a neighbor field ticks the
 * single-system box, which fills in fixed test values and locks the fields.
 */
package diningphilosophers;

import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.event.CaretEvent;
import javax.swing.event.CaretListener;

/**
 * Implements ActionListener so the three text fields can share one handler that dismisses the
 * dialog just as the button does.
 */
public class ParametersDialog extends JDialog implements ActionListener
{
    private JPanel buttonPanel;
    private JButton enterButton;
    private JTextField leftNeighborField;
    private JLabel leftNeighborLabel;
    private JRadioButton leftThenRightButton;
    private JPanel namePanel;
    private JPanel neighborPanel;
    private ButtonGroup orderGroup;
    private JTextField philosopherNameField;
    private JLabel philosopherNameLabel;
    private JPanel pickupOrderPanel;
    private JTextField rightNeighborField;
    private JLabel rightNeighborLabel;
    private JRadioButton rightThenLeftButton;
    private JCheckBox singleSystemCheckBox;
    /**
     * Resolved neighbor addresses, set only by requestParameters; null when the matching field was
     * left empty.
     */
    private InetAddress leftNeighbor;
    private InetAddress rightNeighbor;

    /**
     * When offerSingleSystem is false, the test checkbox is hidden and the dialog repacked so it
     * shrinks to the remaining controls; Main passes true only when there are no command-line
     * arguments.
     */
    public ParametersDialog(Frame parent, boolean modal, boolean offerSingleSystem)
    {
        super(parent, modal);
        initComponents();
        if (!offerSingleSystem)
        {
            singleSystemCheckBox.setVisible(false);
            pack();
        }
        // With this dialog registered as action listener, Enter in any of the three fields submits
        // the dialog like the button.
        philosopherNameField.addActionListener(this);
        leftNeighborField.addActionListener(this);
        rightNeighborField.addActionListener(this);
    }

    /**
     * Builds the layout as rows of the content pane's GridBagLayout: name panel at row 0, neighbor
     * panel row 1, pickup-order panel row 2, single-system checkbox row 3 and button panel row 4.
     */
    private void initComponents()
    {
        java.awt.GridBagConstraints gridBagConstraints;

        orderGroup = new ButtonGroup();
        namePanel = new JPanel();
        philosopherNameLabel = new JLabel();
        philosopherNameField = new JTextField();
        neighborPanel = new JPanel();
        leftNeighborLabel = new JLabel();
        leftNeighborField = new JTextField();
        rightNeighborLabel = new JLabel();
        rightNeighborField = new JTextField();
        pickupOrderPanel = new JPanel();
        leftThenRightButton = new JRadioButton();
        rightThenLeftButton = new JRadioButton();
        buttonPanel = new JPanel();
        enterButton = new JButton();
        singleSystemCheckBox = new JCheckBox();

        // On its own DISPOSE_ON_CLOSE would only hide the modal dialog and let requestParameters
        // carry on, but the windowClosing listener below ends the process, so closing the window
        // cancels setup instead of returning empty values.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        addWindowListener(new WindowAdapter()
        {
            public void windowClosing(WindowEvent evt)
            {
                formWindowClosing(evt);
            }
        });

        getContentPane().setLayout(new GridBagLayout());

        namePanel.setLayout(new GridBagLayout());

        philosopherNameLabel.setText("Name");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        namePanel.add(philosopherNameLabel, gridBagConstraints);

        philosopherNameField.setColumns(10);
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        namePanel.add(philosopherNameField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.insets = new Insets(5, 15, 5, 15);
        getContentPane().add(namePanel, gridBagConstraints);

        neighborPanel.setBorder(BorderFactory.createTitledBorder("Neighbors"));
        neighborPanel.setLayout(new GridBagLayout());

        leftNeighborLabel.setText("Left");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        neighborPanel.add(leftNeighborLabel, gridBagConstraints);

        leftNeighborField.setColumns(30);
        // A caret listener fires on every edit or caret move, so the field notices the literal
        // text localhost while it is being typed.
        leftNeighborField.addCaretListener(new CaretListener()
        {
            public void caretUpdate(CaretEvent evt)
            {
                leftNeighborFieldCaretUpdate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.ipadx = 70;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        neighborPanel.add(leftNeighborField, gridBagConstraints);

        rightNeighborLabel.setText("Right");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        neighborPanel.add(rightNeighborLabel, gridBagConstraints);

        rightNeighborField.setColumns(30);
        rightNeighborField.addCaretListener(new CaretListener()
        {
            public void caretUpdate(CaretEvent evt)
            {
                rightNeighborFieldCaretUpdate(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.ipadx = 70;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        neighborPanel.add(rightNeighborField, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.insets = new Insets(5, 15, 5, 15);
        getContentPane().add(neighborPanel, gridBagConstraints);

        pickupOrderPanel.setBorder(BorderFactory.createTitledBorder("Pickup Order"));
        pickupOrderPanel.setLayout(new GridBagLayout());

        // Both radio buttons share orderGroup, so selecting one clears the other; left-then-right
        // starts selected, which getPickupLeftFirst reports as true.
        orderGroup.add(leftThenRightButton);
        leftThenRightButton.setSelected(true);
        leftThenRightButton.setText("Left then Right");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.WEST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        pickupOrderPanel.add(leftThenRightButton, gridBagConstraints);

        orderGroup.add(rightThenLeftButton);
        rightThenLeftButton.setText("Right then Left");
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        pickupOrderPanel.add(rightThenLeftButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 15, 5, 15);
        getContentPane().add(pickupOrderPanel, gridBagConstraints);

        buttonPanel.setLayout(new GridBagLayout());

        enterButton.setText("Enter Dining Room");
        enterButton.addActionListener(new ActionListener()
        {
            public void actionPerformed(ActionEvent evt)
            {
                enterButtonActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.EAST;
        gridBagConstraints.insets = new Insets(5, 5, 5, 5);
        buttonPanel.add(enterButton, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Row 4 keeps the button below the checkbox at row 3, even though the checkbox is added to
        // the pane later.
        gridBagConstraints.gridy = 4;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.insets = new Insets(5, 15, 15, 15);
        getContentPane().add(buttonPanel, gridBagConstraints);

        singleSystemCheckBox.setText("Test with Single System");
        singleSystemCheckBox.addItemListener(new ItemListener()
        {
            public void itemStateChanged(ItemEvent evt)
            {
                singleSystemCheckBoxStateChanged(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.insets = new Insets(5, 15, 5, 15);
        getContentPane().add(singleSystemCheckBox, gridBagConstraints);

        pack();
    }

    /**
     * Loops: setVisible(true) on the modal dialog blocks until the dialog is hidden, then both
     * fields are checked. An empty field gives a null neighbor. A name that fails to resolve shows
     * an error and reopens the dialog with the typed text kept. The right field is resolved only
     * once the left one succeeded, so each pass reports at most one error.
     */
    void requestParameters()
    {
        boolean error;
        do
        {
            error = false;
            setVisible(true);
            try
            {
                if (leftNeighborField.getText().length() == 0) leftNeighbor = null;
                else leftNeighbor = InetAddress.getByName(leftNeighborField.getText());
            }
            catch (UnknownHostException e)
            {
                JOptionPane.showMessageDialog(this, "Incorrect format address or network problem " + leftNeighborField.getText());
                error = true;
            }
            if (!error)
            {
                try
                {
                    if (rightNeighborField.getText().length() == 0) rightNeighbor = null;
                    else rightNeighbor = InetAddress.getByName(rightNeighborField.getText());
                }
                catch (UnknownHostException e)
                {
                    JOptionPane.showMessageDialog(this, "Incorrect format address or network problem " + rightNeighborField.getText());
                    error = true;
                }
            }
        }
        while (error);
    }

    /**
     * Returns the field text as typed; it may be empty.
     */
    public String getPhilosopherName()
    {
        return philosopherNameField.getText();
    }

    InetAddress getLeftNeighbor()
    {
        return leftNeighbor;
    }

    InetAddress getRightNeighbor()
    {
        return rightNeighbor;
    }

    boolean getPickupLeftFirst()
    {
        return leftThenRightButton.isSelected();
    }
    
    /**
     * Read after requestParameters returns; Main creates a second local philosopher when it is
     * true.
     */
    boolean isSingleSystem() {return singleSystemCheckBox.isSelected();}

    public void actionPerformed(ActionEvent evt) {enterButtonActionPerformed(evt);}
    
    /**
     * Hiding the modal dialog makes the blocked setVisible(true) in requestParameters return, and
     * the fields are then checked.
     */
    private void enterButtonActionPerformed(ActionEvent evt)
    {
        setVisible(false);
    }

    /**
     * Closing the window ends the process, so no philosopher is created.
     */
    private void formWindowClosing(WindowEvent evt)
    {
        System.exit(0);
    }

    /**
     * Ticking sets the name to Test1 and both neighbors to localhost and locks all three fields,
     * to match the two local philosophers Main creates. Unticking clears and unlocks the same
     * fields, so any values typed earlier are lost.
     */
    private void singleSystemCheckBoxStateChanged(ItemEvent evt)
    {
        if (singleSystemCheckBox.isSelected())
        {
            philosopherNameField.setEditable(false);
            philosopherNameField.setText("Test1");
            leftNeighborField.setEditable(false);
            rightNeighborField.setEditable(false);
            leftNeighborField.setText("localhost");
            rightNeighborField.setText("localhost");
        }
        else
        {
            philosopherNameField.setEditable(true);
            philosopherNameField.setText("");
            leftNeighborField.setEditable(true);
            rightNeighborField.setEditable(true);
            leftNeighborField.setText("");
            rightNeighborField.setText("");
        }
    }

    /**
     * The checkbox is ticked later through invokeLater because ticking it rewrites this field's
     * text. Doing that inside a caret notification, which arrives while the document is still
     * notifying listeners, would be rejected by Swing. The isSelected test stops it from firing
     * again once the box is on.
     */
    private void leftNeighborFieldCaretUpdate(CaretEvent evt)
    {
        if (leftNeighborField.getText().equals("localhost") && !singleSystemCheckBox.isSelected())
            EventQueue.invokeLater
            (
                new Runnable()
                {
                    public void run(){singleSystemCheckBox.setSelected(true);}
                }
            );
    }

    /**
     * Same as for the left field: typing localhost here also switches to single-system mode.
     */
    private void rightNeighborFieldCaretUpdate(CaretEvent evt)
    {
        if (rightNeighborField.getText().equals("localhost") && !singleSystemCheckBox.isSelected())
            EventQueue.invokeLater
            (
                new Runnable()
                {
                    public void run(){singleSystemCheckBox.setSelected(true);}
                }
            );
    }
}
