import de.dlr.java.blub.client.model.exceptions.InvalidResourceException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Checks whether the provided resource is a valid URL or File, 
 * or host:port combination and returns an {@link IDestination}.
 */
public class DestinationFactory {
  private static final Pattern URL_PATTERN  = Pattern.compile("^[a-z]{2,}:\\/\\/.*", Pattern.CASE_INSENSITIVE );
  /**
   * Absolute Windows drive paths like C:\ and absolute or ./ or ../ relative paths count as files.
   */
  private static final Pattern FILE_PATTERN = Pattern.compile("^(([a-z]:\\\\|/)|\\/|\\.\\/|\\.\\.\\/|\\/).*", Pattern.CASE_INSENSITIVE );
  /**
   * host:port where the host is a dotted IPv4 address or a name of letters, digits, dots and
   * dashes.
   */
  private static final Pattern HOST_PATTERN = Pattern.compile("(((\\d{1,3}\\.){3}\\d{1,3})|([a-z0-9.-]+)):\\d{1,5}", Pattern.CASE_INSENSITIVE);

  /**
   * Checks whether $res is a valid URL or File, though in the latter case it is
   * assumed that it is a local resource. Returns a proxy object which allows to
   * get the {@link OutputStream} belonging to those resources. 
   * If the resource was not valid, a {@link InvalidResourceException} is thrown.
   * 
   * @param  res The resource address (can be of type: 'URL', 'localhost:port', or 'path to a file')
   * @return {@link IDestination} proxy object
   * @throws IOException
   */
  public static IDestination getInstance(String res) throws IOException {
		// "-" selects standard output, which is also the default destination.
		if ("-".equals(res)) {
			return new IDestination() {
				@Override
				public OutputStream getOutputStream() {
					// BinaryQueue closes the stream after each push; closing only flushes, System.out stays open.
					return new PrintStream(System.out) {
						@Override
						public void close() {
							flush();
						}
					};
				}
				
				@Override
				public String toString() {
					return "STDOUT";
				}
			};
		}

		Matcher urlMatcher = URL_PATTERN.matcher(res);
		if (urlMatcher.matches()) {
      try {
        final String resource = res;
        return new IDestination() {

          private final URL URL;

          {
            URL url = null;
            try {
              URI uri = new URI(resource);
              // Normalizing removes "." and ".." segments; on a syntax error the raw string is
              // handed to URL instead.
              url = uri.normalize().toURL();
            } catch (URISyntaxException e) {
              e.printStackTrace();
              url = new URL(resource);
            } finally {
              this.URL = url;
            }
          }

          @Override
          public OutputStream getOutputStream() throws IOException {
            // A new connection is opened on every call, so each tick makes its own request.
            URLConnection conn = URL.openConnection();
            conn.setDoOutput(true);
            OutputStream out = conn.getOutputStream();
            if (!(conn instanceof HttpURLConnection))
              return out;
            // The buffered request is sent only when its response is asked for; an error status
            // fails the push.
            return new FilterOutputStream(out) {
              @Override
              public void close() throws IOException {
                super.close();
                int code = ((HttpURLConnection) conn).getResponseCode();
                if (code >= 400)
                  throw new IOException(URL + " answered " + code);
              }
            };
          }
          
          @Override
          public String toString() {
            return URL.toExternalForm();
          }
        };
      } catch (MalformedURLException e) {
        throw e;
      }
    }
    Matcher fileMatcher = FILE_PATTERN.matcher(res);
    if (fileMatcher.matches()) {
      // Backslashes become slashes so a Windows path can be embedded in a file URL.
      res = res.replace('\\', '/');
      // A drive path is absolute; a leading slash makes it the path of a file URL.
      if (res.matches("[a-zA-Z]:/.*"))
        res = "/" + res;
      if (res.charAt(0) != '/') {
        // relative paths are resolved against the directory of the running jar
        String absJarPath = URLDecoder.decode(Main.class.getProtectionDomain().getCodeSource()
            .getLocation().getPath(), "UTF-8");
        // Keeps the directory of the code source up to and including its last slash.
        absJarPath = absJarPath.substring(0, absJarPath.lastIndexOf('/') + 1);
        res = absJarPath+res;
      }
      res = "file://" + res;
      try {
        final String resource = res;
        return new IDestination() {
          private final File FILE;
          
          {
            URL url = null;
            try {
              URI uri = new URI(resource);
              url = uri.normalize().toURL();
            } catch (URISyntaxException e) {
              e.printStackTrace();
              url = new URL(resource);
            }

            FILE = new File(url.getPath());
            // The file is created at construction so an unwritable target fails at argument
            // parsing, not at the first push.
            FILE.createNewFile();
            if (!FILE.canWrite())
              throw new IOException(FILE + " is not writable");
          }
          
          @Override
          public OutputStream getOutputStream() throws FileNotFoundException {
            // A new FileOutputStream truncates the file, so each tick overwrites what the previous
            // one wrote.
            return new FileOutputStream(FILE);
          }
          
          @Override
          public String toString() {
            return FILE.toString();
          }
        };
      } catch (IOException e) {
        throw e;
      }
    }
    Matcher hostMatcher = HOST_PATTERN.matcher(res);
    if (hostMatcher.matches()) {
      // The pattern allows exactly one colon, so index 0 is the host and index 1 the port.
      final String[] netAddr = res.split(":");
      return new IDestination() {
        private final InetSocketAddress ADDR;
        private Socket                  sock = new Socket();
        private final int               TIMEOUT_MS = 3000;

        {
          this.ADDR = new InetSocketAddress(netAddr[0], Integer.parseInt(netAddr[1]));
          
          InetAddress inetAddress = this.ADDR.getAddress();
          // A null address means the host name could not be resolved.
          if (inetAddress == null) {
            throw new IOException("cannot resolve host");
          }        
          // Probes with a throwaway connection so an unreachable host is reported at startup.
          if (!isReachable(this.ADDR)) {
            throw new IOException("host is not reachable");
          }
        }

        @Override
        public OutputStream getOutputStream() throws IOException {
          // BinaryQueue closes the stream after each tick, which closes the socket, so a new
          // socket is connected here.
          if (sock == null || sock.isClosed() || !sock.isConnected()) {
            sock = new Socket();
            sock.connect(ADDR, TIMEOUT_MS);
          }
          return sock.getOutputStream();
        }
        
        @Override
        public String toString() {
          return ADDR.toString();
        }
      };
    }
    throw new InvalidResourceException("Resource is wheter a network or local address, neither a valid URL");
  }
  
  /**
   * True only if a plain TCP connection could be opened; the probe socket is always closed
   * afterwards.
   */
  protected static boolean isReachable(InetSocketAddress add) {
    Socket socket = null;
    boolean reachable = false;

    try {
      socket = new Socket(add.getAddress(), add.getPort());
      reachable = true;
    } catch (IOException e) {
      // not reachable
    } finally {
      if (socket != null)
        try {
          socket.close();
        } catch (IOException e) {
        }
    }

    return reachable;
  }
}
