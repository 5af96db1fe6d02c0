/*
 * Queries a goods-recognition server over TCP. Each recognize call opens a new connection to host
 * and port, sends one line made of camera, resolution and brand separated by semicolons, reads the
 * reply and returns its non-blank lines trimmed, then closes the socket. open only proves the
 * server is reachable by connecting and closing again, and opened is just a flag; close clears it
 * without touching any socket. setHost and setCamera take effect on the next connection.
 */
package kasa.device;

import java.util.ArrayList;
import java.util.List;

import kasa.library.Nat;
import kasa.library.TngBytes;
import kasa.library.TngSocket;
import kasa.library.TngUtilities;

/**
 * Rozpoznavanie tovaru Galg: server na adrese host[:port], textove riadky cez TCP.
 * Poziadavka: riadok "kamera;rozlisenie;znacka", odpoved: kod tovaru na riadok.
 */
public class AiGalg extends Ai
{
  public static final String NAME = "Galg";
  public static final int DEF_PORT = 8765;
  private static final int TIMEOUT = 5000;

  private String host = "localhost";
  private int port = DEF_PORT;
  private String camera;
  private String resolution;
  private boolean opened;

  @Override
  public String getName()
  {
    return NAME;
  }

  /** Adresa servera, volitelne s portom za dvojbodkou */
  public void setHost(String host)
  {
    // Splits at the last colon, so "ai.local:9000" gives host ai.local and port 9000, while
    // "ai.local" keeps DEF_PORT; a non-numeric port throws NumberFormatException.
    int p = host.lastIndexOf(':');
    this.host = (p < 0) ? host : host.substring(0, p);
    this.port = (p < 0) ? DEF_PORT : Integer.parseInt(host.substring(p + 1).trim());
  }

  public void setCamera(String camera, String resolution)
  {
    this.camera = camera;
    this.resolution = resolution;
  }

  @Override
  public void open() throws Exception
  {
    TngSocket socket = connect();
    socket.close();
    opened = true;
  }

  @Override
  public boolean isOpened()
  {
    return opened;
  }

  @Override
  public void close()
  {
    opened = false;
  }

  @Override
  public List<String> recognize(int brand) throws Exception
  {
    TngSocket socket = connect();
    try {
      TngBytes bytes = new TngBytes(64, 4096);
      bytes.add(TngUtilities.nullToEmpty(camera) + ";" + TngUtilities.nullToEmpty(resolution) + ";" + brand + "\n");
      socket.sendAndFlush(bytes);
      bytes.clear();
      socket.recvAllToTimeout(bytes, TIMEOUT);
      List<String> codes = new ArrayList<String>();
      // The reply is decoded as ISO-8859-1 and split on any run of CR/LF, so blank lines and
      // trailing newlines add no entries and an empty reply gives an empty list.
      for (String line : new String(bytes.getBytes(), 0, bytes.length(), "ISO-8859-1").split("[\r\n]+")) {
        if (!line.trim().isEmpty()) codes.add(line.trim());
      }
      return codes;
    } finally {
      socket.close();
    }
  }

  private TngSocket connect() throws Exception
  {
    try {
      return new TngSocket(host, port, TIMEOUT);
    } catch (Throwable e) {
      // Any connect failure, including an Error, is rethrown as an Exception naming host and port,
      // with the original kept as cause.
      throw new Exception(Nat.x("Nie je možné pripojiť sa na AI server %1:%2", host, port), e);
    }
  }
}
