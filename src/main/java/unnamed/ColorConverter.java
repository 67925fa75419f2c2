/*
 * Packs signed bytes into 0xRRGGBB ints, either from three channel bytes or from one byte of 3
 * red, 2 green and 3 blue bits.
 */
package unnamed;

public final class ColorConverter {

    public static int colorFromRgb332(byte red332) {
        int n = red332 < 0 ? 256 + red332 : red332;
        // Byte 255 gives 255, 255, 255, and byte 0 gives 31, 63, 31.
        return (31 + (n / 32) * 32) * 65536 + (63 + ((n % 32) / 8) * 64) * 256
                + 31 + (n % 8) * 32;
    }

    public static int colorFromRgb(byte red, byte green, byte blue) {
        return toUnsigned(red) * 0x10000 + toUnsigned(green) * 0x100 + toUnsigned(blue);
    }

    public static int toUnsigned(byte value) {
        return value < 0 ? 256 + value : value;
    }
}
