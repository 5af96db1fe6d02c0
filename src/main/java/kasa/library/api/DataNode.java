package kasa.library.api;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kasa.library.Nat;

/**
 * Uzol nacitaneho JSON: jednoducha hodnota, objekt (polia) alebo pole (prvky maju meno pola).
 */
public class DataNode extends TypedValues
{
  private final String name;
  String value;
  Map<String, DataNode> fields;
  List<DataNode> items;

  DataNode(String name)
  {
    this.name = name;
  }

  /** Meno pola, v ktorom je uzol (prvok pola ma meno pola). */
  public String getName()
  {
    return name;
  }

  private DataNode field(String name)
  {
    return fields == null ? null : fields.get(name);
  }

  @Override
  public String getStrCanNull(String name) throws Exception
  {
    DataNode n = field(name);
    if (n == null)
      return null;
    if (n.fields != null || n.items != null)
      throw new Exception(Nat.x("Hodnota %1 nie je jednoduchá", name));
    return n.value;
  }

  public boolean getBooleanNotNull(String name) throws Exception
  {
    String s = getStrNotNull(name);
    if (!s.equals("true") && !s.equals("false"))
      throw new Exception(Nat.x("Hodnota %1 nie je true/false: %2", name, s));
    return s.equals("true");
  }

  /** Prvky pola name, prazdny zoznam ak pole chyba. */
  public List<DataNode> getArray(String name) throws Exception
  {
    DataNode n = field(name);
    if (n == null || n.value == null && n.fields == null && n.items == null)
      return new ArrayList<>();
    if (n.items == null)
      throw new Exception(Nat.x("Hodnota %1 nie je pole", name));
    return n.items;
  }

  void addField(DataNode node)
  {
    if (fields == null)
      fields = new LinkedHashMap<>();
    fields.put(node.name, node);
  }
}
