package kasa.plugin;

import java.util.HashMap;

/**
 * Parametre skriptu centrály z priečinka pckasa (pre ApiSql)
 */
public final class PckasaScript {

  private PckasaScript() {
  }

  /** Parametre skriptu name s filtrom a triedením */
  public static HashMap<String, String> params(String name, String filter, String order) {
    HashMap<String, String> parameters = new HashMap<>();
    parameters.put("name", name);
    parameters.put("folder", "pckasa");
    parameters.put("filter", filter);
    parameters.put("order", order);
    return parameters;
  }
}
