/**
 * Opens the game channel from the exit screen's "enter" key.
 */
final class ExitLinkThread extends WebLinkThread {
  /**
   * Runs the same browser request as WebLinkThread.
   */
  ExitLinkThread(GameCanvas canvas) {
    super(canvas);
  }
}
