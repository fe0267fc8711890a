package diningphilosophers;

import static org.junit.Assert.assertFalse;

import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.Test;

/**
 * The two philosophers of the single-system test over TCP, made as Main makes them.
 */
public class SingleSystemTCPTest
{
    @Test(timeout = 60000)
    public void bothEatInTurnAndNeverAtOnce() throws Exception
    {
        InetAddress localhost = InetAddress.getByName("localhost");
        Philosopher first = new Philosopher("Test1", localhost, localhost, true, Main.SocketType.TCP);
        // The second connects to the first's ports at once, so wait until the first listens.
        while (!listening(Chopstick.LEFT_FIRST_PHILOSOPHER_LISTEN_PORT) || !listening(Chopstick.RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT)) Thread.sleep(50);
        Philosopher second = new Philosopher.SecondPhilosopher("Test2", localhost, localhost, false, Main.SocketType.TCP);

        CountDownLatch firstAte = new CountDownLatch(1), secondAte = new CountDownLatch(1);
        AtomicBoolean bothAtOnce = new AtomicBoolean();
        watchEating(first, second, firstAte, bothAtOnce);
        watchEating(second, first, secondAte, bothAtOnce);
        first.startLiving();
        second.startLiving();

        firstAte.await();
        secondAte.await();
        assertFalse(bothAtOnce.get());
    }

    private static void watchEating(Philosopher eater, Philosopher neighbor, CountDownLatch ate, AtomicBoolean bothAtOnce)
    {
        eater.addObserver((observable, change) ->
        {
            if (eater.getState() != Philosopher.State.EATING) return;
            ate.countDown();
            if (neighbor.getState() == Philosopher.State.EATING) bothAtOnce.set(true);
        });
    }

    /**
     * True when a socket of this machine listens on the TCP port, read from the kernel's table so
     * that no connection is made to the philosopher.
     */
    static boolean listening(int port) throws Exception
    {
        String local = String.format(":%04X", port);
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
            for (String line : Files.readAllLines(Paths.get(table)))
            {
                String[] fields = line.trim().split("\\s+");
                if (fields[1].endsWith(local) && fields[3].equals("0A")) return true;
            }
        return false;
    }
}
