/*
 * Holds a supported pressure unit code and whether the latest reading matches it; the constructor
 * rejects codes that pressureUnitName cannot name.
 */
package app.ui2;

public final class PressureUnitState {
   public boolean hasUnit;
   public boolean valid;
   public String message = "";
   public final int unit;

   public PressureUnitState(int unit) {
      if(MeterSettings.pressureUnitName(unit) == null) {
         Failures.throwIllegalArgument("Keine unterstützte Druckeinheit.");
         throw null;
      }

      this.unit = unit;
   }

   public final boolean isComplete() {
      return this.hasUnit && this.valid;
   }

   public final void checkReading(MeasurementUpdate update) {
      // Example: a finite value in this unit's name with upper 10 and lower 0 counts only if
      // hasUnit was already set.
      this.valid = this.hasUnit && MeterSettings.pressureUnitName(this.unit).equals(update.unit) && Double.isFinite(update.value) && update.upper > update.lower;
   }
}
