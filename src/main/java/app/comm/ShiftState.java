/*
 * Holds a shift phase and step; both start at 0, meaning no shift.
 */
package app.comm;

final class ShiftState {
   byte phase;
   byte step;

   public ShiftState() {
      this.phase = 0;
      this.step = 0;
   }
}
