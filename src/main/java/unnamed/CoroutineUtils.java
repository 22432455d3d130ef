/*
 * Any exception thrown by the action reaches the caller unchanged.
 */
package unnamed;

public final class CoroutineUtils {
  // Runs the action to its end on the calling thread.
  public static void runBlocking(Runnable action) {
    action.run();
  }
}
