/*
 * Position categories relative to a threshold, stored in ThresholdConfig.position.
 */
package app.ui2;

public enum RangePosition { ABOVE, BELOW, OUTSIDE, INSIDE }
