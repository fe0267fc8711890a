package diningphilosophers;

import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

/**
 * Leave Dining Room's hand-over as the staying neighbor sees it: its left neighbor sends a
 * transfer naming another host, here 127.0.0.2. The test plays the neighbors of the second
 * philosopher of the single-system mode, on the first philosopher's ports.
 */
public class TransferTest
{
    private static final byte[] TRANSFER_TO_127_0_0_2 = {'T', 127, 0, 0, 2};

    @Test(timeout = 30000)
    public void tcpTransferConnectsToTheNamedHost() throws Exception
    {
        InetAddress localhost = InetAddress.getByName("localhost");
        ServerSocket leftNeighbor = new ServerSocket(Chopstick.RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT);
        ServerSocket rightNeighbor = new ServerSocket(Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT);
        Philosopher philosopher = new Philosopher.SecondPhilosopher("Stays", localhost, localhost, true, Main.SocketType.TCP);
        CountDownLatch leftChanged = leftNeighborChanged(philosopher);
        Socket old = leftNeighbor.accept();
        rightNeighbor.accept();

        // A request that follows in the same read is not taken for part of the address.
        old.getOutputStream().write(new byte[] {'T', 127, 0, 0, 2, 'R'});
        Socket moved = leftNeighbor.accept();
        assertEquals(InetAddress.getByName("127.0.0.2"), moved.getLocalAddress());
        leftChanged.await();
        assertEquals(InetAddress.getByName("127.0.0.2"), philosopher.getLeftNeighbor());
        // The old connection is closed by the philosopher.
        InputStream oldInput = old.getInputStream();
        while (oldInput.read() != -1);
    }

    @Test(timeout = 30000)
    public void udpTransferSendsToTheNamedHost() throws Exception
    {
        InetAddress localhost = InetAddress.getByName("localhost");
        DatagramSocket oldHost = new DatagramSocket(new InetSocketAddress(localhost, Chopstick.RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT));
        DatagramSocket newHost = new DatagramSocket(new InetSocketAddress("127.0.0.2", Chopstick.RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT));
        Philosopher philosopher = new Philosopher.SecondPhilosopher("Stays", localhost, localhost, true, Main.SocketType.UDP);
        CountDownLatch leftChanged = leftNeighborChanged(philosopher);

        oldHost.send(new DatagramPacket(TRANSFER_TO_127_0_0_2, 5, localhost, Chopstick.LEFT_SECOND_PHILOSOPHER_LISTEN_PORT));
        leftChanged.await();
        assertEquals(InetAddress.getByName("127.0.0.2"), philosopher.getLeftNeighbor());
        // A hungry philosopher asks the named host for its left chopstick.
        philosopher.startLiving();
        DatagramPacket request = new DatagramPacket(new byte[Chopstick.MAX_MESSAGE_SIZE], Chopstick.MAX_MESSAGE_SIZE);
        newHost.receive(request);
        assertEquals('R', request.getData()[0]);
    }

    private static CountDownLatch leftNeighborChanged(Philosopher philosopher)
    {
        CountDownLatch changed = new CountDownLatch(1);
        philosopher.addObserver((observable, change) ->
        {
            if (change == Philosopher.Change.LEFT_NEIGHBOR_CHANGED) changed.countDown();
        });
        return changed;
    }
}
