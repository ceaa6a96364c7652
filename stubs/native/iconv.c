/* Stand-in for the iconv native library that the ZBar Android library ships: the e-warranty
 * scanners call System.loadLibrary("iconv") before scanning, and the ZBar stand-in
 * (stubs/net/sourceforge/zbar) needs no native code, so this library is empty.
 * The build compiles it to target/native/libiconv.so. */
