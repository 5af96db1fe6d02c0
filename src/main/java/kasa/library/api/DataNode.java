package kasa.library.api;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kasa.library.Nat;

/**
 * Uzol nacitaneho JSON: jednoducha hodnota, objekt (polia) alebo pole (prvky maju meno pola).
 */
public class DataNode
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

  public String getStrCanNull(String name) throws Exception
  {
    DataNode n = field(name);
    if (n == null)
      return null;
    if (n.fields != null || n.items != null)
      throw new Exception(Nat.x("Hodnota %1 nie je jednoduchá", name));
    return n.value;
  }

  public String getStrNotNull(String name) throws Exception
  {
    String s = getStrCanNull(name);
    if (s == null)
      throw new Exception(Nat.x("Chýba hodnota %1", name));
    return s;
  }

  public BigDecimal getNumberCanNull(String name) throws Exception
  {
    String s = getStrCanNull(name);
    if (s == null || s.isEmpty())
      return null;
    try {
      return new BigDecimal(s);
    }
    catch (NumberFormatException e) {
      throw new Exception(Nat.x("Hodnota %1 nie je číslo: %2", name, s));
    }
  }

  public BigDecimal getNumberNotNull(String name) throws Exception
  {
    BigDecimal n = getNumberCanNull(name);
    if (n == null)
      throw new Exception(Nat.x("Chýba hodnota %1", name));
    return n;
  }

  public int getIntNotNull(String name) throws Exception
  {
    try {
      return getNumberNotNull(name).intValueExact();
    }
    catch (ArithmeticException e) {
      throw new Exception(Nat.x("Hodnota %1 nie je celé číslo: %2", name, getStrCanNull(name)));
    }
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
