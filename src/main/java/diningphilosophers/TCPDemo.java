/*
 * Starts the program in TCP mode by calling Main.main with the single argument "TCP".
 */
package diningphilosophers;

public class TCPDemo {

  public static void main(String[] args) {
	  String[] argsToUse = new String[] { "TCP" };
	  Main.main(argsToUse);
  }

}
