import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.MutableImage;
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
  /**
   * Static, so it keeps entries across starts; tests clear it or compare sizes.
   */
  static final List<String> platformRequests = new ArrayList<String>();
  private static Common emulator;
  /**
   * Raised on the emulator's repaint thread and polled by the test thread, hence volatile.
   */
  private static volatile int paints;
  // what the game and the emulator printed since the last start
  static final ByteArrayOutputStream output = new ByteArrayOutputStream();
  // the record stores outlive a restart of the game; tests start with none unless this is set
  static boolean keepRecords;
  final MIDlet midlet;

  private Game(MIDlet midlet) {
    this.midlet = midlet;
  }

  /**
   * Starts RA (a new class loader, so fresh game statics).
   */
  static Game start() {
    output.reset();
    // The emulator and the System.out tee are made once per JVM. Rebuilding them on each start
    // would wrap the stream again and print everything twice.
    if (emulator == null) {
      final PrintStream console = System.out;
      System.setOut(new PrintStream(new OutputStream() {
        public void write(int b) {
          console.write(b);
          output.write(b);
        }
      }, true));
      emulator = new Common(new EmulatorContext() {
        private final NoUiDisplayComponent displayComponent = new NoUiDisplayComponent();

        {
          displayComponent.addDisplayRepaintListener(new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
              ++paints;
            }
          });
        }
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
          // Resources resolve through the current MIDlet's class, so its class loader and jar are
          // used.
          return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
        }

        public boolean platformRequest(String url) {
          // Nothing is opened; the url is only recorded for the tests.
          platformRequests.add(url);
          return false;
        }
      });
    }
    // In-memory record stores and a 240x320 screen, which the tap coordinates in the tests rely
    // on.
    List<String> params = new ArrayList<String>();
    params.add("--rms");
    params.add("memory");
    params.add("--resizableDevice");
    params.add("240");
    params.add("320");
    params.add("RA");
    emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false),
        J2SEDevice.class);
    if (!keepRecords)
      MIDletBridge.getRecordStoreManager().deleteStores();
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
        // The null check matters: before the screen exists, both sides can be null and would
        // compare equal.
        return display.getCurrent() != null && display.getCurrent() == get("RA", "startupScreen");
      }
    });
    Displayable screen = display.getCurrent();
    Vector<?> commands = display.getCurrentUI().getCommandsUI();
    for (int i = 0; i < commands.size(); ++i) {
      CommandUI command = (CommandUI) commands.elementAt(i);
      // Every command with the matching label fires, not only the first.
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
   * Menu, new game, the intro text, then the upgrade shop of stage 1 (state 49).
   */
  static Game toShop() {
    Game game = toMenu(false);
    game.press(-5);
    game.waitState(50);
    game.press(-5);
    game.waitState(49);
    return game;
  }

  /**
   * The shop's confirm with no points left loads the stage; waits for play (state 10).
   */
  Game play() {
    press(-5);
    waitState(10);
    return this;
  }

  /**
   * Moves the camera to the boss of the current stage, waits for it to arrive, then lets a bullet
   * of the player's finish it.
   */
  void killBoss() {
    // Read once here, because the anonymous classes below need a final copy.
    final int stage = ((Integer) get("GameCanvas", "stage")).intValue();
    inGame(new Runnable() {
      public void run() {
        set("GameCanvas", "cameraY", ((int[]) get("GameCanvas", "scrollDivisors"))[stage]);
      }
    });
    waitFor("the boss", new Check() {
      public boolean done() {
        // Sprite id is 13 plus the stage, so stage 0's boss is 13. The wait lasts until exactly
        // one is active and scrolling has stopped.
        return actors(13 + stage).size() == 1 && get("GameCanvas", "scrolling").equals(Boolean.FALSE);
      }
    });
    final Object boss = actors(13 + stage).get(0);
    inGame(new Runnable() {
      public void run() {
        set(boss.getClass(), boss, "health", 1);
        spawn(25, 22, (Integer) field(boss, "posX"), (Integer) field(boss, "posY"), false);
      }
    });
  }

  /**
   * The active actors of a type, in pool order.
   */
  List<Object> actors(int spriteId) {
    Object[] pool = (Object[]) get("GameCanvas", "actors");
    short[] next = (short[]) get("GameCanvas", "nextActor");
    List<Object> found = new ArrayList<Object>();
    // The pool is a linked list: firstActor starts it, nextActor chains it, and a negative index
    // ends it.
    for (int i = ((Integer) get("GameCanvas", "firstActor")).intValue(); i >= 0; i = next[i]) {
      if (((Integer) field(pool[i], "spriteId")).intValue() == spriteId)
        found.add(pool[i]);
    }
    return found;
  }

  Object spawn(int type, int dir, int x, int y, boolean hostile) {
    return call("Actor", "spawn", new Class<?>[] { int.class, int.class, int.class, int.class, boolean.class }, type,
        dir, x, y, hostile);
  }

  Object player() {
    return get("Actor", "player");
  }

  int integer(String type, String field) {
    return ((Integer) get(type, field)).intValue();
  }

  static int integer(Object actor, String field) {
    return ((Integer) field(actor, field)).intValue();
  }

  /**
   * Presses and releases a key; the game reads one key snapshot a frame.
   */
  void press(int keyCode) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    display.keyReleased(keyCode);
    // The three frames give the game time to act on the key before the caller checks it or sends
    // another.
    frames(3);
  }

  /**
   * A tap as the emulator sends it: a pointer press and release, and no key release.
   */
  void tap(int x, int y) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.pointerPressed(x, y);
    display.pointerReleased(x, y);
    frames(3);
  }

  void hold(int keyCode, int frames) {
    DisplayAccess display = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    display.keyPressed(keyCode);
    frames(frames);
    display.keyReleased(keyCode);
  }

  /**
   * Waits for that many frames of the game's loop (each a paint), or about their time when the
   * game paints nothing.
   */
  void frames(int count) {
    int target = paints + count;
    // Fallback for frames with no paint: 3 frames wait at most 3 * 200 + 100 = 700 ms.
    long end = System.currentTimeMillis() + count * 200L + 100;
    try {
      while (paints < target && System.currentTimeMillis() < end)
        Thread.sleep(10);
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
    // The limit is 60 seconds. The error names the state the game was in, to show where it stuck.
    long end = System.currentTimeMillis() + 60000;
    while (!check.done()) {
      if (System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " (state " + state() + ")");
      frames(1);
    }
  }

  /**
   * Runs the action in the game's event thread, between two frames, and waits for it.
   */
  void inGame(final Runnable action) {
    final Object done = new Object();
    final boolean[] ran = new boolean[1];
    // The lock is held while queueing. The action's notify can only run once wait has released it,
    // and the ran flag guards against early wake-ups.
    synchronized (done) {
      Display.getDisplay(midlet).callSerially(new Runnable() {
        public void run() {
          action.run();
          synchronized (done) {
            ran[0] = true;
            done.notifyAll();
          }
        }
      });
      try {
        while (!ran[0])
          done.wait(10000);
      } catch (InterruptedException ex) {
        throw new RuntimeException(ex);
      }
    }
  }

  Class<?> type(String name) {
    try {
      // Each start has a new class loader, so types must come from the current midlet's loader;
      // passing true runs their static initializers.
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
      // Only fields declared on this exact class are found; inherited ones are not.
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
      // The null target restricts this to static methods.
      return m.invoke(null, args);
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }
}
