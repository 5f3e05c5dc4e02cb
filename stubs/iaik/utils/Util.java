// Stand-in for the utility class of the utility library; only its hex conversion.
package iaik.utils;

/**
 * Utility methods.
 */
public class Util {

  private static final char[] HEX = "0123456789abcdef".toCharArray();

  /**
   * Returns the bytes as hex string, two lower case digits a byte.
   *
   * @param bytes the bytes
   * @return the hex string
   */
  public static String toString(byte[] bytes) {
    StringBuffer buf = new StringBuffer(bytes.length * 2);
    for (int i = 0; i < bytes.length; i++) {
      buf.append(HEX[(bytes[i] >> 4) & 0xf]).append(HEX[bytes[i] & 0xf]);
    }
    return buf.toString();
  }
}
