/*
 * Holds a start index and a count, defaulting to -1 and 0.
 */
package app.comm;

public final class Bounds {
   public int start;
   public int count;

   public Bounds() {
      this.start = -1;
      this.count = 0;
   }
}
