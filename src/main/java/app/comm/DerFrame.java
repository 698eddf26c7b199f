/*
 * Holds one record read by DemoSource.loadFrame; fields stay -1 or null until filled.
 */
package app.comm;

public final class DerFrame {
    short start = -1;
    short bias = -1;
    short gain = -1;
    short index = -1;
    int width = -1;
    int stop = -1;
    byte flags = -1;
    short[] samples = null;
    short[] samplesB = null;
}
