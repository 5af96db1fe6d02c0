package kasa.swing;

/**
 * Hlásenie priebehu dlhšej úlohy
 */
public interface TngProgressable
{
  /** Začiatok úlohy s textom stavu */
  void start(String status);

  /** Počet krokov úlohy (0 = neurčitý) */
  void setMax(int max);

  /** Aktuálny krok úlohy */
  void setProgress(int position);

  /** Text stavu úlohy */
  void setStatus(String status);

  /** Koniec úlohy */
  void end();
}
