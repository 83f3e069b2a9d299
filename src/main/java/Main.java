/*
 * Parses the command line, sets up a console logger, then builds a BinaryQueue that moves standard
 * input to the chosen destination and starts it. Options are read left to right, so a later option
 * overrides an earlier one. An option given last with no value is ignored. A destination that
 * fails to open exits with code 3, and a malformed threshold or interval exits with code 4.
 */
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Main {
  static final String USAGE     = Messages.getString("USAGE.0"); //$NON-NLS-1$
  /**
   * Lower-cased once here, so isWindows and isUnix can match plain lower-case substrings.
   */
  static final String OS        = System.getProperty("os.name").toLowerCase();
  protected static final Logger LOG = Logger.getAnonymousLogger();
  
  public static void main(String[] args) throws IOException {
    Handler consoleHandler = new ConsoleHandler();  
    consoleHandler.setFormatter(new Formatter() {

      @Override
      public String format(LogRecord r) {
        // Each record becomes "LEVEL: message" plus the line separator, followed by the stack
        // trace when a throwable is attached.
        StringBuilder sb = new StringBuilder();
        
        sb.append(r.getLevel());
        sb.append(": ");
        sb.append(this.formatMessage(r)).append(System.getProperty("line.separator"));
        if (r.getThrown() != null) {
          sb.append("Throwable occurred: ");
          Throwable t = r.getThrown();
          PrintWriter pw = null;
          try {
             StringWriter sw = new StringWriter();
             pw = new PrintWriter(sw);
             t.printStackTrace(pw);
             sb.append(sw.toString());
          } finally {
             if(pw != null){
                try {
                   pw.close();
                } catch (Exception e) {
                }
             }
          }
       }
        
        return sb.toString();
      }
      
    });
    
    // Without this, the root logger's own console handler would print every record a second time.
    LOG.setUseParentHandlers(false);
    LOG.addHandler(consoleHandler);
    // Logging stays silent unless --debug appears among the arguments.
    LOG.setLevel(Level.OFF);
    int          threshold = 1024;
    long         interval  = 10000; // default to 10s
    // Standard output is the default; a later -o or --out replaces it.
    IDestination out       = DestinationFactory.getInstance("-"); // stdout
    String[]     execOnTimeout = null;
    // An iterator lets an option consume its value with next() in the same pass.
    Iterator<String> it = Arrays.asList(args).iterator();
    
    while (it.hasNext()) {
      // Only DestinationFactory throws IOException here, so this catches a failed -o; the severe
      // message shows only if --debug came earlier.
      try {
        String arg = it.next();
        if ("-h".equals(arg) || "--help".equals(arg)) {
          System.err.println(USAGE);
          return;
        } else if ("--debug".equals(arg)) {
          LOG.setLevel(Level.ALL);
        } else if ("--exec-on-timeout".equals(arg)) {
          if (it.hasNext()) {
            String cmd = it.next();
            // On Windows the command runs through cmd /c; other systems run it through /bin/sh -c.
            if (isWindows())
              execOnTimeout = new String[] { "cmd", "/c", cmd };
            else
              execOnTimeout = new String[] { "/bin/sh", "-c", cmd };
          }
        } else if ("-c".equals(arg) || "--threshold".equals(arg)) {
          if (it.hasNext()) {
            @SuppressWarnings("serial")
            Map<String, Integer> suffix = new HashMap<String, Integer>() {{
              // The null key covers a missing suffix, because group(3) is null when no suffix
              // matched.
              this.put(null,   1);
              this.put("c",    1);
              this.put("K",    1024);
              this.put("M",    1024 * 1024);
              this.put("kB",   1000);
              this.put("MB",   1000 * 1000);
            }};
            String value = it.next();
            Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)(c|K|M|kB|MB)?");
            Matcher m       = pattern.matcher(value);

            if (!m.matches()) {
              System.err.println(USAGE);
              System.exit(4);
            }
            // For example, "1.5K" gives 1.5 * 1024 = 1536; the cast truncates, so "0.5c" gives 0.
            threshold = (int)(Float.parseFloat(m.group(1)) * suffix.get(m.group(3)));
          }
        } else if ("-t".equals(arg) || "--interval".equals(arg)) {
          if (it.hasNext()) {
            String value = it.next();
            // A bare number is taken as milliseconds; "2.5m" becomes 2.5 * 60000 = 150000 ms.
            Pattern pattern = Pattern.compile("(\\d+(\\.\\d+)?)([smh])?");
            Matcher m       = pattern.matcher(value);
            
            if (m.matches()) {
              float time = Float.parseFloat(m.group(1));
              if (m.group(3) != null) {
                switch (m.group(3).charAt(0)) {
                case 's':
                  time = time * 1000.0f;
                  break;
                case 'm':
                  time = time * 60000.0f;
                  break;
                case 'h':
                  time = time * 3600000.0f;
                  break;
                default:
                  System.err.println(USAGE);
                  System.exit(4);
                }
              }
              // The cast drops any fraction of a millisecond, so "0.5" gives 0.
              interval = (long)time;
            } else {
              System.err.println(USAGE);
              System.exit(4);
            }
          }
        } else if ("-o".equals(arg) || "--out".equals(arg)) {
          if (it.hasNext()) {
            out = DestinationFactory.getInstance(it.next());
          }
        }
      } catch (IOException e) {
        LOG.severe(e.getMessage());
        System.exit(3);
      }
    }
    LOG.log(Level.INFO, "threshold at " + threshold + " Bytes");
    LOG.log(Level.INFO, "writing to " + out);
    LOG.log(Level.INFO, "interval set to " + interval + " ms");
    LOG.log(Level.INFO, "will execute: " + Arrays.toString(execOnTimeout));
    // run() only schedules the timer and returns; the Timer's non-daemon thread keeps the process
    // alive after main ends.
    new BinaryQueue(System.in, out, execOnTimeout, interval).run();
  }

  public static boolean isUnix() {
    // Plain substring tests on os.name, so Linux and AIX count as Unix.
    return (OS.indexOf("nix") >= 0 || OS.indexOf("nux") >= 0 || OS.indexOf("aix") >= 0);
  }
 
  /**
   * The match is on the lower-cased name, so "Windows 10" matches through "win".
   */
  public static boolean isWindows() {
    return (OS.indexOf("win") >= 0);
  }
}
