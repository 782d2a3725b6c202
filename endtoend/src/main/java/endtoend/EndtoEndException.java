package endtoend;

/* Thrown when a key's bytes are shorter than the layout that loadKey reads */
public class EndtoEndException extends Exception {
  public EndtoEndException () {
    super ();
  }
}
