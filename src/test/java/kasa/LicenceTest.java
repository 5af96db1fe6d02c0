/*
 * Checks that a licence key which is blank, or signed with a key other than the issuer's, leaves
 * the program in demo mode. The key is the signed text, a semicolon and the Base64 signature.
 */
package kasa;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Base64;
import java.util.Date;

import org.junit.jupiter.api.Test;

class LicenceTest
{
  @Test
  void missingKeyIsDemo()
  {
    Licence l = new Licence();
    l.setKey(" ");
    assertTrue(l.check("PCKASA", new Date()).contains("DEMO"));
  }

  @Test
  void keySignedByAnotherIssuerIsDemo() throws Exception
  {
    // A newly generated key pair gives a well-formed signature that still must not be accepted.
    KeyPair other = KeyPairGenerator.getInstance("Ed25519").generateKeyPair();
    Signature s = Signature.getInstance("Ed25519");
    s.initSign(other.getPrivate());
    s.update("PCKASA;2099-12-31".getBytes(StandardCharsets.UTF_8));
    Licence l = new Licence();
    l.setKey("PCKASA;2099-12-31;" + Base64.getEncoder().encodeToString(s.sign()));
    assertTrue(l.check("PCKASA", new Date()).contains("DEMO"));
    // A signature part that is not Base64 must still produce a message rather than null.
    l.setKey("PCKASA;2099-12-31;nie-je-podpis");
    assertNotNull(l.check("PCKASA", new Date()));
  }
}
