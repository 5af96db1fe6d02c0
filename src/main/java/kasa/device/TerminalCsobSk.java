package kasa.device;

import kasa.library.Nat;

/**
 * Platobny terminal CSOB SK: rovnaky protokol B ako CSOB CZ
 */
public class TerminalCsobSk extends TerminalCsobCz
{
  public static final String NAME = Nat.nox("ČSOB SK (B protocol)");

  @Override
  public String getName()
  {
    return NAME;
  }
}
