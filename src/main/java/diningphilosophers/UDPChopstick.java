package diningphilosophers;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Observable;

/**
 * Simulates a Chopstick using UDP.  Each chopstick listens on one port and
 * sends datagrams to the neighbor it shares the chopstick with.  Request,
 * grant and transfer messages are exchanged as datagrams; the neighbor is
 * updated to whichever node last sent a message or was named in a transfer.
 */
public class UDPChopstick extends Observable implements Chopstick {
	
	private boolean isLeft;
	private InetAddress neighbor;
	
	private DatagramSocket socket;
	private DatagramPacket receivePacket;
	private DatagramPacket sendPacket;

	// One of THIS_PHILOSOPHER_IS_NOT_REQUESTING, 
	// THIS_PHILOSOPHER_IS_REQUESTING, or THIS_PHILOSOPHER_IS_USING.
	//   THIS_PHILOSOPHER_IS_NOT_REQUESTING:  This node will grant other
	//      nodes' requests.
	//   THIS_PHILOSOPHER_IS_REQUESTING:  This node wants to use the chopstick
	//      but does not currently have it.  It will periodically send a request
	//      message.  If another node requests it, it grants the chopstick only
	//      if this is its left chopstick.
	//   THIS_PHILOSOPHER_IS_USING:  This node holds the chopstick.
	private int requestState;
	private static final int THIS_PHILOSOPHER_IS_NOT_REQUESTING = 0;
	private static final int THIS_PHILOSOPHER_IS_REQUESTING = 1;
	private static final int THIS_PHILOSOPHER_IS_USING = 2;
	private static final byte REQUEST_CODE = 'R';
	
	/**
	 * Create a new UDPChopstick.  
	 * @param philosopher The Philosopher to which this Chopstick belongs.
	 * @param theLeftChopstick Whether this is the left chopstick of the 
	 * philosopher.
	 * @param neighbor The initial neighbor who has ownership of this chopstick.
	 * @throws IOException If the UDP socket cannot be created.
	 */
  public UDPChopstick(Philosopher philosopher,boolean theLeftChopstick,
		  InetAddress neighbor) throws IOException {
		isLeft = theLeftChopstick;
		this.neighbor = neighbor;
		int listenPort, sendPort;
		// On a shared host, each philosopher listens on its own ports and sends to the other's
		// ports. Unlike the TCP version, the first philosopher keeps its loopback neighbor.
		if (neighbor != null && neighbor.isLoopbackAddress()) {
			if (philosopher instanceof Philosopher.SecondPhilosopher) {
				listenPort = theLeftChopstick ? 
						LEFT_SECOND_PHILOSOPHER_LISTEN_PORT :
						RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT;
				sendPort = theLeftChopstick ?
						RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT :
						LEFT_FIRST_PHILOSOPHER_LISTEN_PORT;
			}
			else {
				listenPort = theLeftChopstick ? 
						LEFT_FIRST_PHILOSOPHER_LISTEN_PORT :
						RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT;
				sendPort = theLeftChopstick ?
						RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT :
						LEFT_SECOND_PHILOSOPHER_LISTEN_PORT;
			}
		}
		else {
			listenPort = theLeftChopstick ? 
					LEFT_FIRST_PHILOSOPHER_LISTEN_PORT :
				  RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT;
			// A left chopstick sends to the neighbor's right-side port, because that is the same
			// physical chopstick.
			sendPort = theLeftChopstick ?
					RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT :
				  LEFT_FIRST_PHILOSOPHER_LISTEN_PORT;
		}
		
		
		// The socket is bound before the receive thread starts, so no incoming datagram can arrive
		// before there is a socket to receive it.
		socket = new DatagramSocket(listenPort);
		receivePacket = new DatagramPacket (new byte[MAX_MESSAGE_SIZE],MAX_MESSAGE_SIZE);
		sendPacket = new DatagramPacket 
			(new byte[MAX_MESSAGE_SIZE],MAX_MESSAGE_SIZE,neighbor,sendPort);
		requestState = THIS_PHILOSOPHER_IS_NOT_REQUESTING;
		new Thread() { public void run() { listenForMessages(); }}.start();
	}

  
  /**
   * Return the address of the neighbor that messages are currently sent to.
   */
  public InetAddress getNeighbor() {
  	return neighbor;
  }
  
  
	/**
	 * Obtain the Chopstick.  The thread will block until the Chopstick is
	 * obtained.
	 */
  public synchronized void pickup() {
  	// Each wake-up sends a fresh request, also when it was woken by a change of neighbor. The wait
  	// lets the receive thread take the monitor and set USING.
  	while (requestState != THIS_PHILOSOPHER_IS_USING) {
			sendMessage(REQUEST_MESSAGE);
	  	requestState = THIS_PHILOSOPHER_IS_REQUESTING;
	  	try {
	  		wait();
	  	}
	  	catch (InterruptedException ex) { }
    }
    setChanged();
    notifyObservers(Chopstick.Change.PICKED_UP);
	}

  
	/**
	 * Release the Chopstick.
	 */
  public synchronized void putdown() {
  	requestState = THIS_PHILOSOPHER_IS_NOT_REQUESTING; 
    setChanged();
    notifyObservers(Chopstick.Change.PUT_DOWN);
  }

  
  /**
   * Tell the neighbor to transfer ownership of the Chopstick to transferTo.
   */
  public void transferOwnership(InetAddress transferTo) {
  	byte[] transferToIP = transferTo.getAddress();
  	// For an IPv4 target the datagram is 5 bytes: 'T' followed by 4 address bytes. For IPv6 it is
  	// 17 bytes.
  	byte[] message = new byte[1+transferToIP.length];
  	message[0] = TRANSFER_CODE;
  	for (int i=0; i<transferToIP.length; i++) {
  		message[i+1] = transferToIP[i];
  	}
  	sendMessage(message);
  }
  
  
	/**
	 * Run a loop receiving messages.  
	 * A message from a different address makes that address the neighbor.
	 * If a REQUEST_CODE message is received, send the grant message when this
	 * node is not requesting the chopstick, or when it is requesting it and
	 * this is the left chopstick.
	 * If a GRANT_CODE message is received, and requestState is
	 * THIS_PHILOSOPHER_IS_REQUESTING, set requestState to THIS_PHILOSOPHER_IS_USING.
	 * If a TRANSFER_CODE message is received, set neighbor to the address
	 * given in the message.
	 * Receiving uses a timeout; after each message or timeout, if this node is
	 * REQUESTING, send another REQUEST_CODE.
	 */
	public void listenForMessages() {
		while (true) {
			boolean messageReceived = false;
			try {
				// The one-second timeout bounds how long a pending request goes without being
				// resent.
				socket.setSoTimeout(CHOPSTICK_REQUEST_TIMEOUT);
				socket.receive(receivePacket);
				messageReceived = true;
			}
			catch (SocketTimeoutException ex) { }
			catch (IOException ex) {
				System.err.println("Exception in receive: " + ex);
				System.exit(1);
			}
			if (messageReceived) {
				InetAddress messageCameFrom = receivePacket.getAddress();
				byte code = receivePacket.getData()[0];
				// Any sender becomes the neighbor before its message is handled. notify wakes a
				// sender that was blocked on a null neighbor.
				if (!messageCameFrom.equals(neighbor)) {
					synchronized (this) {
						neighbor = messageCameFrom;
						setChanged();
						notifyObservers(Chopstick.Change.NEIGHBOR_CHANGED);
						notify();
					}
				}
				switch (code) {
					case GRANT_CODE :
						synchronized (this) {
		  				// A grant is ignored unless this node is requesting, so a late grant after
		  				// putdown does not mark the chopstick as held.
		  				if (requestState == THIS_PHILOSOPHER_IS_REQUESTING) {
		  	    		requestState = THIS_PHILOSOPHER_IS_USING;
			  	    	notify();
			    		}
						}
						break;
					case REQUEST_CODE :
						// Grant the request unless this Philosopher still wants
						// the chopstick himself; while requesting, only the
						// left chopstick is given up. The monitor keeps pickup from
						// sending its request between the check and the grant.
						synchronized (this) {
							if (requestState == THIS_PHILOSOPHER_IS_NOT_REQUESTING ||
							    (requestState == THIS_PHILOSOPHER_IS_REQUESTING &&
							     isLeft)) {
								sendMessage(GRANT_MESSAGE);
							}
						}
						break;
					case TRANSFER_CODE :
						// The code must be followed by an IPv4 or IPv6 address.
						if (receivePacket.getLength()-1 != 4 &&
						    receivePacket.getLength()-1 != 16) {
							break;
						}
						try {
							byte[] transferToAddress = 
								new byte[receivePacket.getLength()-1];
							for (int i=0; i<transferToAddress.length; i++) {
								transferToAddress[i] = receivePacket.getData()[i+1];
							}
							InetAddress transferTo = 
								InetAddress.getByAddress(transferToAddress);
							synchronized (this) {
								// Only the stored address changes, because UDP keeps no
								// connection. The next send goes to this address.
								neighbor = transferTo;
								setChanged();
								notifyObservers(Chopstick.Change.NEIGHBOR_CHANGED);
							}
						}
						catch (UnknownHostException ex) {
							System.err.println("Exception in transfer: " + ex);
							System.exit(1);
						}
						break;
				}
			}
	  	// After a timeout or after any message, a pending request is resent.
	  	if (requestState == THIS_PHILOSOPHER_IS_REQUESTING) {
	  		sendMessage(REQUEST_MESSAGE);
	  	}
		}
	}

  
	private synchronized void sendMessage(byte[] message) {
		while (neighbor == null) {
			try {
				wait();
			}
			catch (InterruptedException ex) { }
		}
		sendPacket.setAddress(neighbor);
		// setData and setLength make the datagram exactly as long as the message, for example 1
		// byte for a request.
		sendPacket.setData(message);
		sendPacket.setLength(message.length);
		try {
			socket.send(sendPacket);
		}
		catch (IOException ex) {
			System.err.println("Exception in send: " + ex);
			System.exit(1);
		}
	}
		

  private static final byte[] REQUEST_MESSAGE = { REQUEST_CODE };
  
  private static final byte GRANT_CODE = 'G';
  private static final byte[] GRANT_MESSAGE = { GRANT_CODE };
  
  private static final byte TRANSFER_CODE = 'T';
  // Transfer message is TRANSFER_CODE followed by bytes representing an IP address
   
  private static final int CHOPSTICK_REQUEST_TIMEOUT = 1000; // milliseconds
  
}
