/*
 * Shared series lists plus a chart threshold that publishSample only raises.
 */
package app.comm;

import java.util.ArrayList;

public final class SampleBuffers {
    public short threshold = 50;
    public ArrayList buckets = new ArrayList();
    public ArrayList samples = new ArrayList();
}
