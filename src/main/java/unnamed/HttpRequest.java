/*
 * Runs one HTTP GET on its own thread, so the caller starts it and then polls state rather than
 * waiting. Headers go in through the constructor or setHeader before start, and run copies them
 * onto the connection. A 200 reply's body is collected into data before state becomes 1; any other
 * status or error sets state 2. The connection is closed after either outcome.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

// One GET of a URL on its own thread: state 0 running, 1 done (data holds the body), 2 failed.
public class HttpRequest extends Thread {
   /**
    * Volatile, so a polling thread sees the change, and since data is written first, a reader
    * seeing 1 also sees the body.
    */
   public volatile byte state;
   public byte[] data;
   private String url;
   private Hashtable headers;
   private HttpConnection connection;

   public HttpRequest(String url) {
      this(url, null, (byte)0);
   }

   // netType (CMWAP 0, CMNET 1) is only passed on: every request goes through the host's proxy setting.
   public HttpRequest(String url, Hashtable headers, byte netType) {
      this.url = url;
      // A null table becomes an empty one, so setHeader and run never need a null check.
      this.headers = headers != null ? headers : new Hashtable();
   }

   public final void setHeader(String name, String value) {
      this.headers.put(name, value);
   }

   public final void run() {
      try {
         this.connection = (HttpConnection)Connector.open(this.url);
         this.connection.setRequestMethod(HttpConnection.GET);
         Enumeration names = this.headers.keys();

         while(names.hasMoreElements()) {
            String name = (String)names.nextElement();
            this.connection.setRequestProperty(name, (String)this.headers.get(name));
         }

         // Any status but 200 is thrown with the URL and ends in state 2.
         if (this.connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new IOException(this.url);
         }

         InputStream in = this.connection.openInputStream();
         ByteArrayOutputStream body = new ByteArrayOutputStream();
         byte[] buffer = new byte[512];

         int count;
         while((count = in.read(buffer)) != -1) {
            body.write(buffer, 0, count);
         }

         in.close();
         this.data = body.toByteArray();
         this.state = 1;
      } catch (Exception e) {
         // A failure before the body is read leaves data null.
         this.state = 2;
      }

      // Runs on both paths; cancel skips the close when Connector.open itself failed.
      this.cancel();
   }

   public final void cancel() {
      try {
         if (this.connection != null) {
            this.connection.close();
         }
      } catch (IOException e) {
      }
   }
}
