/*
 * Drives the program end to end through its Swing windows. One test starts Main in UDP mode, waits
 * for the parameters dialog, fills it and clicks the enter button. It then polls the showing
 * philosopher displays until both are up and one shows two held chopsticks and a green name. The
 * other test builds a dialog directly and checks that a rollover on the single-system box leaves
 * the typed name and the box unchecked. The helpers showing and find look up windows and nested
 * components by type, so the tests reach widgets without references into the dialog.
 */
package diningphilosophers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Starts the program as "java -jar ... UDP" does and fills in the parameters dialog through its
 * own components. Needs a display (xvfb-run in .ci/run).
 */
public class MainWindowTest
{
    @Test(timeout = 60000)
    public void typingLocalhostStartsTwoPhilosophersAndOneEats() throws Exception
    {
        Main.main(new String[] {"UDP"});

        List<ParametersDialog> dialogs = showing(ParametersDialog.class);
        while (dialogs.isEmpty())
        {
            Thread.sleep(100);
            dialogs = showing(ParametersDialog.class);
        }
        ParametersDialog dialog = dialogs.get(0);
        List<JTextField> fields = find(dialog, JTextField.class);
        JTextField nameField = fields.get(0), leftField = fields.get(1), rightField = fields.get(2);
        // Only the left host is typed, on the event thread; the loop below waits until the right
        // field also reads "localhost" before checking the fields.
        EventQueue.invokeAndWait(() -> leftField.setText("localhost"));
        while (!rightField.getText().equals("localhost")) Thread.sleep(50);
        assertEquals("Test1", nameField.getText());
        assertEquals("localhost", leftField.getText());

        // invokeLater queues the click and returns at once, so this thread goes on polling while
        // the click runs on the event thread.
        for (AbstractButton button : find(dialog, AbstractButton.class))
            if (button.getText().equals("Enter Dining Room")) EventQueue.invokeLater(button::doClick);

        // Each display shows its name in the 144 point label and a chopstick it holds as "Using".
        // Its labels change only on the event thread, also after the eating has been seen.
        boolean eating = false;
        // changes counts every property change of a watched label; changesOffEventThread counts
        // those fired on another thread and must stay zero.
        AtomicInteger changes = new AtomicInteger(), changesOffEventThread = new AtomicInteger();
        List<JLabel> watched = new ArrayList<>();
        while (!eating)
        {
            Thread.sleep(100);
            List<PhilosopherDisplay> displays = showing(PhilosopherDisplay.class);
            assertTrue(displays.size() <= 2);
            for (PhilosopherDisplay display : displays)
            {
                int using = 0;
                boolean green = false;
                for (JLabel label : find(display, JLabel.class))
                {
                    // The watched list makes each label get exactly one listener, although the
                    // loop sees it again on every pass.
                    if (!watched.contains(label))
                    {
                        watched.add(label);
                        label.addPropertyChangeListener(change ->
                        {
                            changes.incrementAndGet();
                            if (!EventQueue.isDispatchThread()) changesOffEventThread.incrementAndGet();
                        });
                    }
                    if (label.getText().equals("Using")) using++;
                    if (label.getFont().getSize() == 144 && label.getForeground().equals(Color.GREEN)) green = true;
                }
                // A display counts only when two displays are up and this one has two "Using"
                // labels and a green 144 point name; a display with one "Using" label does not.
                eating |= displays.size() == 2 && using == 2 && green;
            }
        }
        int changesWhenEating = changes.get();
        while (changes.get() == changesWhenEating) Thread.sleep(100);
        assertEquals(0, changesOffEventThread.get());
    }

    @Test
    public void hoveringOverTheSingleSystemBoxKeepsTheTypedName() throws Exception
    {
        ParametersDialog dialog = new ParametersDialog(null, false, true);
        JTextField nameField = find(dialog, JTextField.class).get(0);
        JCheckBox singleSystemCheckBox = find(dialog, JCheckBox.class).get(0);
        EventQueue.invokeAndWait(() ->
        {
            nameField.setText("Plato");
            // Rollover alone, without a click, must neither clear the name nor select the box.
            singleSystemCheckBox.getModel().setRollover(true);
        });
        assertEquals("Plato", nameField.getText());
        assertFalse(dialog.isSingleSystem());
    }

    private static <T> List<T> showing(Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Window window : Window.getWindows())
            if (type.isInstance(window) && window.isShowing()) found.add(type.cast(window));
        return found;
    }

    /**
     * Searches depth first, so a match comes before its own descendants, and the indexes 0, 1 and
     * 2 used above follow the dialog's component order.
     */
    private static <T> List<T> find(Container container, Class<T> type)
    {
        List<T> found = new ArrayList<>();
        for (Component component : container.getComponents())
        {
            if (type.isInstance(component)) found.add(type.cast(component));
            if (component instanceof Container) found.addAll(find((Container)component, type));
        }
        return found;
    }
}
