/*
 * Checks that WindowWorker.execute passes a task's exception back to the caller with its message.
 * isAnyActive must be true while the task runs and false once it has failed.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class WindowWorkerTest
{
  @Test
  void taskErrorReachesCallerAndActiveFlagIsCleared()
  {
    // A one-element array lets the lambda record the flag, because locals captured by a lambda
    // must be effectively final.
    boolean[] activeInside = new boolean[1];
    Exception e = assertThrows(Exception.class, () -> WindowWorker.execute("test", progress -> {
      activeInside[0] = WindowWorker.isAnyActive();
      progress.setStatus("krok");
      throw new Exception("terminál neodpovedá");
    }));
    assertEquals("terminál neodpovedá", e.getMessage());
    assertTrue(activeInside[0]);
    assertFalse(WindowWorker.isAnyActive());
  }
}
