/*
 * Hands out the stream that each queued push writes, then closes.
 */
import java.io.IOException;
import java.io.OutputStream;

public interface IDestination {
  OutputStream getOutputStream() throws IOException;
}
