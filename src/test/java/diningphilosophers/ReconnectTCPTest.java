package diningphilosophers;

import static org.junit.Assert.assertEquals;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

/**
 * The first philosopher of the single-system mode over TCP, which waits for its neighbors to
 * connect. The test plays the neighbor of its left chopstick.
 */
public class ReconnectTCPTest
{
    @Test(timeout = 30000)
    public void aClosedNeighborIsReplacedByTheNextAndATransferIsFollowed() throws Exception
    {
        InetAddress localhost = InetAddress.getByName("localhost");
        ServerSocket newHost = new ServerSocket();
        newHost.bind(new InetSocketAddress("127.0.0.2", Chopstick.RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT));
        Philosopher philosopher = new Philosopher("First", localhost, localhost, true, Main.SocketType.TCP);
        while (!SingleSystemTCPTest.listening(Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT)) Thread.sleep(50);
        Socket neighbor = new Socket(localhost, Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT);
        philosopher.startLiving();
        assertEquals('R', neighbor.getInputStream().read());

        // The neighbor goes away while the philosopher is hungry. It must wait for the next one,
        // and not write its requests to the closed connection, which ends the process.
        neighbor.close();
        Thread.sleep(1000);
        neighbor = new Socket(localhost, Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT);
        assertEquals('R', neighbor.getInputStream().read());

        // A transfer to 127.0.0.2 goes to the port the second philosopher listens on.
        neighbor.getOutputStream().write(new byte[] {'T', 127, 0, 0, 2});
        assertEquals(InetAddress.getByName("127.0.0.2"), newHost.accept().getLocalAddress());
    }
}
