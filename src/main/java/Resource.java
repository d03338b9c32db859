import java.io.DataInputStream;

/**
 * One actor type's hit box and animations, read from "/a": s32 size, u8 actions, then per action
 * u8 frames and that many (sprite frame, ticks) byte pairs.
 */
final class Resource {
  static long[] stageMasks;
  static int[] sizes;
  int size;
  Sprite sprite;
  byte[][] actions;

  void read(DataInputStream in) {
    size = GameCanvas.readIntValue(in);
    // & 0xff keeps the count from 0 to 255 even if the read gives back a signed byte.
    actions = new byte[GameCanvas.readUnsignedByteValue(in) & 0xff][];
    for (int i = 0; i < actions.length; ++i) {
      // Two bytes per frame: sprite frame and ticks.
      actions[i] = new byte[(GameCanvas.readUnsignedByteValue(in) & 0xff) << 1];
      GameCanvas.readFullyBytes(in, actions[i], 0, actions[i].length);
    }
  }
}
