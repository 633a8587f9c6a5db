/*
 * Runs an external command as an installer product action, during install, replace or uninstall as
 * chosen by runtime and active. run resolves the configured strings, starts the process and three
 * helper threads: two copy stdout and stderr into buffers until a deadline, and one advances the
 * progress bar once a second and flags a timeout. After the process ends or is killed, run joins
 * the readers, scans their output against errorMappings, writes one log entry, then throws, shows
 * a popup or does nothing depending on ignoreErrors and doPopupErrorDialog. The threads share
 * state through public fields that run reads after waiting on them.
 */
package com.ibm.wsaa.install.pbeans;

import com.ibm.wsaa.util.StringUtils;
import com.installshield.product.ProductAction;
import com.installshield.product.ProductActionSupport;
import com.installshield.product.ProductBuilderSupport;
import com.installshield.product.ProductException;
import com.installshield.wizard.service.ServiceException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.StringTokenizer;
import java.util.concurrent.TimeUnit;

public class EnhancedExecAction extends ProductAction {
  //----------------------------------------------------------------------------
  public static final int INSTALL = 0;
  /**
   * Values for runtime: ALWAYS matches install, replace and uninstall, INSTALL_AND_REPLACE the
   * first two, and the getEstimatedTimeTo methods use the same sets.
   */
  public static final int UNINSTALL = 1;
  public static final int REPLACE = 2;
  public static final int INSTALL_AND_REPLACE = 3;
  public static final int ALWAYS = 4;
  public String command;
  /**
   * Passed after command as separate argv entries; run overwrites each entry with its resolved
   * form.
   */
  public String[] arguments = new String[0];
  public String location;
  /**
   * Child environment as NAME=value strings; run replaces an empty array with null so the child
   * inherits the installer's environment.
   */
  public String[] envVars = new String[0];
  public boolean logStdout;
  public boolean logStderr;
  public boolean displayStdout;
  public boolean displayStderr;
  public boolean waitForCompletion;
  public int runtime;
  /**
   * Seconds; sets the process wait, the progress thread's timeout and both readers' deadlines.
   */
  public int timeout;
  public String description;
  public String statusDetail;
  public boolean active;
  /**
   * Progress units, one consumed per second; estimates and progress totals use ten times this
   * value, and run sets it to 0 when it finishes.
   */
  public int estimatedTimeToRun;
  /**
   * Each entry has the form "text1,text2=message"; if any text appears in either output stream,
   * the message goes into the failure status.
   */
  public String[] errorMappings = new String[0];
  public boolean doPopupErrorDialog;
  public String popupErrorMessage;
  public boolean rebootOnExit;
  /**
   * Set by each run to whether the final status contains "EXEC FAILED".
   */
  public boolean errorOccurred = false;
  public boolean ignoreErrors;

  //----------------------------------------------------------------------------
  public void install(ProductActionSupport support) throws ProductException {
    if (active && (runtime == INSTALL || runtime == INSTALL_AND_REPLACE || runtime == ALWAYS))
      run(support);
  }

  //----------------------------------------------------------------------------
  public void replace(ProductAction theProductAction, ProductActionSupport support) throws ProductException {
    if (active && (runtime == REPLACE || runtime == INSTALL_AND_REPLACE || runtime == ALWAYS))
      run(support);
  }

  //----------------------------------------------------------------------------
  public void uninstall(ProductActionSupport support) throws ProductException {
    if (active && (runtime == UNINSTALL || runtime == ALWAYS))
      run(support);
  }

  //----------------------------------------------------------------------------
  public void run(ProductActionSupport support) throws ProductException {
    // Collects the whole log entry so it goes out in a single logEvent call at the end.
    StringBuffer logFile = new StringBuffer();
    // Any status containing "EXEC FAILED" is treated as a failure when run finishes.
    String status = "EXEC FINISHED";
    String stdoutContent = "";
    String stderrContent = "";

    // Resolved values are written back into the fields, so getters called after run return the
    // expanded text.
    support.getOperationState().setStatusDetail(resolveString(statusDetail));
    command = resolveString(command);
    location = resolveString(location);
    description = resolveString(description);
    for (int i=0; i<arguments.length; i++)
      arguments[i] = resolveString(arguments[i]);
    for (int i=0; i<envVars.length; i++)
      envVars[i] = resolveString(envVars[i]);
    // An empty location runs the command in the installer's current directory.
    if (StringUtils.isEmpty(location))
      location = ".";
    logFile.append("================================================================================\n");
    logFile.append("Execute:  "+description+"\n");
    logFile.append("Command = [" + command +
                    "], Location = [" + location +
                    "], Args = [" + StringUtils.join(arguments, ",") +
                    "]\n");
    logFile.append("Ignore errors = [" + ignoreErrors +
                    "], Error popup = [" + doPopupErrorDialog +
                    "]\n");
    // Example: command "setup.sh" with arguments ["-q","/opt"] gives ["setup.sh","-q","/opt"];
    // exec with an array passes each entry as-is, without splitting on spaces.
    String[] cmdArray = new String[arguments.length+1];
    cmdArray[0] = command;
    for (int i=1; i<cmdArray.length; i++)
      cmdArray[i] = arguments[i-1];

    // Runtime.exec treats a null environment as "inherit the current process environment".
    if (envVars.length == 0)
      envVars = null;

    try {
      logFile.append("cmdArray=[" + StringUtils.join(cmdArray, ",") +
                      "], envVars=[" + StringUtils.join(envVars, ",") +"]");
      // Throws IOException if the command cannot be started, which the IOException handler turns
      // into a failed status.
      Process process = Runtime.getRuntime().exec(cmdArray, envVars, new File(location));
      // Shared deadline for joining the reader threads, computed just after the process starts.
      long readersDeadline = System.currentTimeMillis() + (timeout*1000L);

      // Both streams are drained from the start so the child does not block writing to a full
      // pipe.
      StdoutWatcherThread outWatcher = new StdoutWatcherThread(process, timeout, displayStdout);
      StderrWatcherThread errWatcher = new StderrWatcherThread(process, timeout, displayStderr);
      ProgressBarThread pbt = new ProgressBarThread(support, estimatedTimeToRun, timeout);
      outWatcher.start();
      errWatcher.start();
      pbt.start();
      // A process still running when the progress thread flags the timeout is stopped.
      if (! process.waitFor(timeout+1, TimeUnit.SECONDS)) {
        // Waiting for the progress thread to end ensures timedOut is already true when the status
        // is checked; for timeout 5, waitFor gives up after 6 seconds and the thread flags the
        // timeout on its sixth tick.
        pbt.join();
        process.destroyForcibly();
      }
      // Stops the progress loop at its next check; on the normal path the thread is not joined.
      pbt.completed = true;
      // Adds the unused part of the estimate in one step; with an estimate of 10 and a process
      // that ends after 3 ticks, 7 units are added.
      if (pbt.timeRemaining > 0)
        support.getOperationState().updatePercentComplete(estimatedTimeToRun*10, pbt.timeRemaining, estimatedTimeToRun);
      if (pbt.timedOut)
        status = "EXEC FAILED - Timed out";
      // The watchers are waited for until they end or reach their deadline, after which they
      // capture nothing more, so trailing output reaches the buffers.
      outWatcher.join(Math.max(1, readersDeadline - System.currentTimeMillis()));
      // Math.max keeps the wait at least 1 ms, because join(0) would wait without limit.
      errWatcher.join(Math.max(1, readersDeadline - System.currentTimeMillis()));
      stdoutContent = outWatcher.buffer.toString();
      stderrContent = errWatcher.buffer.toString();
      // Mappings are checked in order and each match rewrites status, so the last matching mapping
      // supplies the message.
      for (int i=0; i<errorMappings.length; i++) {
        String line = resolveString(errorMappings[i]);
        // Splits at the first '=', so the message itself may contain '='.
        int j = line.indexOf('=');
        String matchStrings = line.substring(0, j);
        String msg = line.substring(j+1).trim();
        // Output that already contains "EXEC FAILED" counts as a match for every mapping.
        boolean matchFound = stdoutContent.indexOf("EXEC FAILED") != -1 || stderrContent.indexOf("EXEC FAILED") != -1;
        // Example: "FATAL,denied=Setup failed" matches if either "FATAL" or "denied" appears in
        // stdout or stderr.
        StringTokenizer st = new StringTokenizer(matchStrings, ",");
        while (st.hasMoreTokens()) {
          String matchString = st.nextToken();
          if (stdoutContent.indexOf(matchString) != -1 || stderrContent.indexOf(matchString) != -1)
            matchFound = true;
        }
        if (matchFound)
          status = "EXEC FAILED - Error detected in output: "+msg;
      }
    } catch (IOException e) {
      status = "EXEC FAILED - IOException: "+e.toString();
    } catch (InterruptedException e) {
      // Raised if this thread is interrupted while waiting for the process or the helper threads.
      status = "EXEC FAILED - Interrupted by user.";
    }
    // After a run, the estimate methods return 0 and no further progress is reported for this
    // action.
    estimatedTimeToRun = 0;
    logFile.append("Completion status:  "+status+"\n");
    if (logStdout) {
      logFile.append("----- STDOUT -------------------------------------------------------------------\n");
      logFile.append(stdoutContent+"\n");
    }
    if (logStderr) {
      logFile.append("----- STDERR -------------------------------------------------------------------\n");
      logFile.append(stderrContent+"\n");
    }
    logFile.append("================================================================================\n");
    // The log text includes both captured streams only when logStdout or logStderr is set.
    logEvent(this, "msg1", "\n"+logFile);
    errorOccurred = status.indexOf("EXEC FAILED") != -1;
    // A failure throws a ProductException with code 601 unless ignoreErrors is set; with
    // doPopupErrorDialog set, it shows a warning instead and the install continues.
    if (errorOccurred && ! ignoreErrors) {
      if (! doPopupErrorDialog)
        throw new ProductException(601, "Command failed: "+description+", Command = ["+command + "], Location = [" + location + "], Args = [" + StringUtils.join(arguments, ",") + "], Status=["+status+"]\n");
      else {
        try {
          getServices().displayUserMessage("Warning", resolveString(popupErrorMessage), 3);
        } catch (ServiceException e) {
          // A failure to show the popup is only printed and does not stop the install.
          e.printStackTrace(System.err);
        }
      }
    }
  }
  //----------------------------------------------------------------------------
  public int getEstimatedTimeToInstall() {
    // Reports ten times estimatedTimeToRun, the same total run passes to updatePercentComplete,
    // but only when runtime includes install.
    if (runtime == INSTALL || runtime == INSTALL_AND_REPLACE || runtime == ALWAYS)
      return estimatedTimeToRun*10;
    else return 0;
  }
  //----------------------------------------------------------------------------
  public int getEstimatedTimeToReplace() {
    if (runtime == REPLACE || runtime == INSTALL_AND_REPLACE || runtime == ALWAYS)
      return estimatedTimeToRun*10;
    else return 0;
  }
  //----------------------------------------------------------------------------
  public int getEstimatedTimeToUninstall() {
    if (runtime == UNINSTALL || runtime == ALWAYS)
      return estimatedTimeToRun*10;
    else return 0;
  }
  //----------------------------------------------------------------------------
  public void build(ProductBuilderSupport support) {
    try {
      // Puts the inner thread classes and the error logger into the built installer, since run
      // needs them at install time.
      support.putClass(getClass().getName()+"$ProgressBarThread");
      support.putClass(getClass().getName()+"$StdoutWatcherThread");
      support.putClass(getClass().getName()+"$StderrWatcherThread");
      support.putClass("com.ibm.wsaa.install.wbeans.ErrorLoggerAction");
      support.putRequiredService("systemUtilService");
    } catch (IOException e) {
      // Build problems are logged, not thrown, so the build continues.
      support.logEvent(this, "err", "Unable to build "+getClass().getName()+", "+e.getMessage());
      e.printStackTrace();
    }
  }
  //----------------------------------------------------------------------------
  public class ProgressBarThread extends Thread {
    public ProductActionSupport support;
    /**
     * Counts down once per tick from the estimate and may go below zero; run reads it to top up
     * the bar.
     */
    public int timeRemaining;
    /**
     * Set by the outer run from another thread to end the loop.
     */
    public boolean completed = false;
    public boolean timedOut = false;
    public int estimatedTimeToRun;
    /**
     * Copy that is decremented each tick; the outer timeout field is unchanged.
     */
    public int timeout;

    public ProgressBarThread(ProductActionSupport support, int estimatedTimeToRun, int timeout) {
      this.support = support;
      this.estimatedTimeToRun = estimatedTimeToRun;
      this.timeout = timeout;
      // Set here rather than in run(), so a process that ends before this thread starts still
      // gets the whole estimate added.
      timeRemaining = estimatedTimeToRun;
    }
    public void run() {
      // Sleeps one second per pass, so completion or a timeout is noticed at most a second late.
      while (! completed && ! timedOut) {
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {}
        // Each tick adds one unit until the estimate is used up, after which the bar stops moving.
        if (timeRemaining > 0)
          support.getOperationState().updatePercentComplete(estimatedTimeToRun*10, 1L, estimatedTimeToRun);
        timeRemaining--;
        timeout--;
        // The flag is set after timeout+1 ticks, for example after the first tick when timeout is
        // 0.
        if (timeout < 0)
          timedOut = true;
      }
    }
  }
  //----------------------------------------------------------------------------
  public class StdoutWatcherThread extends Thread {
    public Process process;
    /**
     * Read by the outer run after join; bytes are stored one char each, with no charset decoding.
     */
    public StringBuffer buffer = new StringBuffer();
    public int timeout;
    public boolean display;

    public StdoutWatcherThread(Process process, int timeout, boolean display) {
      this.process = process;
      this.timeout = timeout;
      this.display = display;
    }

    public void run() {
      // Deadline in ms from when this thread starts, close to the outer readersDeadline.
      long timeoutTime = System.currentTimeMillis() + (timeout*1000);
      InputStream is = process.getInputStream();
      int read = 0;
      try {
        // The deadline is checked only after a byte arrives, so a silent process keeps this thread
        // blocked in read until the stream closes or the process is killed; the byte read after
        // the deadline is discarded.
        while((read = is.read()) != -1 && System.currentTimeMillis() < timeoutTime) {
          buffer.append((char) read);
          if (display)
            System.out.print((char) read);
        }
      } catch (Exception e) {
        // The stack trace goes into the buffer, so it shows in the log and can match error
        // mappings.
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
        e.printStackTrace(new PrintStream(baos));
        buffer.append(baos.toString());
      } finally {
        try {
          // Closing the stream here lets the child's writes end rather than block once reading
          // stops.
          is.close();
        } catch (IOException e) {}
      }
    }
  }
  //----------------------------------------------------------------------------
  public class StderrWatcherThread extends Thread {
    public Process process;
    public StringBuffer buffer = new StringBuffer();
    public int timeout;
    public boolean display;

    public StderrWatcherThread(Process process, int timeout, boolean display) {
      this.process = process;
      this.timeout = timeout;
      this.display = display;
    }
    /**
     * Same loop as the stdout reader, applied to the error stream and echoed to System.err.
     */
    public void run() {
      long timeoutTime = System.currentTimeMillis() + (timeout*1000);
      InputStream is = process.getErrorStream();
      int read = 0;
      try {
        while((read = is.read()) != -1 && System.currentTimeMillis() < timeoutTime) {
          buffer.append((char) read);
          if (display)
            System.err.print((char) read);
        }
      } catch (Exception e) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
        e.printStackTrace(new PrintStream(baos));
        buffer.append(baos.toString());
      } finally {
        try {
          is.close();
        } catch (IOException e) {}
      }
    }
  }
  //----------------------------------------------------------------------------
  public boolean isActive() {
    return active;
  }
  //----------------------------------------------------------------------------
  public String[] getArguments() {
    return arguments;
  }
  //----------------------------------------------------------------------------
  public String getCommand() {
    return command;
  }
  //----------------------------------------------------------------------------
  public String getDescription() {
    return description;
  }
  //----------------------------------------------------------------------------
  public String[] getEnvVars() {
    // Returns null after a run that started with an empty array.
    return envVars;
  }
  //----------------------------------------------------------------------------
  public int getEstimatedTimeToRun() {
    // Returns 0 once run has finished.
    return estimatedTimeToRun;
  }
  //----------------------------------------------------------------------------
  public String getLocation() {
    return location;
  }
  //----------------------------------------------------------------------------
  public boolean isLogStderr() {
    return logStderr;
  }
  //----------------------------------------------------------------------------
  public boolean isLogStdout() {
    return logStdout;
  }
  //----------------------------------------------------------------------------
  public int getRuntime() {
    return runtime;
  }
  //----------------------------------------------------------------------------
  public String getStatusDetail() {
    return statusDetail;
  }
  //----------------------------------------------------------------------------
  public boolean isWaitForCompletion() {
    return waitForCompletion;
  }
  //----------------------------------------------------------------------------
  public void setActive(boolean b) {
    active = b;
  }
  //----------------------------------------------------------------------------
  public void setArguments(String[] strings) {
    // The array itself is stored, and run later overwrites its entries with resolved strings.
    arguments = strings;
  }
  //----------------------------------------------------------------------------
  public void setCommand(String string) {
    command = string;
  }
  //----------------------------------------------------------------------------
  public void setDescription(String string) {
    description = string;
  }
  //----------------------------------------------------------------------------
  public void setEnvVars(String[] strings) {
    envVars = strings;
  }
  //----------------------------------------------------------------------------
  public void setEstimatedTimeToRun(int i) {
    estimatedTimeToRun = i;
  }
  //----------------------------------------------------------------------------
  public void setLocation(String string) {
    location = string;
  }
  //----------------------------------------------------------------------------
  public void setLogStderr(boolean b) {
    logStderr = b;
  }
  //----------------------------------------------------------------------------
  public void setLogStdout(boolean b) {
    logStdout = b;
  }
  //----------------------------------------------------------------------------
  public void setRuntime(int runtime) {
    this.runtime = runtime;
  }
  //----------------------------------------------------------------------------
  public void setStatusDetail(String statusDetail) {
    this.statusDetail = statusDetail;
  }
  //----------------------------------------------------------------------------
  public void setWaitForCompletion(boolean b) {
    waitForCompletion = b;
  }
  //----------------------------------------------------------------------------
  public int getTimeout() {
    return timeout;
  }
  //----------------------------------------------------------------------------
  public void setTimeout(int i) {
    timeout = i;
  }
  //----------------------------------------------------------------------------
  public boolean isDisplayStderr() {
    return displayStderr;
  }
  //----------------------------------------------------------------------------
  public boolean isDisplayStdout() {
    return displayStdout;
  }
  //----------------------------------------------------------------------------
  public void setDisplayStderr(boolean b) {
    displayStderr = b;
  }
  //----------------------------------------------------------------------------
  public void setDisplayStdout(boolean b) {
    displayStdout = b;
  }
  //----------------------------------------------------------------------------
  public String[] getErrorMappings() {
    return errorMappings;
  }
  //----------------------------------------------------------------------------
  public void setErrorMappings(String[] strings) {
    errorMappings = strings;
  }
  //----------------------------------------------------------------------------
  public boolean isDoPopupErrorDialog() {
    return doPopupErrorDialog;
  }
  //----------------------------------------------------------------------------
  public void setDoPopupErrorDialog(boolean b) {
    doPopupErrorDialog = b;
  }
  //----------------------------------------------------------------------------
  public String getPopupErrorMessage() {
    return popupErrorMessage;
  }
  //----------------------------------------------------------------------------
  public void setPopupErrorMessage(String string) {
    popupErrorMessage = string;
  }
  //----------------------------------------------------------------------------
  public boolean isRebootOnExit() {
    return rebootOnExit;
  }
  //----------------------------------------------------------------------------
  public void setRebootOnExit(boolean b) {
    rebootOnExit = b;
  }
  //----------------------------------------------------------------------------
  public boolean isIgnoreErrors() {
    return ignoreErrors;
  }
  //----------------------------------------------------------------------------
  public void setIgnoreErrors(boolean b) {
    ignoreErrors = b;
  }
  //----------------------------------------------------------------------------
}
