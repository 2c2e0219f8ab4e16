import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches one URL over HTTP on its own thread. While it is still GameCanvas2.resourceReader it
 * hands the bytes to owner.receiveData, or length -1 and null when the fetch failed, and then sets
 * downloadFinished. A reader that stopReader has dropped ends silently.
 */
public final class ResourceReader extends Thread {
   public GameCanvas2 owner;
   public String url;
   public byte[] payload;
   public Object result;

   public void run() {
      byte[] data = null;
      HttpConnection conn = null;
      InputStream in = null;

      try {
         conn = (HttpConnection)Connector.open(this.url);
         if (conn.getResponseCode() == HttpConnection.HTTP_OK) {
            in = conn.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];

            int count;
            while((count = in.read(buf)) >= 0) {
               out.write(buf, 0, count);
            }

            data = out.toByteArray();
         }
      } catch (Exception e) {
         data = null;
      }

      try {
         if (in != null) {
            in.close();
         }

         if (conn != null) {
            conn.close();
         }
      } catch (Exception e) {
      }

      if (GameCanvas2.resourceReader == this) {
         if (data != null) {
            this.owner.receiveData(data.length, data);
         } else {
            this.owner.receiveData(-1, null);
         }

         GameCanvas2.downloadFinished = true;
      }
   }
}
