import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.ui.CommandUI;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs the MIDlet RA in MicroEmulator with no window, the way org.microemu.app.Headless
 * does, and reaches the game's classes, loaded by the emulator's MIDlet class loader, by reflection.
 */
final class Game {
  static final List<String> platformRequests = new ArrayList<String>();
  private static Common emulator;
  final MIDlet midlet;

  private Game(MIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Starts RA (a new class loader, so fresh game statics); record stores live as long as the JVM.
   */
  static Game start() {
    if (emulator == null) {
      emulator = new Common(new EmulatorContext() {
        private final DisplayComponent displayComponent = new NoUiDisplayComponent();
        private final InputMethod inputMethod = new J2SEInputMethod();
        private final DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
        private final FontManager fontManager = new J2SEFontManager();

        public DisplayComponent getDisplayComponent() {
          return displayComponent;
        }

        public InputMethod getDeviceInputMethod() {
          return inputMethod;
        }

        public DeviceDisplay getDeviceDisplay() {
          return deviceDisplay;
        }

        public FontManager getDeviceFontManager() {
          return fontManager;
        }

        public InputStream getResourceAsStream(String name) {
          return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          platformRequests.add(url);
          return false;
        }
      });
    }
    List<String> params = new ArrayList<String>();
    params.add("--rms");
    params.add("memory");
    params.add("--resizableDevice");
    params.add("240");
    params.add("320");
    params.add("RA");
    emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
        J2SEDevice.class);
    emulator.initMIDlet(true);
    return new Game(MIDletBridge.getCurrentMIDlet());
  }

  /**
   * Answers the start-up sound question with the soft key labelled yes (是) or no (否).
   */
  void answerSound(boolean on) {
    String label = on ? "\u662f" : "\u5426";
    final DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    waitFor("the sound question", new Check() {
      public boolean done() {
        return display.getCurrent() != null && display.getCurrent() == get("RA", "startupScreen");
      }
    });
    Displayable screen = display.getCurrent();
    Vector<?> commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); ++i) {
      CommandUI command = (CommandUI) commands.elementAt(i);
      if (command.getCommand().getLabel().equals(label))
        display.commandAction(command.getCommand(), screen);
    }
  }

  /**
   * From the start to the main menu (state 7): the sound answer, loading, the title, any key.
   */
  static Game toMenu(boolean sound) {
    Game game = start();
    game.answerSound(sound);
    game.waitState(1);
    game.press(-5);
    game.waitState(7);
    return game;
  }

  /**
   * Presses and releases a key; the game reads one key snapshot a frame.
   */
  void press(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    frames(3);
  }

  void hold(int keyCode, int frames) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    frames(frames);
    display.keyReleased(keyCode);
  }

  /**
   * Waits about that many frames of the game's 75 ms loop.
   */
  void frames(int count) {
    try {
      Thread.sleep(count * 80L);
    } catch (InterruptedException ex) {
      throw new RuntimeException(ex);
    }
  }

  int state() {
    return ((Integer) get("GameCanvas", "state")).intValue();
  }

  void waitState(final int state) {
    waitFor("state " + state, new Check() {
      public boolean done() {
        return state() == state;
      }
    });
  }

  interface Check {
    boolean done();
  }

  void waitFor(String what, Check check) {
    long end = System.currentTimeMillis() + 30000;
    while (!check.done()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      frames(1);
    }
  }

  Class<?> type(String name) {
    try {
      return Class.forName(name, true, midlet.getClass().getClassLoader());
    } catch (ClassNotFoundException ex) {
      throw new RuntimeException(ex);
    }
  }

  Object get(String type, String field) {
    return get(type(type), null, field);
  }

  void set(String type, String field, Object value) {
    set(type(type), null, field, value);
  }

  static Object get(Class<?> type, Object target, String field) {
    try {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      return f.get(target);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  static void set(Class<?> type, Object target, String field, Object value) {
    try {
      Field f = type.getDeclaredField(field);
      f.setAccessible(true);
      f.set(target, value);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * A field of an instance of one of the game's classes.
   */
  static Object field(Object target, String field) {
    return get(target.getClass(), target, field);
  }

  Object call(String type, String method, Class<?>[] types, Object... args) {
    try {
      Method m = type(type).getDeclaredMethod(method, types);
      m.setAccessible(true);
      return m.invoke(null, args);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
