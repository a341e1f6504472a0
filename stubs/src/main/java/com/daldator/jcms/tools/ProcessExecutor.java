// Stand-in for the host's ProcessExecutor (not in the repo): runs an outside command and waits for it.
package com.daldator.jcms.tools;

import java.io.IOException;

public class ProcessExecutor {

  private final String[] cmd;
  private String name;
  private int exitValue = -1;

  public ProcessExecutor(String[] cmd) {
    this.cmd = cmd;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /** Runs the command to its end (its output is dropped); a command that cannot start exits with -1. */
  public ProcessExecutor execute() {
    try {
      Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
      exitValue = p.waitFor();
    } catch (IOException ex) {
      exitValue = -1;
    } catch (InterruptedException ex) {
      Thread.currentThread().interrupt();
      exitValue = -1;
    }
    return this;
  }

  public int getExitValue() {
    return exitValue;
  }
}
