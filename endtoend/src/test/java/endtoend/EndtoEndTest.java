/*
 * Drives the applet the way a page would and plays the server's part itself. It builds the key
 * parameter, seals pairs through update and done, and unwraps the session key with the private key
 * to reach the AES blocks. It then seals a reply under that key for unpack and get. One key pair
 * is made before the tests, and all of them share it through the two static fields.
 */
package endtoend;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.math.BigInteger;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import org.junit.BeforeClass;
import org.junit.Test;

/* The applet as a page joins it: its key parameter, init, update, done, unpack, get */
public class EndtoEndTest {
  private static RSAPrivateKey privateKey;
  private static String keyParameter;

  @BeforeClass
  public static void makeKeys () throws Exception {
    KeyPairGenerator generator = KeyPairGenerator.getInstance ("RSA");
    generator.initialize (1024);
    KeyPair pair = generator.generateKeyPair ();
    privateKey = (RSAPrivateKey) pair.getPrivate ();
    byte[] modulus = ((RSAPublicKey) pair.getPublic ()).getModulus ().toByteArray ();
    byte[] exponent = ((RSAPublicKey) pair.getPublic ()).getPublicExponent ().toByteArray ();
    // Same layout as FormServer's publicKey: two 16-bit lengths, then the modulus and exponent
    // bytes as toByteArray writes them, so a leading sign byte counts in the length.
    keyParameter = StringCodec.encode (ByteBuffer.allocate (4 + modulus.length + exponent.length)
      .putShort ((short) modulus.length).putShort ((short) exponent.length)
      .put (modulus).put (exponent).array ());
  }

  private static EndtoEnd start (final String parameter) {
    EndtoEnd applet = new EndtoEnd ();
    applet.setStub (new AppletStub () {
      // Answers every parameter name with the same value, so start (null) gives the applet no key
      // parameter at all.
      public String getParameter (String name) { return (parameter); }
      public boolean isActive () { return (true); }
      public URL getDocumentBase () { return (null); }
      public URL getCodeBase () { return (null); }
      public AppletContext getAppletContext () { return (null); }
      public void appletResize (int width, int height) { }
    });
    applet.init ();
    return (applet);
  }

  /* Splits done ()'s string: the session key that the private key unwraps, then the AES blocks */
  private static byte[][] split (String done) {
    ByteBuffer sealed = ByteBuffer.wrap (StringCodec.decode (done));
    byte[] wrapped = new byte[sealed.getShort () & 0xFFFF];
    sealed.get (wrapped);
    // Raw RSA: the wrapped key is raised to the private exponent, and there is no padding to
    // strip.
    byte[] unwrapped = new BigInteger (1, wrapped)
      .modPow (privateKey.getPrivateExponent (), privateKey.getModulus ()).toByteArray ();
    byte[] key = new byte[16];
    // Right-aligns the key in 16 bytes: a key that began with two zero bytes comes back as 14
    // bytes and is copied to offsets 2 to 15.
    System.arraycopy (unwrapped, 0, key, 16 - unwrapped.length, unwrapped.length);
    byte[] blocks = new byte[sealed.remaining ()];
    sealed.get (blocks);
    return (new byte[][] {key, blocks});
  }

  @Test
  public void sealsThePairsForTheServer () {
    EndtoEnd applet = start (keyParameter);
    applet.update ("name", "Ada");
    applet.update ("", "skipped");
    applet.update ("note", null);
    applet.update ("city", "Paris");
    applet.update ("town", "Zürich");

    byte[][] sealed = split (applet.done ());
    // The expected text shows the rules: an empty name is dropped, a null value becomes an empty
    // one, order is kept, and each name and value ends in NUL.
    assertEquals ("name\0Ada\0note\0\0city\0Paris\0town\0Zürich\0",
                  new String (AesCipher.decrypt (sealed[1], sealed[0], 1)));
  }

  @Test
  public void sealsNothingWithoutAKey () {
    assertNull (start (null).done ());
    assertNull (start ("AAAA").done ());
  }

  @Test
  public void readsTheServersReply () {
    EndtoEnd applet = start (keyParameter);
    applet.update ("name", "Ada");
    byte[] key = split (applet.done ())[0];
    // A second applet seals its own form in between, and the first must still open a reply under
    // the key from its own done.
    start (keyParameter).done ();

    PairEncoder reply = new PairEncoder ();
    reply.update ("name", "Grace");
    reply.update ("city", "London");
    applet.unpack (reply.encryptBuffer (key));
    assertEquals ("Grace", applet.get ("name"));
    assertEquals ("London", applet.get ("city"));

    applet.unpack ("");
    // After an empty reply there is no pair to read, so the name the earlier reply set is gone.
    assertNull (applet.get ("name"));
  }
}
