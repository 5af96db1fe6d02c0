/*
 * Reads a whole JSON text into a DataNode tree. jsonToNode puts the Jackson parser on the first
 * token, and parse builds one node from the current token, recursing into object fields and array
 * items. jsonToNode then requires that nothing follows the root value.
 */
package kasa.library.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;

import kasa.library.Nat;

/**
 * Nacitanie celeho JSON textu do stromu DataNode.
 */
public final class JsonNodeParser
{
  private JsonNodeParser()
  {
  }

  public static DataNode jsonToNode(String text) throws Exception
  {
    try (JsonParser json = new JsonFactory().createParser(text)) {
      json.nextToken();
      DataNode root = parse(json, null);
      // Trailing data, such as a second top-level object, is rejected instead of ignored.
      if (json.nextToken() != null)
        throw new Exception(Nat.x("Chybný JSON, za koncom sú ďalšie údaje (%1)", json.currentLocation()));
      return root;
    }
  }

  /** Uzol z aktualneho tokenu. */
  private static DataNode parse(JsonParser json, String name) throws Exception
  {
    DataNode node = new DataNode(name);
    JsonToken t = json.currentToken();
    if (t == JsonToken.START_OBJECT) {
      while (json.nextToken() == JsonToken.FIELD_NAME) {
        String field = json.currentName();
        json.nextToken();
        node.addField(parse(json, field));
      }
      // An empty {} still gets an empty map, so DataNode tells it apart from a scalar, and
      // getArray does not treat it as a missing field.
      if (node.fields == null)
        node.fields = new LinkedHashMap<>();
    }
    else if (t == JsonToken.START_ARRAY) {
      node.items = new ArrayList<>();
      // Array items reuse the array's own name; each parse call must leave the parser on the
      // item's last token for this END_ARRAY check to work.
      while (json.nextToken() != JsonToken.END_ARRAY)
        node.items.add(parse(json, name));
    }
    else
      node.value = JsonUtils.jsonValue(json);
    return node;
  }
}
