/*
 * Declares what a philosopher needs from each of its two chopsticks: pick up, put down, hand
 * ownership to another host, report its neighbor, and send PICKED_UP, PUT_DOWN or NEIGHBOR_CHANGED
 * to observers.
 */
package diningphilosophers;

import java.net.InetAddress;
import java.util.Observer;

public interface Chopstick
{
    public static final int LEFT_FIRST_PHILOSOPHER_LISTEN_PORT = 42420, RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT = 42421, LEFT_SECOND_PHILOSOPHER_LISTEN_PORT = 42422, RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT = 42423, MAX_MESSAGE_SIZE = 17;
    public static final boolean LOG_MESSAGES = false;

    public static enum Change
    {
        PICKED_UP, PUT_DOWN, NEIGHBOR_CHANGED;
    }

    public abstract InetAddress getNeighbor();
    public abstract void pickup();
    public abstract void putdown();
    public abstract void transferOwnership(InetAddress newOwnerHost);
    public abstract void addObserver(Observer observer);
}
