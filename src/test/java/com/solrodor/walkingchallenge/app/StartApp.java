/*
 * Command-line entry to the host launcher. Arguments, when given, are joined with spaces into
 * app.extras and replace any value already set. AppLauncher then runs through JUnitCore, each
 * failure's header, message and trace is printed to standard error, and the exit code is 0 on
 * success and 1 otherwise.
 */
package com.solrodor.walkingchallenge.app;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/**
 * The start command: runs AppLauncher (MainActivity under Robolectric) through JUnitCore. The extras are the args,
 * or the system property app.extras, as key=value pairs.
 */
public final class StartApp {
  public static void main(String[] args) {
    if (args.length > 0) System.setProperty("app.extras", String.join(" ", args));
    Result result = JUnitCore.runClasses(AppLauncher.class);
    for (Failure f : result.getFailures()) {
      System.err.println(f.getTestHeader() + ": " + f.getMessage());
      System.err.println(f.getTrace());
    }
    System.exit(result.wasSuccessful() ? 0 : 1);
  }
}
