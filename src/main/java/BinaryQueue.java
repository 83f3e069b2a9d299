import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;

/**
 * A very basic queue which allows to push binary data over a network outlet.
 * It only allows to configure a time trigger, which allows to periodically
 * pull data from the input stream and transfer it to the output stream until
 * it has been closed.
 */
public class BinaryQueue implements Runnable {
  /**
   * Wrapped in a PushbackInputStream so bytes read but not written after an interrupted write can
   * be put back for the next tick.
   */
  private final PushbackInputStream IN;
  private final IDestination DEST;
  private final String[] CMD;
  private final long INTERVAL;

  private static final int BUF_SIZE = 4096;
  private static final int MAX_TRYS = 3;

  /**
   * Creates a new {@link BinaryQueue}. The queue will periodically read from the
   * provided stream and push the data to the destination.
   *
   * @param in         Input stream containing binary data, which is supposed to be pulled.
   * @param dest       Any arbitrary {@link IDestination} implementation
   * @param cmd        Command to execute after $MAX_TRYS failed attempts to deliver data to $dest
   * @param interval   Interval in ms in which data is read from $in and sent to $dest
   */
  public BinaryQueue(InputStream in, IDestination dest, String[] cmd, long interval) {
    // The pushback buffer equals BUF_SIZE, the most one read can take, so unreading the unsent
    // tail of a chunk always fits.
    this.IN  = new PushbackInputStream(new BufferedInputStream(in, BUF_SIZE), BUF_SIZE);
    this.DEST     = dest;
    this.CMD      = cmd;
    this.INTERVAL = interval;
  }

  @Override
  public void run() {
    TimerTask tt = new TimerTask() {
      // Counts consecutive failed ticks; a full successful transfer resets it to zero.
      int ntry = 0;

      @Override
      public void run() {
        try {
          // Nothing buffered means nothing to send, and an empty tick does not count as a failed
          // try.
          if (IN.available() == 0)
            return;
        } catch (IOException e2) {
          e2.printStackTrace();
        }
        
        byte[]       tmp = new byte[BUF_SIZE];
        int          read = -1;
        OutputStream out  = null;
        try {
          // Only the bytes available at the start of the tick are sent; later arrivals wait for
          // the next tick.
          int remaining = IN.available();
          Main.LOG.log(Level.INFO, "[" + (ntry+1) + "/" + MAX_TRYS + "] write " + remaining + " Bytes");
          out = DEST.getOutputStream();
          while (remaining != 0) {
            // Reads at most BUF_SIZE per pass; with 10000 bytes available this is 4096, 4096, then
            // 1808.
            read = IN.read(tmp, 0, remaining > BUF_SIZE ? BUF_SIZE : remaining);
            out.write(tmp, 0, read);
            remaining -= read;
          }
          // Closed here as well, so a push that fails on close counts as a failed tick.
          out.close();
          ntry = 0;
          return;
        } catch(IOException e) {
          // read stays -1 when getting the stream failed: nothing of this tick was read. Other
          // errors do not tell how much was written, so the whole chunk is retried.
          if (read != -1) {
            int bytesTransferred = e instanceof InterruptedIOException ? ((InterruptedIOException)e).bytesTransferred : 0;
            try {
              // Pushes back the bytes of this chunk that were not written, from offset
              // bytesTransferred, so they are retried first.
              IN.unread(tmp, bytesTransferred, read - bytesTransferred);
            } catch (IOException e1) {
              e1.printStackTrace();
            }
          }
          e.printStackTrace();
        } finally {
          try {
            Main.LOG.log(Level.INFO, "Closing socket");
            // Runs for success and failure alike; if getOutputStream threw, out is null and the
            // catch below absorbs the exception.
            out.close();
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
        ntry++;
        // After MAX_TRYS consecutive failed ticks the timer stops and the process exits with -1,
        // running CMD first if given.
        if (ntry == MAX_TRYS) {
          this.cancel();
          ntry = 0;
          Main.LOG.log(Level.SEVERE, "Failed to push the data to " + DEST);
          if (CMD != null) {
            Main.LOG.log(Level.INFO, "Executing " + Arrays.toString(CMD));
            try {
              Process p = Runtime.getRuntime().exec(CMD);
              // The child's output is drained on daemon threads so waitFor cannot block on a full
              // pipe.
              inputStreamToOutputStream(p.getInputStream(), System.out);
              inputStreamToOutputStream(p.getErrorStream(), System.err);
              p.waitFor();
            } catch (Exception e) {
              e.printStackTrace();
            }
          }
          System.exit(-1);
        }
      }
    };
    Timer t = new Timer();
    // The first push happens one INTERVAL after start, then every INTERVAL ms.
    t.scheduleAtFixedRate(tt, INTERVAL, INTERVAL);
    Main.LOG.log(Level.INFO, "starting timer");
  }
  
  /**
   * Copies byte by byte on a daemon thread, so it never keeps the JVM alive and ends quietly when
   * the stream closes.
   */
  private static void inputStreamToOutputStream(final InputStream is, final OutputStream out) {
    final Runnable runnable = new Runnable() {
      @Override
      public void run() {
        int d;
        try {
          while ((d = is.read()) != -1)
            out.write(d);
        } catch (IOException e) {
          // stream closed, stop copying
        }
      }
    };
    Thread t = new Thread(runnable);
    t.setDaemon(true);
    t.start();
  }
}
