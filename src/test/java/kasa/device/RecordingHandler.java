/*
 * Test TerminalHandler that keeps errors as text, printed documents and saved documents in public
 * lists, which tests read by position, and answers every question with the zero char.
 */
package kasa.device;

import java.util.ArrayList;
import java.util.List;

/**
 * Obsluha terminalu pre testy: zaznamena chyby, tlac a ulozene potvrdenky, na otazky nevolí nic.
 */
public class RecordingHandler implements TerminalHandler
{
  public final List<String> errors = new ArrayList<>();
  public final List<String> printed = new ArrayList<>();
  public final List<TerminalDocument> saved = new ArrayList<>();

  @Override
  public void doError(Throwable e)
  {
    // Adds the cause after " / " so that assertion messages show both the exception and its cause.
    errors.add(String.valueOf(e) + (e.getCause() == null ? "" : " / " + e.getCause()));
  }

  @Override
  public void doError(String error)
  {
    errors.add(error);
  }

  @Override
  public char doAsk(String question, String[] options, String keys, long timeEnds)
  {
    return 0;
  }

  @Override
  public String doPrint(String document, boolean feed)
  {
    printed.add(document);
    // doPrint records the document just as doPrintImmediate does, and returns null.
    return null;
  }

  @Override
  public void doPrintImmediate(String document, long timeEnds)
  {
    printed.add(document);
  }

  @Override
  public boolean noPrintPay()
  {
    return false;
  }

  @Override
  public void saveDocument(TerminalDocument document)
  {
    saved.add(document);
  }
}
