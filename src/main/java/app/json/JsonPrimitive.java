package app.json;

import java.math.BigInteger;

import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.LazilyParsedNumber;

/**
 * A class representing a Json primitive value. A primitive value
 * is either a String, a Java primitive, or a Java primitive
 * wrapper type.
 */
public final class JsonPrimitive extends JsonElement {
  /**
   * Holds a Boolean, a Number or a String, one for each constructor.
   */
  private final Object value;

  /**
   * Create a primitive containing a boolean value.
   *
   * @param bool the value to create the primitive with.
   */
  public JsonPrimitive(Boolean bool) {
    value = $Gson$Preconditions.checkNotNull(bool);
  }

  /**
   * Create a primitive containing a Number.
   *
   * @param number the value to create the primitive with.
   */
  public JsonPrimitive(Number number) {
    value = $Gson$Preconditions.checkNotNull(number);
  }

  /**
   * Create a primitive containing a String value.
   *
   * @param string the value to create the primitive with.
   */
  public JsonPrimitive(String string) {
    value = $Gson$Preconditions.checkNotNull(string);
  }

  /**
   * Check whether the given primitive contains an integral value. Returns true if the wrapped
   * number is a {@link BigInteger}, {@link Long}, {@link Integer}, {@link Short} or {@link Byte}.
   *
   * @return true if the primitive contains an integral value.
   */
  private static boolean isIntegral(JsonPrimitive primitive) {
    // Float, Double, any other Number type and all String values count as non-integral.
    if (primitive.value instanceof Number) {
      Number number = (Number) primitive.value;
      return number instanceof BigInteger || number instanceof Long || number instanceof Integer
          || number instanceof Short || number instanceof Byte;
    }
    return false;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || JsonPrimitive.class != obj.getClass()) {
      return false;
    }
    JsonPrimitive other = (JsonPrimitive) obj;
    if (value == null) {
      return other.value == null;
    }
    // Integral values compare by their long value, so Integer 1 equals Long 1.
    if (isIntegral(this) && isIntegral(other)) {
      return getAsNumber().longValue() == other.getAsNumber().longValue();
    }
    // Mixed numeric types compare as doubles, so Integer 1 equals Double 1.0. NaN is made equal to
    // NaN here even though == is false for it.
    if (value instanceof Number && other.value instanceof Number) {
      double a = getAsNumber().doubleValue();
      double b = other.getAsNumber().doubleValue();
      return a == b || (Double.isNaN(a) && Double.isNaN(b));
    }
    // The String "1" never equals the Number 1, because differing value classes reach this plain
    // equals().
    return value.equals(other.value);
  }

  /**
   * hashCode must agree with equals(): every number hashes from its double bits, so Integer 1,
   * Long 1 and Double 1.0 give the same hash.
   */
  @Override
  public int hashCode() {
    if (value == null) {
      return 31;
    }

    if (isIntegral(this)) {
      long value = Double.doubleToLongBits(getAsNumber().doubleValue() + 0.0);
      return (int) (value ^ (value >>> 32));
    }
    if (value instanceof Number) {
      // Non-integral numbers hash from their double bits, matching the double comparison in
      // equals(). Adding 0.0 turns -0.0 into 0.0, which equals() treats as equal.
      long value = Double.doubleToLongBits(getAsNumber().doubleValue() + 0.0);
      return (int) (value ^ (value >>> 32));
    }
    return value.hashCode();
  }

  /**
   * convenience method to get this element as a boolean value.
   *
   * @return get this element as a primitive boolean value.
   */
  public boolean getAsBoolean() {
    if (isBoolean()) {
      return ((Boolean) value).booleanValue();
    } else
    {
      // Boolean.parseBoolean returns true only for "true", ignoring case. A Number such as 1
      // therefore gives false.
      return Boolean.parseBoolean(getAsString());
    }
  }

  /**
   * convenience method to get this element as a {@link Number}.
   *
   * @return get this element as a {@link Number}.
   */
  public Number getAsNumber() {
    // String values are wrapped rather than returned, and a Boolean value makes this cast throw
    // ClassCastException.
    return value instanceof String ? new LazilyParsedNumber((String) value) : (Number) value;
  }

  /**
   * convenience method to get this element as a String.
   *
   * @return get this element as a String.
   */
  public String getAsString() {
    if (isNumber()) {
      return getAsNumber().toString();
    } else if (isBoolean()) {
      return ((Boolean) value).toString();
    } else
    {
      return (String) value;
    }
  }

  /**
   * convenience method to get this element as a primitive double.
   *
   * @return get this element as a primitive double.
   * @throws NumberFormatException if the value contained is not a valid double.
   */
  public double getAsDouble() {
    return isNumber() ? getAsNumber().doubleValue() : Double.parseDouble(getAsString());
  }

  /**
   * convenience method to get this element as a primitive integer.
   *
   * @return get this element as a primitive integer.
   * @throws NumberFormatException if the value contained is not a valid {@link Integer}.
   */
  public int getAsInt() {
    // Numbers narrow through intValue(), so Double 2.7 gives 2. Strings and booleans go through
    // Integer.parseInt, where "true" throws NumberFormatException.
    return isNumber() ? getAsNumber().intValue() : Integer.parseInt(getAsString());
  }

  /**
   * convenience method to get this element as a primitive long.
   *
   * @return get this element as a primitive long.
   * @throws NumberFormatException if the value contained is not a valid {@link Long}.
   */
  public long getAsLong() {
    return isNumber() ? getAsNumber().longValue() : Long.parseLong(getAsString());
  }

  /**
   * provides check for verifying if this element represents a boolean value.
   *
   * @return true if this element represents a boolean value, false otherwise.
   */
  public boolean isBoolean() {
    return value instanceof Boolean;
  }

  /**
   * provides check for verifying if this element is a number or not.
   *
   * @return true if this element is a {@link Number}, false otherwise.
   */
  public boolean isNumber() {
    return value instanceof Number;
  }

  /**
   * provides check for verifying if this element is a string value or not.
   *
   * @return true if this element is a string value, false otherwise.
   */
  public boolean isString() {
    return value instanceof String;
  }
}
