package app.json;

import java.io.IOException;
import java.io.StringWriter;

import com.google.gson.internal.Streams;
import com.google.gson.stream.JsonWriter;

/**
 * A class representing an element of Json. It could either be a {@link JsonObject}, a 
 * {@link JsonArray}, a {@link JsonPrimitive} or a {@link JsonNull}.
 */
public abstract class JsonElement {

  /**
   * get the {@link JsonArray} represented by this JsonElement. Throws an
   * exception if this is not an array.
   *
   * @return the object as a JsonArray.
   * @throws IllegalStateException if this is not Json array
   */
  public JsonArray getAsJsonArray() {
    // The instanceof checks behind the is* methods guarantee that the cast below cannot fail.
    if (isJsonArray()) {
      return (JsonArray) this;
    }
    // The message embeds toString() of this element, so a large tree produces an equally large
    // message.
    throw new IllegalStateException("Not a JSON Array: " + this);
  }

  /**
   * Convenience method to get this element as a {@link JsonObject}. If the element is of 
   * some other type, a {@link IllegalStateException}
   * will result. Hence it is best to use this method after ensuring that this element is
   * of the desired type by calling  {@link #isJsonObject()} first.
   *
   * @return get this element as a {@link JsonObject}.
   * @throws IllegalStateException if the element is of another type
   */
  public JsonObject getAsJsonObject() {
    if (isJsonObject()) {
      return (JsonObject) this;
    }
    throw new IllegalStateException("Not a JSON Object: " + this);
  }

  /**
   * Same contract as the other getAs* methods: the element itself is returned on a match,
   * otherwise IllegalStateException.
   */
  public JsonPrimitive getAsJsonPrimitive() {
    if (isJsonPrimitive()) {
      return (JsonPrimitive) this;
    }
    throw new IllegalStateException("Not a JSON Primitive: " + this);
  }

  /**
   * provides check for verifying if this element is a Json array or not.
   *
   * @return true if this element is of type {@link JsonArray}, false otherwise.
   */
  public boolean isJsonArray() {
    return this instanceof JsonArray;
  }

  /**
   * provides check for verifying if this element is a {@link JsonNull}.
   *
   * @return true if this element is {@link JsonNull}, false otherwise.
   */
  public boolean isJsonNull() {
    return this instanceof JsonNull;
  }

  /**
   * provides check for verifying if this element is a Json object or not.
   *
   * @return true if this element is of type {@link JsonObject}, false otherwise.
   */
  public boolean isJsonObject() {
    return this instanceof JsonObject;
  }

  /**
   * provides check for verifying if this element is a primitive or not.
   *
   * @return true if this element is of type {@link JsonPrimitive}, false otherwise.
   */
  public boolean isJsonPrimitive() {
    return this instanceof JsonPrimitive;
  }

  /**
   * Serializes the whole subtree on every call, so the cost grows with the tree's size.
   */
  @Override
  public String toString() {
    try {
      StringWriter stringWriter = new StringWriter();
      JsonWriter jsonWriter = new JsonWriter(stringWriter);
      // Lenient mode lets toString render whatever the tree holds instead of rejecting values that
      // strict output refuses.
      jsonWriter.setLenient(true);
      Streams.write(this, jsonWriter);
      return stringWriter.toString();
    } catch (IOException e) {
      // Writing into a StringWriter does no real I/O, so an IOException here is treated as
      // impossible.
      throw new AssertionError(e);
    }
  }
}
