// Stand-in for the game's passport (sign-in) service: an HTTP proxy on 127.0.0.1 that answers the
// absolute-URI requests the client sends through -Dhttp.proxyHost/-Dhttp.proxyPort. Accounts live
// in memory. Answers are what GameScreen's poll* methods read: status byte 0 then the fields, or a
// non-zero byte and a UTF message. Anything else gets 404.
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class PassportServer implements Runnable {
   private final int port;
   private final String gameHost;
   private final int gamePort;
   private final Map<String, String> accounts = new HashMap<String, String>();
   private ServerSocket server;
   private int gatewayUsers;

   /** The server list names the game stand-in at gameHost:gamePort. */
   public PassportServer(int port, String gameHost, int gamePort) {
      this.port = port;
      this.gameHost = gameHost;
      this.gamePort = gamePort;
   }

   /** Listens on a new thread; returns the port. */
   public int start() throws IOException {
      server = new ServerSocket(port, 50, java.net.InetAddress.getByName("127.0.0.1"));
      Thread thread = new Thread(this, "passport");
      thread.setDaemon(true);
      thread.start();
      return server.getLocalPort();
   }

   public void stop() throws IOException {
      server.close();
   }

   public void addAccount(String user, String password) {
      synchronized (accounts) {
         accounts.put(user, password);
      }
   }

   public void run() {
      while (!server.isClosed()) {
         try {
            final Socket socket = server.accept();
            Thread thread = new Thread() {
               public void run() {
                  serve(socket);
               }
            };
            thread.setDaemon(true);
            thread.start();
         } catch (IOException e) {
            return;
         }
      }
   }

   private void serve(Socket socket) {
      try {
         BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), "UTF-8"));
         String line = reader.readLine();
         String header;
         while ((header = reader.readLine()) != null && header.length() > 0) {
         }
         byte[] body = line == null ? null : answer(line.split(" ")[1]);
         OutputStream out = socket.getOutputStream();
         String status = body == null ? "404 Not Found" : "200 OK";
         if (body == null) {
            body = new byte[0];
         }
         out.write(("HTTP/1.0 " + status + "\r\nContent-Type: application/octet-stream\r\nContent-Length: "
               + body.length + "\r\nConnection: close\r\n\r\n").getBytes("ISO-8859-1"));
         out.write(body);
         out.flush();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            socket.close();
         } catch (IOException e) {
         }
      }
   }

   /** The body answering a request target (absolute URI or path), or null for 404. */
   byte[] answer(String target) throws IOException {
      int scheme = target.indexOf("://");
      if (scheme >= 0) {
         int slash = target.indexOf('/', scheme + 3);
         target = slash < 0 ? "/" : target.substring(slash);
      }
      int mark = target.indexOf('?');
      String path = mark < 0 ? target : target.substring(0, mark);
      Map<String, String> query = parseQuery(mark < 0 ? "" : target.substring(mark + 1));
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(bytes);
      String user = value(query, "user");
      String password = value(query, "password");
      if (path.equals("/passport/login")) {
         String known;
         synchronized (accounts) {
            known = accounts.get(user);
         }
         if (user.length() == 0) {
            fail(out, "Введите имя пользователя!");
         } else if (known == null) {
            fail(out, "Пользователь " + user + " не найден!");
         } else if (!known.equals(password)) {
            fail(out, "Неверный пароль!");
         } else {
            out.writeByte(0);
            out.writeUTF(user);
            out.writeUTF("Сервер 1," + gameHost + "," + gamePort + ",1." + user); // the id names the account (roles)
         }
      } else if (path.endsWith("/LoginOnlineGame")) { // the operator's gateway: a user id and key for the login
         int id;
         synchronized (accounts) {
            id = ++gatewayUsers;
         }
         out.write(("userId=U" + id + "\nkey=K" + id + "\nhRet=0\n").getBytes("UTF-8"));
      } else if (path.equals("/passport/register")) {
         synchronized (accounts) {
            if (user.length() == 0) {
               fail(out, "Введите имя пользователя!");
            } else if (accounts.containsKey(user)) {
               fail(out, "Имя " + user + " уже занято!");
            } else {
               accounts.put(user, password);
               out.writeByte(0);
            }
         }
      } else if (path.equals("/passport/password")) {
         synchronized (accounts) {
            if (!accounts.containsKey(user)) {
               fail(out, "Пользователь " + user + " не найден!");
            } else if (!accounts.get(user).equals(value(query, "oldpassword"))) {
               fail(out, "Неверный старый пароль!");
            } else {
               accounts.put(user, password);
               out.writeByte(0);
            }
         }
      } else if (path.equals("/passport/listServer")) { // the visitor's server list: name, host, port, id
         out.writeByte(0);
         out.writeUTF("Сервер 1," + gameHost + "," + gamePort + ",1");
      } else if (path.equals("/passport/clientQueryBalance")) { // billing answers unpaid: balance 0
         out.writeByte(0);
         out.writeInt(0);
      } else if (path.equals("/passport/clientCharge")) {
         fail(out, "Недостаточно средств");
      } else if (path.equals("/yeePay/request")) { // GameScreen.pollChargeResult reads a UTF message only
         out.writeUTF("Оплата картой не принята");
      } else if (path.equals("/passport/ui")) {
         return uiPage(value(query, "ui"), value(query, "ban")).getBytes("UTF-8");
      } else {
         return null;
      }
      return bytes.toByteArray();
   }

   /** A billing page as plain page XML: the balance page chargeZW.xml (form chg1, item ban), else the charge choices. */
   private static String uiPage(String name, String balance) {
      if (name.equals("chargeZW.xml")) {
         return "<form nm='chg1' tl='Баланс'><tr><td w='50%'><a>Баланс:</a></td><td w='50%'><a nm='ban'>" + balance
               + "</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:send1' val='10'>Оплатить 10</a></td></tr>"
               + "<tr><td w='100%'><a type='menu' cmd='g:send1' val='50'>Оплатить 50</a></td></tr></form>";
      }
      return "<form nm='chg' tl='Пополнение'><tr><td w='100%'><a type='menu' cmd='g:chr1'>Баланс и пополнение</a></td></tr>"
            + "<tr><td w='100%'><a type='menu' cmd='g:send' val='1:0'>SMS: 100 юаньбао</a></td></tr></form>";
   }

   private static void fail(DataOutputStream out, String message) throws IOException {
      out.writeByte(1);
      out.writeUTF(message);
   }

   private static String value(Map<String, String> query, String name) {
      String value = query.get(name);
      return value == null ? "" : value;
   }

   private static Map<String, String> parseQuery(String query) throws UnsupportedEncodingException {
      Map<String, String> map = new HashMap<String, String>();
      for (String pair : query.split("&")) {
         int eq = pair.indexOf('=');
         if (eq > 0) {
            map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
         }
      }
      return map;
   }

   /** Arguments: port (0 = any free port) and the game stand-in's port (default 7000), host 127.0.0.1. */
   public static void main(String[] args) throws Exception {
      int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
      int gamePort = args.length > 1 ? Integer.parseInt(args[1]) : 7000;
      PassportServer server = new PassportServer(port, "127.0.0.1", gamePort);
      System.out.println("passport stand-in on port " + server.start());
      Thread.currentThread().join();
   }
}
