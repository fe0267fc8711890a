package diningphilosophers;

import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Who grants a request, and what an unasked-for grant does, over UDP. The test plays both
 * neighbors of the single-system mode's second philosopher, who picks up left then right.
 */
public class ChopstickProtocolTest
{
    private DatagramSocket leftNeighbor, rightNeighbor;
    private InetAddress localhost;

    @Test(timeout = 30000)
    public void grantsFollowTheRequestStateAndSide() throws Exception
    {
        localhost = InetAddress.getByName("localhost");
        leftNeighbor = new DatagramSocket(Chopstick.RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT);
        rightNeighbor = new DatagramSocket(Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT);
        Philosopher philosopher = new Philosopher.SecondPhilosopher("Rules", localhost, localhost, true, Main.SocketType.UDP);
        CountDownLatch eating = new CountDownLatch(1);
        philosopher.addObserver((observable, change) ->
        {
            if (philosopher.getState() == Philosopher.State.EATING) eating.countDown();
        });

        // Not requesting: the right chopstick grants, and a grant it did not ask for is ignored.
        send(rightNeighbor, 'G', Chopstick.RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT);
        send(rightNeighbor, 'R', Chopstick.RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT);
        assertEquals('G', receive(rightNeighbor));

        // Requesting: the left chopstick still gives way to its neighbor.
        philosopher.startLiving();
        assertEquals('R', receive(leftNeighbor));
        send(leftNeighbor, 'R', Chopstick.LEFT_SECOND_PHILOSOPHER_LISTEN_PORT);
        while (receive(leftNeighbor) != 'G');
        send(leftNeighbor, 'G', Chopstick.LEFT_SECOND_PHILOSOPHER_LISTEN_PORT);

        // Requesting: the right chopstick does not give way. A grant would come before the request
        // it resends after handling ours, and before the second request that follows.
        assertEquals('R', receive(rightNeighbor));
        send(rightNeighbor, 'R', Chopstick.RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT);
        assertEquals('R', receive(rightNeighbor));
        assertEquals('R', receive(rightNeighbor));
        assertEquals(1, eating.getCount());
        send(rightNeighbor, 'G', Chopstick.RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT);
        eating.await();
    }

    private void send(DatagramSocket from, char code, int port) throws Exception
    {
        from.send(new DatagramPacket(new byte[] {(byte)code}, 1, localhost, port));
    }

    private static char receive(DatagramSocket socket) throws Exception
    {
        DatagramPacket packet = new DatagramPacket(new byte[Chopstick.MAX_MESSAGE_SIZE], Chopstick.MAX_MESSAGE_SIZE);
        socket.receive(packet);
        return (char)packet.getData()[0];
    }
}
