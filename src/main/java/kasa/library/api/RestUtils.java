package kasa.library.api;

import java.net.URI;
import java.net.URL;

/**
 * Pomocky pre REST volania.
 */
public final class RestUtils
{
  private RestUtils()
  {
  }

  /** URL z casti, path bez uvodneho lomitka, query bez otaznika (null = bez). */
  public static URL createUrl(String protocol, String host, int port, String path, String query) throws Exception
  {
    return new URI(protocol, null, host, port, "/" + path, query, null).toURL();
  }
}
