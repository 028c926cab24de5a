package ralneto.support;

/**
 * A exception condition that the program has fallen into.
 * The message of a causing Error or Exception can be wrapped.
 */
public final class ProgramException extends RuntimeException {

  /** Simple exception construction.
   * Format a single message, no causing exception.
   */
  public ProgramException (String message) {
    super (message);
  }

  /** Exception construction with the text of an underlying cause. */
  public ProgramException (Throwable cause) {
    // Only the text of the cause is kept, not the cause itself.
    this (cause.toString ());
  }

  /** Return a composed message string for this exception.
   *
   * @return The message for this exception.
   */
  public final String toString () {
    StringBuffer message = new StringBuffer ();
    // A fixed Czech prefix comes first. The message is left out when null.
    message.append ("Chyba při běhu programu:\n");
    if (getMessage () != null) message.append (getMessage ());
    return message.toString ();
  }
}
