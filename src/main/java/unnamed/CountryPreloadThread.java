package unnamed;

import java.io.IOException;

final class CountryPreloadThread extends SafeThread {
  private final WelcomeScreen owner;

  CountryPreloadThread(WelcomeScreen owner, String name) {
    super(name);
    this.owner = owner;
  }

  /**
   * Runs on its own thread. An IOException from the load is logged and not rethrown, so the thread
   * ends quietly.
   */
  public final void execute() {
    try {
      // gives the IOException handler below a statement that can throw it
      if (false) {
        throw (IOException) null;
      }
      // Waits one second after the thread starts before loading the country table.
      AppUtils.sleepMs(1000L);
      CountryTable.loadAll();
    } catch (IOException e) {
      AppUtils.logEntry(-7892083682207554357L, new Object[] { e });
    }
  }
}
