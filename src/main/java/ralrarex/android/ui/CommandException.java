package ralrarex.android.ui;

/**
 * Thrown to abandon the rest of a frame; the main loop goes on with the next one.
 */
public class CommandException extends RuntimeException {
}
