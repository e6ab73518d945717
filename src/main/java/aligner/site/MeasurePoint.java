/*
 * Holds one measured point: its distance, frequency or time position, and either a complex reading
 * (real and imaginary parts) or a single raw value. getMagnitude picks between these two forms,
 * and the dB, VSWR and phase helpers derive their results from that magnitude. getValue chooses
 * which derived number a given measurement type shows. equals and hashCode compare the same
 * fields, derived magnitude included.
 */
package aligner.site;

import app.report.AppUtils;

public class MeasurePoint {
  /**
   * Double.MIN_VALUE is the default for unset position and complex fields.
   */
  private double distance = Double.MIN_VALUE;
  private double frequency = Double.MIN_VALUE;
  private double time = Double.MIN_VALUE;

  private double imag = Double.MIN_VALUE;
  // Double.MIN_VALUE here means no REAL/IMAG pair, so rawValue is used as the magnitude
  private double real = Double.MIN_VALUE;
  public int group;

  protected double rawValue;
  private double phase;

  protected boolean canEqual(Object other) {
    return other instanceof MeasurePoint;
  }

  /**
   * Zero maps to 0 instead of infinity; otherwise a power of 0.1 gives 10.
   */
  public static float powerToDb(double power) {
    return (float) (power == 0 ? 0 : -10 * Math.log10(power));
  }

  /**
   * 45 / atan(1) equals 180 / pi, so this turns radians into degrees; re 0, im 1 gives 90.
   */
  public static double angleDegrees(double re, double im) {
    return 45.0 / Math.atan(1) * Math.atan2(im, re);
  }

  /**
   * Voltage ratio to dB: a magnitude of 0.1 gives 20. There is no zero guard, so 0 gives positive
   * infinity.
   */
  public static double toDbVoltage(double power) {
    return -20 * Math.log10(power);
  }

  /**
   * A reflection magnitude of 0.5 gives 1.5 / 0.5 = 3. For exactly 1, Double.MIN_VALUE cast to
   * float becomes 0.0f, so 0 is returned.
   */
  public static float toVswr(double value) {
    if (value == 1) {
      return (float) Double.MIN_VALUE;
    }
    return (float) ((value + 1) / (1 - value));
  }

  public double getLogMagnitude() {
    return powerToDb(getMagnitude());
  }

  /**
   * ScalarTransmission and TwoPortCL both return the negated return loss, and CL uses the -10
   * log10 form.
   */
  public double getValue(AppUtils.MeasurementType type) {
    switch (type) {
      case TransMeasurement:
        return getMagnitude();
      case ScalarTransmission:
        return -1 * getReturnLossDb();
      case RL:
        return getReturnLossDb();
      case Phase:
        return getPhaseAngle();
      case TwoPortCL:
        return -getReturnLossDb();
      case CL:
        return getLogMagnitude();
      case PimVsTime:
        return getMagnitude();
      case PimDtf:
        return getMagnitude();
      case PimDtf_V3:
        return getMagnitude();
      case DTF_RL:
        return getReturnLossDb();
      case PimSwept:
        return getMagnitude();
    case PimValue:
        return getMagnitude();
    }
    // Any type not listed above falls through to VSWR.
    return getVswr();
  }

  public double getPhaseAngle() {
    return angleDegrees(real, imag);
  }

  @Override
  public boolean equals(Object o) {
    if (o == this)
      return true;
    else if (!(o instanceof MeasurePoint))
      return false;
    MeasurePoint p = (MeasurePoint) o;
    // canEqual is checked on the other object so that a subclass overriding it can refuse equality
    // both ways; Double.compare treats NaN as equal to NaN and 0.0 as different from -0.0.
    return p.canEqual(this) && Double.compare(getDistance(), p.getDistance()) == 0 && Double.compare(getFrequency(), p.getFrequency()) == 0 && Double.compare(getTime(), p.getTime()) == 0 && Double.compare(getImag(), p.getImag()) == 0 && Double.compare(getReal(), p.getReal()) == 0 && getGroup() == p.getGroup() && Double.compare(getMagnitude(), p.getMagnitude()) == 0 && Double.compare(getPhase(), p.getPhase()) == 0 && Double.compare(getRawValue(), p.getRawValue()) == 0;
  }

  public double getReturnLossDb() {
    return toDbVoltage(getMagnitude());
  }

  public double getVswr() {
    return toVswr(getMagnitude());
  }

  @Override
  public int hashCode() {
    // Folds the same fields as equals, each double through doubleToLongBits, so points that are
    // equal hash equally.
    int result = 1;
    long $distance = Double.doubleToLongBits(getDistance());
    result = result * 59 + (int) ($distance ^ $distance >>> 32);
    long $frequency = Double.doubleToLongBits(getFrequency());
    result = result * 59 + (int) ($frequency ^ $frequency >>> 32);
    long $time = Double.doubleToLongBits(getTime());
    result = result * 59 + (int) ($time ^ $time >>> 32);
    long $imag = Double.doubleToLongBits(getImag());
    result = result * 59 + (int) ($imag ^ $imag >>> 32);
    long $real = Double.doubleToLongBits(getReal());
    result = result * 59 + (int) ($real ^ $real >>> 32);
    result = result * 59 + getGroup();
    long $mag = Double.doubleToLongBits(getMagnitude());
    result = result * 59 + (int) ($mag ^ $mag >>> 32);
    long $phase = Double.doubleToLongBits(getPhase());
    result = result * 59 + (int) ($phase ^ $phase >>> 32);
    long $rawValue = Double.doubleToLongBits(getRawValue());
    result = result * 59 + (int) ($rawValue >>> 32 ^ $rawValue);
    return result;
  }

  public double getDistance() {
      return this.distance;
  }

  public double getFrequency() {
      return this.frequency;
  }

  public int getGroup() {
      return this.group;
  }

  public double getImag() {
      return this.imag;
  }

  public double getMagnitude() {
      // Uses the raw value while real is still the default; otherwise real 0.3 and imag 0.4 give
      // 0.5.
      return real == Double.MIN_VALUE ? this.rawValue : Math.sqrt(real * real + imag * imag);
  }

  public double getPhase() {
      return this.phase;
  }

  public double getReal() {
      return this.real;
  }

  public double getRawValue() {
      return this.rawValue;
  }

  public double getTime() {
      return this.time;
  }

  public void setDistance(double distance) {
    this.distance = distance;
  }

  @Override
  public String toString() {
    return "Point(Distance=" + getDistance() + ", Freq=" + getFrequency() + ", Time=" + getTime() + ", IMAG=" + getImag() + ", REAL=" + getReal() + ", Group=" + getGroup() + ", MAG=" + getMagnitude() + ", PHASE=" + getPhase() + ", RawValue=" + getRawValue() + ")";
  }

  public void setFrequency(double frequency) {
    this.frequency = frequency;
  }

  public void setImag(double imag) {
    this.imag = imag;
  }

  public void setRawValue(double value) {
    this.rawValue = value;
  }

  public void setReal(double real) {
    this.real = real;
  }

  public void setTime(double time) {
    this.time = time;
  }

}
