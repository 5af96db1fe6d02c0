package kasa.library.api;

import java.util.Date;

import kasa.library.dm.Version;

/**
 * Informacie o centrale.
 */
public class DataInfo
{
  /** Aktualny cas databazy centraly. */
  public Date oracleTime;
  /** Verzia centralnej databazy. */
  public Version version;
}
