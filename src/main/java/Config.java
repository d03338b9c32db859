/*
 * Shows a question form with two commands and keeps the answer in two static fields. The
 * constructor raises waiting, and the command listener sets soundEnabled and lowers waiting.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * The start-up question "sound on?"; waiting stays true until the player answers it.
 */
final class Config extends Form implements CommandListener {
  static boolean waiting;
  static boolean soundEnabled;
  private final Command yes = new Command("\u662f", Command.OK, 1);
  private final Command no = new Command("\u5426", Command.BACK, 1);

  Config() {
    super("");
    append("\u5f00\u542f\u58f0\u97f3\uff1f");
    addCommand(no);
    addCommand(yes);
    setCommandListener(this);
    waiting = true;
  }

  public void commandAction(Command c, Displayable d) {
    // Any command other than yes, including the back-type one, turns sound off.
    soundEnabled = c == yes;
    waiting = false;
  }
}
