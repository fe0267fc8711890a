/*
 * Runs one dining philosopher as a four-state loop on its own thread and passes its chopsticks'
 * events on to its own observers. The constructor creates a left and a right chopstick of the
 * chosen socket type for the neighbor addresses and observes both. startLiving then cycles HUNGRY,
 * EATING, SATED, THINKING without end, announcing STATE_CHANGED after each step. Chopstick
 * notifications arrive in update, which tags each as left or right by comparing the sender with
 * the chopstick fields, and refreshes the stored neighbor on NEIGHBOR_CHANGED.
 */
package diningphilosophers;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Observable;
import java.util.Observer;

public class Philosopher extends Observable implements Observer
{
    public static enum State {HUNGRY, EATING, SATED, THINKING}
    public static enum Change
    {
        STATE_CHANGED,
        LEFT_CHOPSTICK_PICKED_UP, RIGHT_CHOPSTICK_PICKED_UP,
        LEFT_CHOPSTICK_PUT_DOWN, RIGHT_CHOPSTICK_PUT_DOWN,
        LEFT_NEIGHBOR_CHANGED, RIGHT_NEIGHBOR_CHANGED;
    }
    /**
     * Milliseconds; each eat or think pause is drawn evenly from half to one and a half times this
     * value, 2500 to 7500 ms for 5000.
     */
    public static final int AVERAGE_EAT_TIME = 5000;
    public static final int AVERAGE_THINK_TIME = 5000;
    
    private String philosopherName;
    private InetAddress leftNeighbor;
    private InetAddress rightNeighbor;
    private boolean pickupLeftFirst;
    private Chopstick leftChopstick;
    private Chopstick rightChopstick;
    private State state;

    /**
     * Each chopstick gets true for the left side and false for the right. A null socketType throws
     * NullPointerException at the switch.
     */
    public Philosopher(String philosopherName, InetAddress leftNeighbor, InetAddress rightNeighbor, boolean pickupLeftFirst, Main.SocketType socketType) throws IOException
    {
        this.philosopherName = philosopherName;
        this.leftNeighbor = leftNeighbor;
        this.rightNeighbor = rightNeighbor;
        this.pickupLeftFirst = pickupLeftFirst;
        switch (socketType)
        {
            case UDP:
                leftChopstick = new UDPChopstick(this, true, leftNeighbor);
                rightChopstick = new UDPChopstick(this, false, rightNeighbor);
                break;
            case TCP:
                leftChopstick = new TCPChopstick(this, true, leftNeighbor);
                rightChopstick = new TCPChopstick(this, false, rightNeighbor);
        }
        leftChopstick.addObserver(this);
        rightChopstick.addObserver(this);
        // Every philosopher starts HUNGRY, so the first pass of the loop goes straight to picking
        // up chopsticks.
        state = State.HUNGRY;
    }

    public String getPhilosopherName(){return philosopherName;}
    public InetAddress getLeftNeighbor(){return leftNeighbor;}
    public InetAddress getRightNeighbor(){return rightNeighbor;}
    public State getState(){return state;}
    
    /**
     * Returns at once; from then on observers are notified from this new thread, not from the
     * Swing event thread.
     */
    public void startLiving()
    {
        (
            new Thread()
            {
                public void run()
                {
                    live();
                }
            }
        ).start();
    }
    
    private void live()
    {
        while (true)
        {
            switch (state)
            {
                case HUNGRY:
                    // The order follows pickupLeftFirst, and EATING is reported only after both
                    // pickup calls have returned.
                    if (pickupLeftFirst)
                    {
                        leftChopstick.pickup();
                        rightChopstick.pickup();
                    }
                    else
                    {
                        rightChopstick.pickup();
                        leftChopstick.pickup();
                    }
                    state = State.EATING;
                    setChanged();
                    notifyObservers(Change.STATE_CHANGED);
                    break;
                case EATING:
                    // Example: a Math.random() of 0.2 gives 5000 × 0.7 = 3500 ms. An interrupt
                    // just ends the pause early, and the state still moves on.
                    try {Thread.sleep((int)(AVERAGE_EAT_TIME * (0.5 + Math.random())));}
                    catch (InterruptedException e) {}
                    state = State.SATED;
                    setChanged();
                    notifyObservers(Change.STATE_CHANGED);
                    break;
                case SATED:
                    // Chopsticks are put down left then right, whatever the pickup order.
                    leftChopstick.putdown();
                    rightChopstick.putdown();
                    state = State.THINKING;
                    setChanged();
                    notifyObservers(Change.STATE_CHANGED);
                    break;
                case THINKING:
                    try {Thread.sleep((int)(AVERAGE_THINK_TIME * (0.5 + Math.random())));}
                    catch (InterruptedException e) {}
                    state = State.HUNGRY;
                    setChanged();
                    notifyObservers(Change.STATE_CHANGED);
            }
        }
    }
    
    /**
     * Passes the left chopstick's ownership to the right neighbor address, then ends the whole
     * process.
     */
    public void leaveDiningRoom()
    {
        leftChopstick.transferOwnership(rightNeighbor);
        System.exit(0);
    }
    
    /**
     * The cast expects each notification to carry a Chopstick.Change. Identity with leftChopstick
     * decides the side, and any other sender counts as right.
     */
    public void update(Observable observable, Object object)
    {
        switch ((Chopstick.Change)object)
        {
            case PICKED_UP:
                setChanged();
                notifyObservers((observable == leftChopstick) ? Change.LEFT_CHOPSTICK_PICKED_UP : Change.RIGHT_CHOPSTICK_PICKED_UP);
                break;
            case PUT_DOWN:
                setChanged();
                notifyObservers((observable == leftChopstick) ? Change.LEFT_CHOPSTICK_PUT_DOWN : Change.RIGHT_CHOPSTICK_PUT_DOWN);
                break;
            case NEIGHBOR_CHANGED:
                setChanged();
                // One setChanged covers both branches. The neighbor field is refreshed before
                // notifying, so observers calling getLeftNeighbor or getRightNeighbor see the new
                // address.
                if (observable == leftChopstick)
                {
                    leftNeighbor = leftChopstick.getNeighbor();
                    notifyObservers(Change.LEFT_NEIGHBOR_CHANGED);
                }
                else
                {
                    rightNeighbor = rightChopstick.getNeighbor();
                    notifyObservers(Change.RIGHT_NEIGHBOR_CHANGED);
                }
        }
    }

    //Separate type for the second philosopher created when testing on a single system
    public static class SecondPhilosopher extends Philosopher
    {
        public SecondPhilosopher(String philosopherName, InetAddress leftNeighbor, InetAddress rightNeighbor, boolean pickupLeftFirst, Main.SocketType socketType) throws IOException {super(philosopherName, leftNeighbor, rightNeighbor, pickupLeftFirst, socketType);}
    }
}
