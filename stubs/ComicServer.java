import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the comic server, which is not to be had. It listens on 127.0.0.1 only and answers
 * the game's request (Comic-URL + "fn=getcomic&type=png&size=large&id=" + n) with comic data in
 * the layout the viewer parses: the fixed seven-byte header, the frame count at byte 7, the next
 * comic id and the total (big-endian 16 bits) at bytes 8 to 11, then per frame a 4-byte
 * big-endian length and that many bytes of PNG, and four zero bytes at the end (the viewer shows
 * a frame only when more data follows it). The frames are blank placeholders (plain grey); comic n has
 * 2 + n % 3 of them, comic n + 1 is next, and there are TOTAL comics.
 *
 * Start: java -cp target/classes ComicServer [port]   (port 8765 by default)
 */
public class ComicServer {
  public static final int TOTAL = 5;
  public static final int FRAME_WIDTH = 160, FRAME_HEIGHT = 200;

  /** Starts the server on port (0 picks a free one); stop it with stop(0). */
  public static HttpServer start(int port) throws IOException {
    HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
    server.createContext("/", ComicServer::answer);
    server.start();
    return server;
  }

  public static void main(String[] args) throws IOException {
    HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
    System.out.println("Comic server stand-in on http://127.0.0.1:" + server.getAddress().getPort() + "/?");
  }

  private static void answer(HttpExchange exchange) throws IOException {
    String query = exchange.getRequestURI().getQuery();
    int id = -1;
    if (query != null) {
      for (String pair : query.split("&")) {
        if (pair.startsWith("id=")) {
          try { id = Integer.parseInt(pair.substring(3)); } catch (NumberFormatException e) { id = -1; }
        }
      }
    }
    byte[] body = id >= 0 && query.contains("fn=getcomic") ? comic(id) : new byte[0];
    exchange.sendResponseHeaders(id >= 0 ? 200 : 404, body.length > 0 ? body.length : -1);
    try (OutputStream out = exchange.getResponseBody()) { out.write(body); }
  }

  /** The data of comic id. */
  public static byte[] comic(int id) throws IOException {
    int frames = 2 + id % 3;
    int next = id + 1;
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(new byte[] {(byte) 0x89, 'N', 'A', 'M', 0, 0, 0, (byte) frames,
        (byte) (next >> 8), (byte) next, (byte) (TOTAL >> 8), (byte) TOTAL});
    for (int i = 0; i < frames; i++) {
      ByteArrayOutputStream png = new ByteArrayOutputStream();
      // A plain grey frame, lighter and darker in turn, so that scrolling can be seen.
      BufferedImage frame = new BufferedImage(FRAME_WIDTH, FRAME_HEIGHT, BufferedImage.TYPE_INT_RGB);
      Graphics2D g = frame.createGraphics();
      g.setColor(i % 2 == 0 ? Color.LIGHT_GRAY : Color.GRAY);
      g.fillRect(0, 0, FRAME_WIDTH, FRAME_HEIGHT);
      g.dispose();
      ImageIO.write(frame, "png", png);
      int n = png.size();
      out.write(new byte[] {(byte) (n >> 24), (byte) (n >> 16), (byte) (n >> 8), (byte) n});
      png.writeTo(out);
    }
    out.write(new byte[4]);
    return out.toByteArray();
  }
}
