package app.json;

import java.util.Map;
import java.util.Set;

import com.google.gson.internal.LinkedTreeMap;

/**
 * A class representing an object type in Json. An object consists of name-value pairs
 * where names are strings, and values are any other type of {@link JsonElement}. This
 * allows for a creating a tree of JsonElements.
 */
public final class JsonObject extends JsonElement {

  /**
   * Equality and hashing both delegate to this map, so two objects are equal exactly when their
   * member maps are equal.
   */
  private final LinkedTreeMap<String, JsonElement> members =
    new LinkedTreeMap<String, JsonElement>();

  @Override
  public boolean equals(Object o) {
    return (o == this) || (o instanceof JsonObject && ((JsonObject) o).members.equals(members));
  }

  @Override
  public int hashCode() {
    return members.hashCode();
  }

  /**
   * Adds a member, which is a name-value pair, to self. The name must be a String, but the
   * value can be an arbitrary JsonElement, thereby allowing you to build a full tree of
   * JsonElements rooted at this node.
   *
   * @param property name of the member.
   * @param value the member object.
   */
  public void add(String property, JsonElement value) {
    // A null value is stored as JsonNull.INSTANCE, so get() returns null only for an absent name.
    // Adding an existing name replaces its earlier value.
    members.put(property, value == null ? JsonNull.INSTANCE : value);
  }

  /**
   * Returns a set of members of this object.
   *
   * @return a set of members of this object.
   */
  public Set<Map.Entry<String, JsonElement>> entrySet() {
    return members.entrySet();
  }

  /**
   * Returns the member with the specified name.
   *
   * @param memberName name of the member that is being requested.
   * @return the member matching the name. Null if no such member exists.
   */
  public JsonElement get(String memberName) {
    // Returns null when the name is absent and JsonNull when the member was added as null.
    return members.get(memberName);
  }

  public JsonArray getAsJsonArray(String memberName) {
    // Unchecked cast: a member of another type throws ClassCastException, and an absent name
    // returns null.
    return (JsonArray) members.get(memberName);
  }

  /**
   * Returns true if this object has the specified member.
   *
   * @param memberName the name of the member to check for.
   * @return true if there is the specified member.
   */
  public boolean has(String memberName) {
    return members.containsKey(memberName);
  }

  /**
   * Removes the {@link JsonElement} member with the specified name.
   *
   * @param property name of the member that should be removed.
   * @return the {@link JsonElement} object that is being removed.
   */
  public JsonElement remove(String property) {
    // Returns null when no member has this name.
    return members.remove(property);
  }
}
