/*
 * Black-box tests of Main: each test starts a separate JVM on the current class path, writes to
 * its standard input and checks its exit code, its captured output, a destination file, or what a
 * local socket or HTTP server receives. start records each child process so destroy can kill it
 * after the test, and it replaces the stdout and stderr files each time, so reads always refer to
 * the newest process. await, exitCode and the test servers share one deadline, so a hang becomes
 * an assertion failure instead of a stuck build.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs Main as the program runs, in a child JVM fed through its standard input.
 */
public class MainTest {
  /**
   * Upper bound for every wait here: polling, process exit, socket accepts and queue polls.
   */
  private static final int DEADLINE_MS = 20000;
  private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /**
   * Every child is kept here so that destroy can kill it even when an assertion fails before the
   * child exits.
   */
  private final List<Process> started = new ArrayList<>();
  /**
   * Placed before -cp, so a test must add options before calling start.
   */
  private final List<String> jvmOptions = new ArrayList<>();
  /**
   * Overwritten by each start, so in a test that starts two processes, read(stderr) sees only the
   * second one's output.
   */
  private File stdout;
  private File stderr;

  @After
  public void destroy() {
    for (Process p : started)
      p.destroyForcibly();
  }

  private Process start(String... args) throws IOException {
    List<String> cmd = new ArrayList<>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.addAll(jvmOptions);
    // Running Main on the test's own class path gives the child the same compiled classes as the
    // test.
    cmd.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), "Main"));
    cmd.addAll(Arrays.asList(args));
    stdout = tmp.newFile();
    stderr = tmp.newFile();
    // Redirecting to files rather than pipes means a chatty child never blocks on a full pipe, and
    // the output can be read at any time.
    Process p = new ProcessBuilder(cmd).redirectOutput(stdout).redirectError(stderr).start();
    started.add(p);
    return p;
  }

  /**
   * The flush pushes the bytes to the child now; standard input stays open, so the child keeps
   * running.
   */
  private static void send(Process p, String data) throws IOException {
    p.getOutputStream().write(data.getBytes());
    p.getOutputStream().flush();
  }

  private static String read(File f) throws IOException {
    return new String(Files.readAllBytes(f.toPath()));
  }

  /**
   * The condition is checked before any sleep, so one that already holds returns at once;
   * otherwise it is polled every 50 ms until the deadline.
   */
  private static void await(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + DEADLINE_MS;
    while (!condition.call()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      Thread.sleep(50);
    }
  }

  private static int exitCode(Process p) throws InterruptedException {
    assertTrue("still running", p.waitFor(DEADLINE_MS, TimeUnit.MILLISECONDS));
    return p.exitValue();
  }

  private static ServerSocket server(int backlog) throws IOException {
    // Port 0 lets the system pick a free port; the backlog caps how many unaccepted connections
    // can queue.
    ServerSocket server = new ServerSocket(0, backlog, LOOPBACK);
    // Makes accept throw after the deadline instead of blocking forever.
    server.setSoTimeout(DEADLINE_MS);
    return server;
  }

  private static String accept(ServerSocket server) throws IOException {
    try (Socket s = server.accept()) {
      // Reads until the client closes, so the result is one connection's whole payload, or "" when
      // nothing was sent.
      return new String(s.getInputStream().readAllBytes());
    }
  }

  @Test
  public void helpPrintsUsageAndExits0() throws Exception {
    assertEquals(0, exitCode(start("--help")));
    assertTrue(read(stderr).startsWith("Usage: "));
  }

  @Test
  public void malformedValuesPrintUsageAndExit4() throws Exception {
    assertEquals(4, exitCode(start("-t", "5x")));
    assertTrue(read(stderr).startsWith("Usage: "));
    assertEquals(4, exitCode(start("-c", "1.5Q")));
  }

  @Test
  public void debugLogsScaledThresholdAndInterval() throws Exception {
    start("--debug", "-c", "1.5K", "-t", "1.5m");
    // Worked numbers: 1.5K is 1.5 × 1024 = 1536 bytes, and 1.5m is 1.5 × 60 × 1000 = 90000 ms.
    await(() -> read(stderr).contains("threshold at 1536 Bytes")
        && read(stderr).contains("interval set to 90000 ms"));
  }

  @Test
  public void standardOutputGetsEveryPush() throws Exception {
    Process p = start("-t", "200");
    send(p, "one\n");
    await(() -> read(stdout).equals("one\n"));
    send(p, "two\n");
    // Standard output accumulates, so the second push is appended after the first.
    await(() -> read(stdout).equals("one\ntwo\n"));
  }

  @Test
  public void fileHoldsTheLastPush() throws Exception {
    File file = new File(tmp.getRoot(), "out.bin");
    Process p = start("-t", "200", "-o", file.getAbsolutePath());
    send(p, "one");
    await(() -> file.exists() && read(file).equals("one"));
    send(p, "two");
    // Unlike standard output, the file is replaced, so it reads "two" and not "onetwo".
    await(() -> read(file).equals("two"));
  }

  @Test
  public void unusableDestinationExits3() throws Exception {
    assertEquals(3, exitCode(start("-o", "out.bin")));
    int port;
    // Closing the socket frees the port, so nothing is listening on it when the child starts.
    try (ServerSocket closed = server(1)) {
      port = closed.getLocalPort();
    }
    assertEquals(3, exitCode(start("-o", "localhost:" + port)));
  }

  @Test
  public void hostGetsAConnectionPerPush() throws Exception {
    try (ServerSocket server = server(50)) {
      Process p = start("-t", "200", "-o", "localhost:" + server.getLocalPort());
      assertEquals("", accept(server)); // the start-up reachability probe
      send(p, "one");
      assertEquals("one", accept(server));
      send(p, "two");
      assertEquals("two", accept(server));
    }
  }

  @Test
  public void urlGetsAPostPerPushAndRetriesAnErrorStatus() throws Exception {
    BlockingQueue<String> requests = new LinkedBlockingQueue<>();
    AtomicInteger answered = new AtomicInteger();
    HttpServer server = HttpServer.create(new InetSocketAddress(LOOPBACK, 0), 0);
    server.createContext("/in", exchange -> {
      requests.add(exchange.getRequestMethod() + " " + new String(exchange.getRequestBody().readAllBytes()));
      // Only the first request gets 500 and every later one gets 200; -1 means the response has no
      // body.
      exchange.sendResponseHeaders(answered.getAndIncrement() == 0 ? 500 : 200, -1);
      exchange.close();
    });
    server.start();
    try {
      Process p = start("-t", "200", "-o", "http://127.0.0.1:" + server.getAddress().getPort() + "/in");
      send(p, "one");
      assertEquals("POST one", requests.poll(DEADLINE_MS, TimeUnit.MILLISECONDS));
      assertEquals("POST one", requests.poll(DEADLINE_MS, TimeUnit.MILLISECONDS)); // after the 500
      send(p, "two");
      assertEquals("POST two", requests.poll(DEADLINE_MS, TimeUnit.MILLISECONDS));
    } finally {
      server.stop(0);
    }
  }

  @Test
  public void execOnTimeoutRunsAfterThreeFailedPushes() throws Exception {
    File ran = new File(tmp.getRoot(), "ran");
    Process p;
    try (ServerSocket server = server(50)) {
      p = start("-t", "200", "-o", "localhost:" + server.getLocalPort(), "--exec-on-timeout", "touch '" + ran + "'");
      // The server closes after the probe is accepted, so every later connect to this port is
      // refused.
      accept(server);
    }
    send(p, "data");
    assertEquals(255, exitCode(p));
    assertTrue(ran.exists());
  }

  @Test
  public void execOnTimeoutRunsOnSystemsNotNamedUnixAfterFailedWrites() throws Exception {
    // Only the child JVM sees this os.name value.
    jvmOptions.add("-Dos.name=Mac OS X");
    File ran = new File(tmp.getRoot(), "ran");
    // Every write to /dev/full fails, so the unsent data is retried until the third failure.
    Process p = start("-t", "200", "-o", "/dev/full", "--exec-on-timeout", "touch '" + ran + "'");
    send(p, "data");
    assertEquals(255, exitCode(p));
    assertTrue(ran.exists());
  }

  @Test
  public void execOnTimeoutRunsWhenConnectsTimeOut() throws Exception {
    File ran = new File(tmp.getRoot(), "ran");
    try (ServerSocket server = server(1)) {
      // Never accepted: the probe and one more connection fill the accept queue, so later
      // connects time out.
      Process p = start("--debug", "-t", "200", "-o", "localhost:" + server.getLocalPort(),
          "--exec-on-timeout", "touch '" + ran + "'");
      // Waiting for this log line ensures the probe has already used the single backlog slot
      // before the filler connects.
      await(() -> read(stderr).contains("starting timer"));
      try (Socket filler = new Socket(LOOPBACK, server.getLocalPort())) {
        send(p, "data");
        assertEquals(255, exitCode(p));
      }
    }
    assertTrue(ran.exists());
  }
}
