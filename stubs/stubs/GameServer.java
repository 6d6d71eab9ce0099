// Stand-in for the game's server: TCP, each message int type, int length, body (big-endian), the
// high byte of type the module and bit 0x1000 set on server messages; state per connection. It
// answers what the client sends, computed from the request; it is no game engine.
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

public class GameServer implements Runnable {
   private final int port;
   private ServerSocket server;

   public GameServer(int port) {
      this.port = port;
   }

   /** Listens on a new thread; returns the port. */
   public int start() throws IOException {
      server = new ServerSocket(port);
      Thread thread = new Thread(this, "game server");
      thread.setDaemon(true);
      thread.start();
      return server.getLocalPort();
   }

   public void stop() throws IOException {
      server.close();
   }

   public void run() {
      while (!server.isClosed()) {
         try {
            Session session = new Session(server.accept());
            session.setDaemon(true);
            session.start();
         } catch (IOException e) {
            return;
         }
      }
   }

   /** One client's connection and its state. */
   static class Session extends Thread {
      final Socket socket;
      DataOutputStream out;
      String serverId;
      /** Roles of this connection: name, profession. */
      final List<String[]> roles = new ArrayList<String[]>();

      Session(Socket socket) {
         this.socket = socket;
      }

      public void run() {
         try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            out = new DataOutputStream(socket.getOutputStream());
            while (true) {
               int type = in.readInt();
               byte[] body = new byte[in.readInt()];
               in.readFully(body);
               handle(type, new DataInputStream(new ByteArrayInputStream(body)));
            }
         } catch (IOException e) {
            try {
               socket.close();
            } catch (IOException ignored) {
            }
         }
      }

      synchronized void send(int type, byte[] body) throws IOException {
         out.writeInt(type);
         out.writeInt(body.length);
         out.write(body);
         out.flush();
      }

      void sendUTF(int type, String text) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new DataOutputStream(bytes).writeUTF(text);
         send(type, bytes.toByteArray());
      }

      void handle(int type, DataInputStream body) throws IOException {
         switch (type) {
            case 0x01000011: // the chosen server
               serverId = body.readUTF();
               break;
            case 0x01000000: // log on: the role page
               sendUTF(0x01001000, rolePage());
               break;
            default:
               break;
         }
      }

      /** The role list page: a row per role (enter) and one to create a role. */
      String rolePage() {
         StringBuilder page = new StringBuilder("<form nm='role' tl='Выбор персонажа'>");
         for (String[] role : roles) {
            row(page, "g:enter:" + role[0] + ":" + role[1], role[0]);
         }
         row(page, "g:creatRole", "Создать персонажа");
         return page.append("</form>").toString();
      }

      private static void row(StringBuilder page, String command, String text) {
         page.append("<tr><td></td><td w='80%'><a pic='0' type='menu' cmd='").append(command).append("'>")
               .append(text).append("</a></td><td></td></tr>");
      }
   }

   /** Argument: the port (0 = any free port). */
   public static void main(String[] args) throws Exception {
      GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
      System.out.println("game stand-in on port " + server.start());
      Thread.currentThread().join();
   }
}
