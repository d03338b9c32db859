import javax.microedition.lcdui.Graphics;

/**
 * STAND-IN for the carrier billing SDK, which cannot be had here. It answers unpaid: nothing in it
 * sets purchased or a paid result code ("1300"/"1301"); a buy attempt is refused and the refusal
 * is shown. Only a test's own assignment can mark the game paid (or set a paid code, which is then
 * shown as a purchase that went through).
 */
final class Purchase {
  static boolean purchased;
  static String resultCode = "0";

  static void init() {
    purchased = false;
    resultCode = "0";
  }

  static void draw(Graphics g) {
    g.setClip(0, 0, 240, 320);
    g.setColor(0);
    g.fillRect(0, 0, 240, 320);
    g.setColor(16777215);
    g.drawString("\u8bd5\u73a9\u7ed3\u675f\uff0c\u8d2d\u4e70\u5b8c\u6574\u7248\uff1f", 120, 120, 17);
    if (resultCode.equals("1300") || resultCode.equals("1301"))
      g.drawString("\u8d2d\u4e70\u6210\u529f", 120, 160, 17);
    else if (!resultCode.equals("0"))
      g.drawString("\u8d2d\u4e70\u5931\u8d25\uff1a\u65e0\u8ba1\u8d39\u670d\u52a1 (" + resultCode + ")", 120, 160, 17);
    g.drawString("\u8d2d\u4e70", 10, 310, 36);
    g.drawString("\u9000\u51fa", 230, 310, 40);
  }

  /**
   * Key 16 is "buy": there is no billing service, so it is refused.
   */
  static void handleKey(int key) {
    if (key == 16)
      resultCode = "1302";
  }
}
