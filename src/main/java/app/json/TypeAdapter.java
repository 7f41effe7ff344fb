package app.json;

import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;

import com.google.gson.JsonIOException;
import com.google.gson.internal.bind.JsonTreeWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

/**
 * Converts Java objects to and from JSON.
 */
public abstract class TypeAdapter<T> {

  /**
   * Converts {@code value} to a Json tree.
   *
   * @return the converted Json tree.
   * @throws JsonIOException wrapping any IOException that occurred.
   */
  public final JsonElement toJsonTree(T value) {
    // Builds the tree through the same write() used for streams, so each adapter needs only one
    // write implementation.
    try {
      JsonTreeWriter jsonWriter = new JsonTreeWriter();
      write(jsonWriter, value);
      return jsonWriter.get();
    } catch (IOException e) {
      // The checked IOException is rethrown as the unchecked JsonIOException, so callers of
      // toJsonTree need no throws clause.
      throw new JsonIOException(e);
    }
  }

  /**
   * Reads one Json value from {@code in} and returns the object it represents.
   *
   * @return the parsed object.
   */
  public abstract T read(JsonReader in) throws IOException;

  /**
   * Writes {@code value} to {@code out} as a complete Json value.
   */
  public abstract void write(JsonWriter out, T value) throws IOException;

  /**
   * Parses and returns the object represented by {@code reader}.
   *
   * @return the parsed object.
   */
  public final T fromReader(Reader reader) throws IOException {
    // Reads a single value through read(); this method never closes the reader.
    return read(new JsonReader(reader));
  }

  /**
   * Parses and returns the object represented by {@code str}.
   *
   * @return the parsed object.
   */
  public final T fromString(String str) throws IOException {
    return fromReader(new StringReader(str));
  }

  /**
   * Returns a new type adapter that writes a JSON null when it encounters a Java null, and reads a
   * Java null when it encounters a Json null.
   */
  public final TypeAdapter<T> nullSafe() {
    // Handles null on both sides, so the wrapped adapter never receives a null value or a leading
    // JSON null token.
    return new TypeAdapter<T>() {
      @Override
      public T read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
          // The null token has to be consumed so that the reader moves past it before the method
          // returns.
          in.nextNull();
          return null;
        }
        return TypeAdapter.this.read(in);
      }

      @Override
      public void write(JsonWriter out, T value) throws IOException {
        if (value == null) {
          out.nullValue();
          return;
        }
        TypeAdapter.this.write(out, value);
      }
    };
  }

}
