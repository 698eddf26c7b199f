/*
 * Holds one record read by DemoSource.loadNormFrame and used by DemoController.applyFrame; unset
 * fields are −1 or null.
 */
package app.comm;

public final class NormFrame {
    short index = -1;
    short gain = -1;
    short bias = -1;
    int start = -1;
    int stop = -1;
    int width = -1;
    int center = -1;
    int radius = -1;
    byte flags = -1;
    short[] samples = null;
}
