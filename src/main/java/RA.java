import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the first startApp shows the sound question and starts the canvas, whose loop shows
 * itself once the question is answered.
 */
public final class RA extends MIDlet {
  static RA instance;
  static boolean ready;
  static Displayable startupScreen;
  private GameCanvas canvas;

  protected void startApp() {
    // A startApp after a pause must not build a second canvas.
    if (instance != null)
      return;
    instance = this;
    startupScreen = new Config();
    Display.getDisplay(this).setCurrent(startupScreen);
    canvas = new GameCanvas();
    canvas.startGame();
    // ready is set only after startGame has returned.
    ready = true;
  }

  protected void pauseApp() {
  }

  /**
   * Also called from the canvas loop once quitting is set, and by the host while it handles
   * notifyDestroyed: only the first call does anything.
   */
  public void destroyApp(boolean unconditional) {
    // The flag is set before notifyDestroyed, so a call back from it returns here.
    if (GameCanvas.quitting)
      return;
    GameCanvas.quitting = true;
    if (canvas != null)
      canvas.stopMusic();
    notifyDestroyed();
  }
}
