/*
 * Runs the exporter command-line entry point with different argument sets and checks that each run
 * ends in System.exit with status 1. Before each test, the current security manager is saved and
 * replaced by one whose exit check throws ExitException carrying the requested status. That turns
 * process termination into an exception the test can catch. After each test, the saved manager is
 * restored. Two tests also redirect System.out into a byte buffer to inspect the printed help
 * text, and they restore the real stream in a finally block.
 */
package io.confluent.schema.exporter.client;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.security.Permission;

import org.junit.After;
import org.junit.Assert;
import org.junit.Before;
import org.junit.Test;

public class ExporterCommandTest {
  private SecurityManager originalSecurityManager;

  /**
   * It extends SecurityException, the unchecked type that security checks throw, so it propagates
   * out of System.exit and main without being declared anywhere.
   */
  private static class ExitException extends SecurityException {
    public final int status;

    public ExitException(int status) {
      // For status 1 the message reads "System.exit(1)", which makes an unexpected escape readable
      // in a test failure.
      super("System.exit(" + status + ")");
      this.status = status;
    }
  }

  // A security manager that throws ExitException when System.exit is called.
  private static class NoExitSecurityManager extends SecurityManager {

    private final SecurityManager originalSecurityManager;

    public NoExitSecurityManager(SecurityManager original) {
      this.originalSecurityManager = original;
    }

    /**
     * Both checkPermission overloads permit everything, so with this manager installed, only exit
     * is intercepted. Other operations, such as restoring the previous manager in tearDown, are
     * not blocked.
     */
    @Override
    public void checkPermission(Permission perm) {
      // Allow all permissions.
    }

    @Override
    public void checkPermission(Permission perm, Object context) {
      // Allow all permissions.
    }

    @Override
    public void checkExit(int status) {
      // The runtime consults checkExit before halting, so throwing here cancels the exit and
      // carries the requested status back to the test's catch block.
      throw new ExitException(status);
    }
  }

  @Before
  public void setUp() {
    // This may be null when no manager was installed; restoring null in tearDown then simply
    // removes the interceptor.
    originalSecurityManager = System.getSecurityManager();
    System.setSecurityManager(new NoExitSecurityManager(originalSecurityManager));
  }

  @After
  public void tearDown() {
    // JUnit runs this after every test, including failed ones, so the interception never outlives
    // a test.
    System.setSecurityManager(originalSecurityManager);
  }

  @Test
  public void testHelpOptionExitsWithStatus1() {
    // Even with a valid URL present, --help is expected to end the run with status 1 rather than
    // 0.
    String[] args = {"--help", "--schema.registry.url", "http://localhost:8081"};
    try {
      ExporterCommand.main(args);
      // This is reached only if main returns normally. Assert.fail throws AssertionError, which
      // the ExitException catch below does not swallow.
      Assert.fail("Expected System.exit exception");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testNoArgsExitsWithStatus1() {
    String[] args = {};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testMutuallyExclusiveBasicAndBearerAuth() {
    // Both basic and bearer credential sources are supplied together, and the command is expected
    // to refuse the combination.
    String[] args = {
        "--create", "--name", "testExporter", "--config-file", "dummy.properties",
        "--schema.registry.url", "http://localhost:8081",
        "--basic.auth.credentials.source", "URL",
        "--bearer.auth.credentials.source", "URL",
        "--basic.auth.user.info", "user:pass", "--bearer.auth.token", "token"
    };
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception due to mutually exclusive auth options");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testMultipleActionsExitsWithStatus1() {
    String[] args = {"--list", "--create", "--schema.registry.url", "http://localhost:8081",
        "--name", "exporter", "--config-file", "dummy.properties"};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception due to multiple actions");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testGetClusterLinkConfigWithAnotherActionExitsWithStatus1() {
    String[] args = {"--get-cluster-link-config", "--list",
        "--name", "exporter", "--schema.registry.url", "http://localhost:8081"};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception due to multiple actions");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testHelpOptionPrintsClusterLinkConfigAction() {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream originalOut = System.out;
    // Anything main prints while this stream is installed lands in baos; the finally block puts
    // the real stream back even if an assertion fails.
    System.setOut(new PrintStream(baos));

    String[] args = {"--help", "--schema.registry.url", "http://localhost:8081"};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit to exit with status 1");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
      // The help text is printed before exit is attempted, so the buffer already holds it when the
      // exception arrives.
      String output = baos.toString();
      Assert.assertTrue("Help output should mention get-cluster-link-config",
          output.contains("get-cluster-link-config"));
    } finally {
      System.setOut(originalOut);
    }
  }

  @Test
  public void testCreateCommandWithNonCustomContextThrowsException() {
    String[] args = {
        "--create",
        "--name", "exporter",
        "--config-file", "dummy.properties",
        "--schema.registry.url", "http://localhost:8081",
        "--context-name", "nonCustomContext"
    };
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception due to invalid use of context-name");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testUpdateCommandMissingUpdateOptions() {
    // When executing --update without any update options, an exception is expected.
    String[] args = {"--update", "--name", "exporter", "--schema.registry.url",
    "http://localhost:8081"};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit exception due to missing update options");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
    }
  }

  @Test
  public void testHelpOptionPrintsHelpWithExit() {
    // This test verifies that using --help prints the help text and exits with status 1.
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintStream originalOut = System.out;
    System.setOut(new PrintStream(baos));

    String[] args = {"--help", "--schema.registry.url", "http://localhost:8081"};
    try {
      ExporterCommand.main(args);
      Assert.fail("Expected System.exit to exit with status 1");
    } catch (ExitException e) {
      Assert.assertEquals(1, e.status);
      String output = baos.toString();
      // Verify that the help output contains expected options and action descriptions.
      Assert.assertTrue("Help output should contain schema.registry.url",
          output.contains("schema.registry.url"));
      // Either action description satisfies the check, so this passes if only one of the two is
      // printed.
      Assert.assertTrue("Help output should mention available actions",
          output.contains("List all schema exporters") || output.contains("Create new schema exporter"));
    } finally {
      System.setOut(originalOut);
    }
  }
}
