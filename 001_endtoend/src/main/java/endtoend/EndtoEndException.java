package endtoend;

/* Thrown when a key's bytes do not hold the layout that it is read in */
public class EndtoEndException extends Exception {
  public EndtoEndException () {
    super ();
  }
}
