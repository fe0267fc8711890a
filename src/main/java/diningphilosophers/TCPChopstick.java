package diningphilosophers;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Observable;

/**
 * Simulates a Chopstick using TCP.  Each chopstick listens for connections
 * on a TCP port and keeps a single TCP connection to the neighbor it shares
 * the chopstick with.  Request, grant and transfer messages are exchanged
 * over that connection.
 */
public class TCPChopstick extends Observable implements Chopstick {
	
	private boolean isLeft;
	private int listenForConnectionPort;
	private int initiateConnectionPort;
	private Socket neighborSocket;
	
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
	 * Create a new TCPChopstick.  
	 * @param philosopher The Philosopher to which this Chopstick belongs.
	 * @param theLeftChopstick Whether this is the left chopstick of the 
	 * philosopher.
	 * @param neighbor The initial neighbor who has ownership of this chopstick.
	 * @throws IOException If TCP ports cannot be created.
	 */
  public TCPChopstick(Philosopher philosopher,boolean theLeftChopstick,
		  InetAddress neighbor) throws IOException {
		isLeft = theLeftChopstick;
		// A loopback neighbor means both philosophers run on one host, so the second one listens
		// on its own ports. The first drops the neighbor and waits for the second to connect to
		// it; its initiate port, the second's listen port, is used only by a transfer.
		if (neighbor != null && neighbor.isLoopbackAddress()) {
			if (philosopher instanceof Philosopher.SecondPhilosopher) {
				listenForConnectionPort = theLeftChopstick ? 
						LEFT_SECOND_PHILOSOPHER_LISTEN_PORT :
						RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT;
				initiateConnectionPort = theLeftChopstick ?
						RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT :
						LEFT_FIRST_PHILOSOPHER_LISTEN_PORT;
			}
			else {
				listenForConnectionPort = theLeftChopstick ? 
						LEFT_FIRST_PHILOSOPHER_LISTEN_PORT :
						RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT;
				initiateConnectionPort = theLeftChopstick ?
						RIGHT_SECOND_PHILOSOPHER_LISTEN_PORT :
						LEFT_SECOND_PHILOSOPHER_LISTEN_PORT;
				neighbor = null;
			}
		}
		else {
			listenForConnectionPort = theLeftChopstick ? 
					LEFT_FIRST_PHILOSOPHER_LISTEN_PORT :
					RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT;
			// One philosopher's left chopstick is the other's right, so the left side connects to
			// the neighbor's right listen port.
			initiateConnectionPort = theLeftChopstick ?
					RIGHT_FIRST_PHILOSOPHER_LISTEN_PORT :
					LEFT_FIRST_PHILOSOPHER_LISTEN_PORT;
		}
		
		// The listener starts before the outgoing connection, so a neighbor that connects first is
		// still accepted.
		new Thread() { public void run() { listenForConnections(); }}.start();
		if (neighbor != null) {
		  neighborSocket = new Socket(neighbor,initiateConnectionPort);
		}
		requestState = THIS_PHILOSOPHER_IS_NOT_REQUESTING;
		new Thread() { public void run() { listenForMessages(); }}.start();
	}

  
  /**
   * Return the address of the neighbor on the other end of the TCP connection.
   */
  public InetAddress getNeighbor() {
  	return neighborSocket.getInetAddress();
  }
  
  
	/**
	 * Obtain the Chopstick.  The thread will block until the Chopstick is
	 * obtained.
	 */
  public synchronized void pickup() {
  	// Each wake-up resends the request, also after a new connection has been accepted. The wait
  	// releases the monitor so the message thread can set USING.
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
    // No message is sent here. The neighbor gets the chopstick when its next repeated request is
    // granted.
    requestState = THIS_PHILOSOPHER_IS_NOT_REQUESTING; 
    setChanged();
    notifyObservers(Chopstick.Change.PUT_DOWN);
  }

  
  /**
   * Tell the neighbor to transfer ownership of the Chopstick to transferTo.
   */
  public void transferOwnership(InetAddress transferTo) {
  	// For an IPv4 target the message is 5 bytes: 'T' followed by 4 address bytes. For IPv6 it is
  	// 17 bytes.
  	byte[] transferToIP = transferTo.getAddress();
  	byte[] message = new byte[1+transferToIP.length];
  	message[0] = TRANSFER_CODE;
  	for (int i=0; i<transferToIP.length; i++) {
  		message[i+1] = transferToIP[i];
  	}
   	sendMessage(message);
  }
  
  
	private void listenForConnections() {
		try {
			ServerSocket serverSocket = new ServerSocket(listenForConnectionPort);
			while (true) {
				// Every accepted connection becomes the neighbor. notifyAll wakes both the message
				// loop and any sender waiting on a null socket.
				Socket connectionSocket = serverSocket.accept();
				synchronized (this) {
					neighborSocket = connectionSocket;
					setChanged();
					notifyObservers(Chopstick.Change.NEIGHBOR_CHANGED);
					notifyAll();
				}
			}
		}
		catch (IOException ex) {
			System.err.println("Exception on server listen: " + ex);
			System.exit(1);
		}
	}

	
	/**
	 * Run a loop receiving messages.  
	 * If a REQUEST_CODE message is received, send the grant message when this
	 * node is not requesting the chopstick, or when it is requesting it and
	 * this is the left chopstick.
	 * If a GRANT_CODE message is received, and requestState is
	 * THIS_PHILOSOPHER_IS_REQUESTING, set requestState to THIS_PHILOSOPHER_IS_USING.
	 * If a TRANSFER_CODE message is received, connect to the address given in
	 * the message.
	 * Receiving uses a timeout; after each message or timeout, if this node is
	 * REQUESTING, send another REQUEST_CODE.
	 */
	public void listenForMessages() {
		byte[] messageBuffer = new byte[MAX_MESSAGE_SIZE];
		while (true) {
			int bytesRead = 0;
			Socket socket = null;
			try {
				synchronized (this) {
					while (neighborSocket == null) {
						try {
							wait();
						}
						catch (InterruptedException ex) { }
					}
					socket = neighborSocket;
				}
				// The 1000 ms timeout makes the loop run at least once a second, so a pending
				// request is resent even when no message arrives.
				socket.setSoTimeout(CHOPSTICK_REQUEST_TIMEOUT);
				bytesRead = socket.getInputStream().read(messageBuffer);
			}
			catch (SocketTimeoutException ex) { }
			catch (IOException ex) {
				System.err.println("Exception in receive: " + ex);
				System.exit(1);
			}
			// A timeout leaves bytesRead at 0, and nothing is dispatched. End of stream returns -1:
			// the neighbor closed the connection, so unless another one has been accepted since,
			// the loop and sendMessage wait for the next one.
			if (bytesRead < 0) {
				synchronized (this) {
					if (neighborSocket == socket) {
						neighborSocket = null;
					}
				}
			}
			// TCP keeps no message boundaries, so one read may hold several messages; each code
			// starts the next message.
			for (int start = 0; start < bytesRead; start++) {
				byte code = messageBuffer[start];
				switch (code) {
					// Both sides may request at once. The side holding it as its right chopstick
					// keeps waiting while the left side grants, so exactly one of them gets it.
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
					case GRANT_CODE :
						synchronized (this) {
	  					// A grant that arrives when this node is not requesting is ignored.
	  					if (requestState == THIS_PHILOSOPHER_IS_REQUESTING) {  
	   	    			requestState = THIS_PHILOSOPHER_IS_USING;
		  	   			notify();
		  	   		}
						}
						break;
					case TRANSFER_CODE :
						// The code must be followed by an IPv4 or IPv6 address. A transfer ends the
						// read: what follows came from the neighbor that leaves, on the connection
						// closed here, and the bytes of a short address are not codes.
						int addressLength = bytesRead-start-1 >= 16 ? 16 : 4;
						if (bytesRead-start-1 < addressLength) {
							start = bytesRead;
							break;
						}
						try {
							byte[] transferToAddress = new byte[addressLength];
							for (int i=0; i<transferToAddress.length; i++) {
								transferToAddress[i] = messageBuffer[start+i+1];
							}
							InetAddress transferTo = 
								InetAddress.getByAddress(transferToAddress);
							synchronized (this) {
								if (neighborSocket != null) {
									neighborSocket.close();
								}
								// The new neighbor is reached on the same initiate port used at
								// start-up.
								neighborSocket = new Socket(transferTo,initiateConnectionPort); 
								setChanged();
								notifyObservers(Chopstick.Change.NEIGHBOR_CHANGED);
							}
						}
						catch (IOException ex) {
							System.err.println("Exception in transfer: " + ex);
							System.exit(1);
						}
						start = bytesRead;
						break;
				}
			}
			if (requestState == THIS_PHILOSOPHER_IS_REQUESTING) {
  			sendMessage(REQUEST_MESSAGE);
  		}
		}
	}

	
	/**
	 * This waits until a connection exists. The wait releases the monitor so listenForConnections
	 * can set the socket.
	 */
	private synchronized void sendMessage(byte[] message) {
		while (neighborSocket == null) {
			try {
				wait();
			}
			catch (InterruptedException ex) { }
		}
		try {
			neighborSocket.getOutputStream().write(message);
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
