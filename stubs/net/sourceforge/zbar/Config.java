// Stand-in for the ZBar Android library (net.sourceforge.zbar): configuration constants of the scanner.
package net.sourceforge.zbar;

public class Config {
    public static final int ENABLE = 0;
    public static final int X_DENSITY = 0x100;
    public static final int Y_DENSITY = 0x101;
}
