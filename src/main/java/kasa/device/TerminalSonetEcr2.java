package kasa.device;

import kasa.library.Nat;

/**
 * Platobny terminal Sonet: protokol ECR2 ako GP ECR2
 */
public class TerminalSonetEcr2 extends TerminalGpEcr2
{
  public static final String NAME = Nat.nox("Sonet (ECR2 protocol)");

  @Override
  public String getName()
  {
    return NAME;
  }
}
