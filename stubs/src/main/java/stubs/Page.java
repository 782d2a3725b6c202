/*
 * Stand-in for the browser with the Java plug-in and the page's script: it makes
 * the applet, hands it the server's public key as its page parameter and calls it
 * as the script would, with the stand-in server (FormServer) on the other side.
 */
package stubs;

import endtoend.EndtoEnd;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Page implements AppletStub {
  private String key;

  Page (String key) {
    this.key = key;
  }

  /* The page holds one parameter, the key, whatever name the applet asks for it under */
  public String getParameter (String name) {
    return (key);
  }

  public boolean isActive () {
    return (true);
  }

  public URL getDocumentBase () {
    return (null);
  }

  public URL getCodeBase () {
    return (null);
  }

  public AppletContext getAppletContext () {
    return (null);
  }

  public void appletResize (int width, int height) {
  }

  /* Each argument is a form field, name=value; one with no '=' is a name with a null value */
  public static void main (String[] args) throws Exception {
    FormServer server = new FormServer ();
    EndtoEnd applet = new EndtoEnd ();
    List<String> names = new ArrayList<String> ();

    applet.setStub (new Page (server.publicKey ()));
    applet.init ();

    for (String field : args) {
      int equals = field.indexOf ('=');
      String name = (equals < 0) ? field : field.substring (0, equals);
      applet.update (name, (equals < 0) ? null : field.substring (equals + 1));
      names.add (name);
    }

    String sealed = applet.done ();
    System.out.println ("done (): " + sealed);

    for (Map.Entry<String, String> pair : server.open (sealed).entrySet ()) {
      System.out.println ("server read: " + pair.getKey () + "=" + pair.getValue ());
    }

    applet.unpack (server.reply ());
    for (String name : names) {
      System.out.println ("get (" + name + "): " + applet.get (name));
    }
  }
}
