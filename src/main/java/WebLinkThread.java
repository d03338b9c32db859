/**
 * Opens the game channel in the phone's browser; "more games" in the main menu starts it.
 */
class WebLinkThread extends Thread {
  static final String CHANNEL_URL = "http://wap.games.example";
  WebLinkThread(GameCanvas canvas) {
  }

  public void run() {
    try {
      // platformRequest can block, which is why it runs on its own thread.
      RA.instance.platformRequest(CHANNEL_URL);
    } catch (Exception ex) {
      ex.printStackTrace();
    }
  }
}
