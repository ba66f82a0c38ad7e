package com.torsanex.app.diagnostics;

/** Static entry point that forwards errors to the attached Diagnostics instance. */
public final class ErrorReporting {
  /**
   * The most recently attached instance receives all errors.
   */
  private static volatile Diagnostics sink;
  private ErrorReporting() {}

  static void attach(Diagnostics diagnostics) {
    sink = diagnostics;
  }

  /**
   * Does nothing before attach, and never throws runtime or linkage errors to the caller.
   */
  public static void record(SafeError.Operation operation, SafeError.Protocol protocol,
      Throwable error) {
    try {
      Diagnostics active = sink;
      if (active != null) active.error(operation, protocol, error);
    } catch (RuntimeException | LinkageError ignored) {
    }
  }
}
