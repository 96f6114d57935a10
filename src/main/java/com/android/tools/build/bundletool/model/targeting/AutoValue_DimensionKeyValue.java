/*
 * Holds an immutable pair of non-null key and value strings, rejecting null at construction so
 * equals, hashCode and toString can use both fields without null checks.
 */
package com.android.tools.build.bundletool.model.targeting;

final class AutoValue_DimensionKeyValue extends DimensionKeyValue {

  private final String dimensionKey;

  private final String dimensionValue;

  AutoValue_DimensionKeyValue(
      String dimensionKey,
      String dimensionValue) {
    // A null key throws before the value is even examined.
    if (dimensionKey == null) {
      throw new NullPointerException("Null dimensionKey");
    }
    this.dimensionKey = dimensionKey;
    if (dimensionValue == null) {
      throw new NullPointerException("Null dimensionValue");
    }
    this.dimensionValue = dimensionValue;
  }

  @Override
  public String getDimensionKey() {
    return dimensionKey;
  }

  @Override
  public String getDimensionValue() {
    return dimensionValue;
  }

  @Override
  public String toString() {
    return "DimensionKeyValue{"
        + "dimensionKey=" + dimensionKey + ", "
        + "dimensionValue=" + dimensionValue
        + "}";
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) {
      return true;
    }
    // Any DimensionKeyValue instance, not just this class, is equal when both getters return equal
    // strings.
    if (o instanceof DimensionKeyValue) {
      DimensionKeyValue that = (DimensionKeyValue) o;
      return (this.dimensionKey.equals(that.getDimensionKey()))
           && (this.dimensionValue.equals(that.getDimensionValue()));
    }
    return false;
  }

  @Override
  public int hashCode() {
    // Each field is folded in by multiplying by 1000003 and then XOR-ing, so field order affects
    // the result; int overflow just wraps.
    int h$ = 1;
    h$ *= 1000003;
    h$ ^= dimensionKey.hashCode();
    h$ *= 1000003;
    h$ ^= dimensionValue.hashCode();
    return h$;
  }

}
