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
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.DeflaterOutputStream;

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

   /** Stops listening and closes every connection, as when the stand-in's process ends. */
   public void stop() throws IOException {
      server.close();
      for (Session session : SESSIONS) {
         session.socket.close();
      }
   }

   public void run() {
      while (!server.isClosed()) {
         try {
            Session session = new Session(server.accept());
            SESSIONS.add(session);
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
      /** The role chosen on the role page (its page, then enter or delete), the one in the world. */
      Role role;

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
            SESSIONS.remove(this);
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

      // Skills: four skills a profession, the same tree: 0 an instant attack leading to 1 (a cast
      // attack on the target's point, from level 2 of 0); 2 an instant self support leading to 3 (passive).
      // Per skill: maxLevel, requiredLevel, typeIndex (0 passive, 1 attack, 2 support), castSeconds, cooldown,
      // manaCost, parentIndex, parentLevel, targetType, targetCondition, rangeType, effectId, unlocked skill (-1 none).
      static final int[][] SKILL_TABLE = {{5, 1, 1, 0, 5, 5, -1, 0, 2, 1, 2, 3, 1}, {5, 1, 1, 2, 10, 10, 0, 2, 3, 1, 2, 3, -1},
            {5, 1, 2, 0, 8, 5, -1, 0, 0, 2, 0, 102, 3}, {3, 1, 0, 0, 0, 0, 2, 1, 0, 2, 0, 102, -1}};
      static final String[][] SKILL_NAMES = {{"Меткий выстрел", "Град стрел", "Зоркость", "Лёгкая рука"},
            {"Удар щитом", "Вихрь", "Стойкость", "Крепкие мышцы"}, {"Укол", "Удар в спину", "Тень", "Ловкость рук"},
            {"Кара", "Святой огонь", "Исцеление", "Молитва"}, {"Искра", "Огненный шар", "Щит маны", "Мудрость"}};

      /** The body of 0x07001004 for a profession: short n, n bytes of the packed skill list (MAPFORMAT.md). */
      static byte[] skillList(int profession) throws IOException {
         ByteArrayOutputStream raw = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(raw);
         out.writeByte(SKILL_TABLE.length);
         for (int i = 0; i < SKILL_TABLE.length; i++) {
            int[] s = SKILL_TABLE[i];
            out.writeByte(i);
            out.writeUTF(SKILL_NAMES[profession][i]);
            out.writeUTF(new String[] {"Пассивное", "Атака", "Поддержка"}[s[2]] + " умение, уровни до " + s[0]);
            out.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2], (byte) s[3]});
            out.writeShort(s[4]);
            out.writeShort(s[5]);
            out.writeShort(100 + profession * 4 + i);
            out.write(new byte[] {(byte) s[6], (byte) s[7], -1, (byte) s[8], (byte) s[9], (byte) s[10]});
            out.writeShort(s[11]);
            out.write(s[12] < 0 ? new byte[] {0} : new byte[] {1, (byte) s[12]});
         }
         ByteArrayOutputStream packed = new ByteArrayOutputStream();
         DeflaterOutputStream zip = new DeflaterOutputStream(packed);
         zip.write(raw.toByteArray());
         zip.close();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         new DataOutputStream(bytes).writeShort(packed.size());
         packed.writeTo(bytes);
         return bytes.toByteArray();
      }

      /** The role's skill list 0x07001004, then its levels and points 0x07001000. */
      void sendSkills(int profession) throws IOException {
         send(0x07001004, skillList(profession));
         sendSkillLevels();
      }

      void sendSkillLevels() throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         bytes.write(role.skillPoints);
         bytes.write(0);
         bytes.write(role.skillLevels);
         send(0x07001000, bytes.toByteArray());
      }

      /** An attack skill hits as an attack does, harder with its level; others only show their effect on the target. */
      void castSkill(int id, long targetId) throws IOException {
         int[] s = SKILL_TABLE[id];
         if (s[2] == 1) {
            answerAttack(targetId, 10 * role.level + 5 * role.skillLevels[id]);
            return;
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(role.id);
         out.writeLong(targetId);
         out.writeByte(s[11]);
         send(0x07001001, bytes.toByteArray());
      }

      /** 0x07000000 learn: byte n, then (byte id, byte new level) pairs; each raise within max, points, parent. */
      void learnSkills(DataInputStream body) throws IOException {
         int count = body.readByte();
         for (int i = 0; i < count && body.available() >= 2; i++) {
            int id = body.readByte();
            int level = body.readByte();
            int[] s = SKILL_TABLE[id];
            int cost = level - role.skillLevels[id];
            if (cost > 0 && cost <= role.skillPoints && level <= s[0] && (s[6] < 0 || role.skillLevels[s[6]] >= s[7])) {
               role.skillPoints -= cost;
               role.skillLevels[id] = (byte) level;
            }
         }
         sendSkillLevels();
      }

      void handle(int type, DataInputStream body) throws IOException {
         switch (type) {
            case 0x01000011: // the chosen server
               serverId = body.readUTF();
               break;
            case 0x01000000: // log on: the role page
               sendUTF(0x01001000, rolePage());
               break;
            case 0x01000002: // create a role (creatRole.xml)
               createRole(body.readUTF());
               break;
            case 0x01000006: // a role chosen on the role page
               chooseRole(body.readUTF());
               break;
            case 0x01000004: // delete the chosen role (g:del)
               deleteRole();
               break;
            case 0x01000003: // enter the world with the chosen role (g:enter)
               if (role != null) {
                  enter();
               }
               break;
            case 0x02000002: // the map is loaded
               if (role != null) {
                  placePlayer();
               }
               break;
            case 0x03000000: // the player's position: int x, int y, world pixels
               if (role != null) {
                  moveTo(body.readInt(), body.readInt());
               }
               break;
            case 0x02000001: // the player stands on a map object: through its portal
               if (role != null) {
                  portal();
               }
               break;
            case 0x02000003: // the world map
               worldMap();
               break;
            case 0x07000000: // learn skills
               if (role != null) {
                  learnSkills(body);
               }
               break;
            case 0x07000001: // a skill cast on the target: byte skill, long target; empty without a target
               if (role != null && body.available() >= 9) {
                  castSkill(body.readByte(), body.readLong());
               }
               break;
            case 0x12000000: // chat on a channel
               chat(body.readByte(), body.readUTF());
               break;
            case 0x12000001: // private chat
               privateChat(body.readLong(), body.readUTF());
               break;
            case 0x12000002: // chat filters
               body.readFully(filters);
               break;
            case 0x03000004: // settings: the auto-use thresholds, byte health %, byte mana %
               body.readFully(autoUse);
               break;
            case 0x03000007: // settings: the options 13..20, a byte each
               body.readFully(options);
               break;
            case 0x0A000001: // team: invite a player
            case 0x0A000002: // team: remove a member (member menu)
            case 0x0A000003: // team: make a member the captain (member menu)
            case 0x0A000004: // team: leave
               team(type, body.readUTF());
               break;
            case 0x05000000: // attack the target (units, menus, combat, revive)
            case 0x0C000001: // an NPC's menu
            case 0x0C000002: // a row of an NPC's page
            case 0x04000010: // look at a unit (leftMenu1..3)
            case 0x05000010: // duel (leftMenu2)
            case 0x15000008: // duel (quick action 73) on the last unit this client named: it sends no selection
            case 0x06000018: // an object tapped or stood on
            case 0x01000009: // revive (deathatn.xml, g:exit:1)
               units(type, body);
               break;
            case 0x0100000F: // charge in the world: the balance page, billing unpaid (balance 0)
               sendUTF(0x01001000, "<form nm='chg1' tl='Баланс'><tr><td w='50%'><a>Баланс:</a></td><td w='50%'>"
                     + "<a nm='ban'>0</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:send1' val='10'>Оплатить 10</a></td></tr></form>");
               break;
            case 0x01000005: // a visitor connects: a guest player
               guest();
               break;
            case 0x01000007: // the guest registers (guestReg.xml): name, password, password again
               registerGuest(body.readUTF(), body.readUTF(), body.readUTF());
               break;
            case 0x01000001: // leaving the world (g:exit:0)
               logout();
               break;
            case 0x06000019: // the potions 0, 1, 2 (quick actions 60..62); 3 leaves a mode (g:exit:3)
               if (role != null) {
                  chooseMode(body.readByte());
               }
               break;
            case 0x03000002: // the quick actions that ask: Герой 53, Сумка 55, Рейтинг 57, Друзья 51,
            case 0x09000004: // Задания 52, Магазин 56, Почта 64, Семья 70, Отдых 50 (sit; stand up in state 9)
            case 0x17000000:
            case 0x11000009:
            case 0x06000000:
            case 0x0B000005:
            case 0x0C000003:
            case 0x0D000000:
            case 0x08000004:
            case 0x08000001:
               if (role != null) {
                  quickAction(type);
               }
               break;
            case 0x15000002: // control of the target avatar (leftMenu3.xml): long id
            case 0x15000001: // back to the body (main menu): int x, int y of the avatar
               avatar(type, body);
               break;
            case 0x20000000: // call the pet (quick action 74)
            case 0x20000001: // send the pet away (74 with a pet)
            case 0x2000000E: // an order to the pet (75): the target's long id, or empty
            case 0x20000004: // the pet's name (its name page)
               pet(type, body);
               break;
            default:
               break;
         }
      }

      // Guests and leaving.
      /** 0x01000005: a guest role (id below 0, so the client makes it kind 4) and its page to enter the world. */
      void guest() throws IOException {
         synchronized (ACCOUNTS) {
            role = new Role(-nextRoleId, "Гость" + nextRoleId++, 0);
         }
         sendUTF(0x01001000, "<form nm='guest' tl='Гость'><tr><td w='100%'><a>Вы играете как " + role.name
               + "</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:enter:" + role.name + ":0'>Войти в игру</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:back'>Назад</a></td></tr></form>");
      }

      /**
       * 0x01000007: checks the guest's new account and registers it at the passport stand-in; the guest's role
       * becomes the account's, with an account's id (the player again, 0x03001000: the client makes it registered).
       */
      void registerGuest(String name, String password, String again) throws IOException {
         String problem = name.length() == 0 || password.length() == 0 ? "Введите имя и пароль!"
               : !password.equals(again) ? "Пароли не совпадают!" : role == null || role.id >= 0 ? "Регистрация только для гостя!" : null;
         if (problem == null) {
            DataInputStream answer = new DataInputStream(new java.net.URL("http://127.0.0.1:" + passportPort + "/passport/register?user="
                  + java.net.URLEncoder.encode(name, "UTF-8") + "&password=" + java.net.URLEncoder.encode(password, "UTF-8")).openStream());
            problem = answer.readByte() == 0 ? null : answer.readUTF();
            answer.close();
         }
         if (problem != null) {
            sendUTF(0x01001001, problem);
            return;
         }
         synchronized (ACCOUNTS) {
            role.id = nextRoleId++;
            serverId = "1." + name; // the account's server id, as the passport names it at log-on (server 1)
            roles().add(role);
         }
         sendPlayer();
         sendUTF(0x01001001, "Учётная запись " + name + " создана.");
      }

      /** 0x01000001: the player leaves the world (the client closes the connection next). */
      void logout() {
         if (role != null) {
            LOGOUTS.add(role.name);
         }
         role = null;
      }

      /**
       * 0x06000019: 0 a healing potion (health, 0x03001003), 1 a mana potion (energy, 0x03001006), 2 an antidote
       * (a message); 3 leaves the special mode or rest (the player's state back to 0), its message ends the busy state.
       */
      void chooseMode(int mode) throws IOException {
         if (mode == 0) {
            role.health = Math.min(role.maxHealth, role.health + 30);
            sendValues(0x03001003, 0, role.health, role.maxHealth);
         } else if (mode == 1) {
            role.energy = Math.min(role.maxEnergy, role.energy + 20);
            sendValues(0x03001006, 0, role.energy);
         } else if (mode == 2) {
            sendUTF(0x01001001, "Вы не отравлены");
         } else if (mode == 3) {
            send(0x03001005, new byte[] {0});
            sendUTF(0x01001001, "Вы вышли из режима");
         }
      }

      /** The quick actions that mark the client busy: each answer is a page or a message, from what the stand-in holds. */
      void quickAction(int type) throws IOException {
         List<String> lines = new ArrayList<String>();
         if (type == 0x03000002) {
            lines.add(PROFESSIONS[role.profession] + ", уровень " + role.level);
            lines.add("Опыт: " + role.exp + "/" + 100 * role.level);
            lines.add("Здоровье: " + role.health + "/" + role.maxHealth);
            lines.add("Энергия: " + role.energy + "/" + role.maxEnergy);
            sendUTF(0x01001000, page("hero", role.name, lines));
         } else if (type == 0x09000004) {
            lines.add("Монеты: " + role.coins);
            sendUTF(0x01001000, page("bag", "Сумка", lines));
         } else if (type == 0x17000000) {
            List<Role> all = new ArrayList<Role>(); // the roles of all accounts, highest level first
            synchronized (ACCOUNTS) {
               for (List<Role> roles : ACCOUNTS.values()) {
                  for (Role each : roles) {
                     int at = 0;
                     while (at < all.size() && all.get(at).level >= each.level) {
                        at++;
                     }
                     all.add(at, each);
                  }
               }
            }
            for (Role each : all) {
               lines.add(lines.size() + 1 + ". " + each.name + ", ур. " + each.level);
            }
            sendUTF(0x01001000, page("rank", "Рейтинг", lines));
         } else if (type == 0x11000009) {
            for (Session other : SESSIONS) {
               if (other != this && other.role != null) {
                  lines.add(other.role.name + ", ур. " + other.role.level);
               }
            }
            for (Mob mob : mobs) {
               if (mob.kind == 0) {
                  lines.add(mob.name + ", ур. " + mob.level);
               }
            }
            sendUTF(0x01001000, page("friend", "Игроки в мире", lines));
         } else if (type == 0x0B000005) {
            lines.add("Товаров нет");
            sendUTF(0x01001000, page("shop", "Магазин", lines));
         } else if (type == 0x08000004 || type == 0x08000001) {
            send(0x03001005, new byte[] {(byte) (type == 0x08000004 ? 9 : 0)});
            sendUTF(0x01001001, type == 0x08000004 ? "Вы сели отдохнуть" : "Вы встали");
         } else {
            sendUTF(0x01001001, type == 0x06000000 ? "У вас нет заданий" : type == 0x0C000003 ? "Писем нет" : "Вы не состоите в семье");
         }
      }

      /** A page of plain lines. */
      static String page(String name, String title, List<String> lines) {
         StringBuilder page = new StringBuilder("<form nm='" + name + "' tl='" + title + "'>");
         for (String line : lines) {
            page.append("<tr><td w='100%'><a>").append(line).append("</a></td></tr>");
         }
         return page.append("</form>").toString();
      }

      /** The role list page: a row per role of the account (its page) and one to create a role. */
      String rolePage() {
         StringBuilder page = new StringBuilder("<form nm='role' tl='Выбор персонажа'>");
         synchronized (ACCOUNTS) {
            for (Role role : roles()) {
               row(page, "r:01000006:" + role.name, role.name + ", " + PROFESSIONS[role.profession] + ", ур. " + role.level);
            }
         }
         row(page, "g:creatRole", "Создать персонажа");
         row(page, "g:back", "Назад"); // closes the connection, back to the title
         return page.append("</form>").toString();
      }

      /** The account's roles; the account is the server id the client named first (0x01000011). */
      List<Role> roles() {
         synchronized (ACCOUNTS) {
            List<Role> roles = ACCOUNTS.get(String.valueOf(serverId));
            if (roles == null) {
               ACCOUNTS.put(String.valueOf(serverId), roles = new ArrayList<Role>());
            }
            return roles;
         }
      }

      /** 0x01000002 "profession:name" from creatRole.xml: stores the role, answers the updated role page. */
      void createRole(String request) throws IOException {
         int colon = request.indexOf(':');
         String name = request.substring(colon + 1).trim();
         String problem = name.length() == 0 || name.length() > 12 ? "Имя: от 1 до 12 букв или цифр!" : null;
         for (int i = 0; i < name.length(); i++) {
            if (!Character.isLetterOrDigit(name.charAt(i))) {
               problem = "Имя: только буквы и цифры!";
            }
         }
         synchronized (ACCOUNTS) {
            for (List<Role> roles : ACCOUNTS.values()) {
               for (Role role : roles) {
                  if (problem == null && role.name.equalsIgnoreCase(name)) {
                     problem = "Имя " + name + " уже занято!";
                  }
               }
            }
            if (problem == null) {
               roles().add(new Role(nextRoleId++, name, Integer.parseInt(request.substring(0, colon))));
            }
         }
         if (problem != null) { // the message with the ways on: another name, back to the roles
            sendUTF(0x01001000, "<form nm='roleMsg' tl='Сообщение'><tr><td w='100%'><a nm='text'>" + problem + "</a></td></tr>"
                  + "<tr><td w='100%'><a type='menu' cmd='g:creatRole'>Другое имя</a></td></tr>"
                  + "<tr><td w='100%'><a type='menu' cmd='r:01000000'>К персонажам</a></td></tr></form>");
         } else {
            sendUTF(0x01001000, rolePage());
         }
      }

      /** 0x01000006 name: chooses the role and answers its page (enter, delete). */
      void chooseRole(String name) throws IOException {
         role = null;
         synchronized (ACCOUNTS) {
            for (Role each : roles()) {
               if (each.name.equals(name)) {
                  role = each;
               }
            }
         }
         if (role == null) {
            sendUTF(0x01001001, "Персонаж " + name + " не найден!");
            return;
         }
         String command = ":" + role.name + ":" + role.profession + "'>";
         sendUTF(0x01001000, "<form nm='roleInfo' tl='" + role.name + "'><tr><td w='100%'><a>" + PROFESSIONS[role.profession]
               + ", уровень " + role.level + "</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:enter" + command
               + "Войти в игру</a></td></tr><tr><td w='100%'><a type='menu' cmd='g:del" + command
               + "Удалить персонажа</a></td></tr></form>");
      }

      /** 0x01000004 (g:del): deletes the chosen role and answers the updated role page. */
      void deleteRole() throws IOException {
         synchronized (ACCOUNTS) {
            roles().remove(role);
         }
         role = null;
         sendUTF(0x01001000, rolePage());
      }

      /** 0x01000003 (g:enter): the chosen role enters: its skills with their levels, the player and its map (the first time after 0x01001002). */
      void enter() throws IOException {
         sendSkills(role.profession);
         sendPlayer();
         if (!role.entered) {
            role.entered = true;
            send(0x01001002, new byte[0]);
         }
         send(0x02001000, MAPS[role.map].message());
      }

      /** 0x03001000: the player (its id below 0 a guest). */
      void sendPlayer() throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(role.exp);
         out.writeInt(100 * role.level);
         out.writeLong(role.id);
         out.write(new byte[] {1, 0, 0}); // team, -, avatar
         out.writeShort(role.level);
         out.writeUTF(role.name);
         out.writeInt(role.health);
         out.writeInt(role.energy);
         out.writeInt(role.maxHealth);
         out.writeInt(role.maxEnergy);
         out.write(new byte[] {(byte) (role.health > 0 ? 0 : 2), 4, (byte) role.profession, 40}); // state, step, weapon type, range
         out.writeUTF(STATS[role.profession]);
         send(0x03001000, bytes.toByteArray());
      }

      /** 0x02000002 (the client loaded the map): the player's position there, then the map's units. */
      void placePlayer() throws IOException {
         leaveAvatar();
         Area area = MAPS[role.map];
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeInt(area.pixelX(role.first, role.second));
         out.writeInt(area.pixelY(role.first, role.second));
         send(0x03001001, bytes.toByteArray());
         sendUnits();
         sendPet();
      }

      // Moving and the world map.
      /** 0x03000000: keeps the tile under the world pixel (x, y) of the player's map, computed as the client does. */
      void moveTo(int x, int y) {
         int dx = (x - (32 * MAPS[role.map].rows[0].length() >> 1)) * 16 / 32;
         role.first = (y + dx) / 16;
         role.second = (y - dx) / 16;
      }

      /** 0x02000001: through the portal whose 2x2 tiles the player stands on to its map; the client loads it, then 0x02000002 places it. */
      void portal() throws IOException {
         for (int[] portal : MAPS[role.map].portals) {
            if (role.first - portal[0] >= 0 && role.first - portal[0] <= 1 && role.second - portal[1] >= 0 && role.second - portal[1] <= 1) {
               role.map = portal[2];
               role.first = portal[3];
               role.second = portal[4];
               send(0x02001000, MAPS[role.map].message());
               return;
            }
         }
         sendUTF(0x01001001, "Здесь нет прохода");
      }

      /** 0x02001001: a title and the maps as regions at points of the 240x320 screen, the first lower left. */
      void worldMap() throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF("Карта мира");
         out.writeShort(MAPS.length);
         for (int i = 0; i < MAPS.length; i++) {
            out.writeUTF(MAPS[i].name);
            out.writeShort(70 + 100 * i);
            out.writeShort(200 - 80 * i);
         }
         send(0x02001001, bytes.toByteArray());
      }

      // Units and combat: this client's units of the map it is on (killed ones stay gone
      // until it changes map), menus of units, fights.
      final List<Mob> mobs = new ArrayList<Mob>();
      int mobsMap = -1;
      /** The unit this client named last (attack, menu, look, duel, object): the duel of quick action 73 takes it. */
      long target;
      java.util.Timer fights;
      static final long COURIER = 1199;

      /** Sends the units of the player's map (0x04001000), made anew when the map changed. */
      synchronized void sendUnits() throws IOException {
         if (mobsMap != role.map) {
            mobsMap = role.map;
            mobs.clear();
            for (Npc npc : MAPS[role.map].units) {
               mobs.add(new Mob(2, npc.id, npc.name, npc.first, npc.second, npc.level, npc.health, npc.model, npc.hostile, 0));
            }
            if (role.map == 0) {
               mobs.add(new Mob(0, 1101, "Ратибор", 5, 5, 3, 120, 1, false, 1)); // a player of the same team
               mobs.add(new Mob(0, 1102, "Всеслава", 7, 5, 4, 110, 2, false, 2)); // of another team
               mobs.add(new Mob(1, 1103, "Сундук", 6, 1, 1, 1, 5, false, 0));
               mobs.add(new Mob(3, 1104, "Дух Ратибора", 4, 2, 3, 60, 3, false, 1101)); // controlled by 1101
               mobs.add(new Mob(3, 1106, "Дух Всеславы", 8, 2, 4, 60, 2, false, 1102)); // of another team: only watched
               mobs.add(new Mob(2, 1105, "Вурдалак", 10, 5, 10, 500, 4, true, 0));
            }
         }
         for (Mob mob : mobs) {
            sendUnit(mob);
         }
         if (mob(1101) != null) {
            sendChange(0x0400100C, 1101, "Защитник деревни");
            sendChange(0x0400100D, 1101, "Русь");
         }
         if (mob(1001) != null) {
            sendChange(0x0400100A, 1001, "Путник, загляни ко мне!");
         }
      }

      /**
       * A change of a unit: its id, then a UTF (0x0400100B text, 0x0400100C title, 0x0400100D tag, 0x0400100A
       * label after a byte), a short (0x04001003 level, 0x0400100F action) or a byte (0x0400100E step).
       */
      void sendChange(int type, long id, Object value) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(id);
         if (type == 0x0400100A) {
            out.writeByte(0);
         }
         if (value instanceof String) {
            out.writeUTF((String) value);
         } else if (type == 0x04001003 || type == 0x0400100F) {
            out.writeShort((Integer) value);
         } else {
            out.writeByte((Integer) value);
         }
         send(type, bytes.toByteArray());
      }

      /** 0x04001000: kind, the common fields, then a player's team, profession, gender or an avatar's controller, role. */
      void sendUnit(Mob mob) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(mob.kind);
         out.writeLong(mob.id);
         out.writeUTF(mob.name);
         out.writeInt(MAPS[role.map].pixelX(mob.first, mob.second));
         out.writeInt(MAPS[role.map].pixelY(mob.first, mob.second));
         out.writeByte(0);
         out.writeShort(mob.level);
         out.writeInt(mob.health);
         out.writeInt(mob.maxHealth);
         out.writeInt(10);
         out.writeInt(10);
         out.writeShort(mob.model);
         out.writeBoolean(mob.hostile);
         if (mob.kind == 0) {
            out.write(new byte[] {(byte) mob.extra, 1, 0});
         } else if (mob.kind == 3) {
            out.writeLong(mob.extra);
            out.writeByte(mob.model);
         }
         send(0x04001000, bytes.toByteArray());
      }

      /** A message of a long id (if not 0) and ints. */
      void sendValues(int type, long id, int... values) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         if (id != 0) {
            out.writeLong(id);
         }
         for (int value : values) {
            out.writeInt(value);
         }
         send(type, bytes.toByteArray());
      }

      Mob mob(long id) {
         for (Mob mob : mobs) {
            if (mob.id == id) {
               return mob;
            }
         }
         return null;
      }

      /** The requests about units: attack, an NPC's page and its rows, look, duel, an object, revive. */
      synchronized void units(int type, DataInputStream body) throws IOException {
         if (role == null) {
            return;
         }
         if (type == 0x05000000) {
            if (body.available() >= 8) {
               answerAttack(target = body.readLong(), 10 * role.level);
            }
            return;
         } else if (type == 0x01000009) { // g:exit:1 on the death page: alive again, the client loads the map again
            role.health = role.maxHealth;
            sendValues(0x03001003, 0, role.health, role.maxHealth);
            send(0x03001005, new byte[] {0});
            send(0x02001000, MAPS[role.map].message());
            return;
         }
         Mob mob = type == 0x0C000001 || type == 0x06000018 ? mob(body.readLong()) : mob(target);
         String[] args = type == 0x0C000002 || type == 0x04000010 || type == 0x05000010 ? body.readUTF().split(":") : null;
         if (args != null) {
            mob = mob(Long.parseLong(args[args.length - 1]));
         }
         if (mob == null) {
            sendUTF(0x01001001, "Здесь никого нет");
            return;
         }
         target = mob.id;
         if (type == 0x0C000001) {
            Mob other = null; // another NPC of the map, one that is not hostile if there is such
            for (Mob each : mobs) {
               if (each.kind == 2 && each != mob && (other == null || other.hostile && !each.hostile)) {
                  other = each;
               }
            }
            sendUTF(0x01001000, "<form nm='npc' tl='" + mob.name + "' w='180' h='116'><a type='menu'>Здравствуй, " + role.name
                  + "!</a><a type='menu' cmd='r:C000002:1:" + mob.id + "'>Позвать гонца</a><a type='menu' cmd='r:C000002:2:"
                  + mob.id + "'>Гонец, ко мне</a><a type='menu' cmd='r:C000002:3:" + mob.id + "'>Отпустить гонца</a>"
                  + (other == null ? "" : "<a type='menu' cmd='g:lookNpc:" + other.second + "," + other.first + "'>Где " + other.name + "?</a>")
                  + "</form>");
         } else if (type == 0x0C000002) {
            courier(args[0], mob);
         } else if (type == 0x04000010) {
            sendChange(0x0400100B, mob.id, role.name + ", что-то нужно?");
            sendUTF(0x01001000, "<form nm='look' tl='" + mob.name + "' w='160' h='64'><a type='menu'>Уровень: " + mob.level
                  + "</a><a type='menu'>Здоровье: " + mob.health + "/" + mob.maxHealth + "</a></form>");
         } else if (type == 0x05000010 || type == 0x15000008) {
            mob.hostile = true;
            sendUnit(mob);
            sendChange(0x0400100F, mob.id, 102);
            sendUTF(0x01001001, mob.name + " принимает вызов!");
         } else if (type == 0x06000018) {
            int coins = mob.health > 0 ? 10 * mob.level : 0;
            sendUTF(0x01001001, mob.name + (mob.health > 0 ? ": вы нашли " + coins + " монет" : " пуст"));
            role.coins += coins;
            mob.health = 0;
         }
      }

      /** The NPC's page rows (0x0C000002 "row:npc id"): 1 calls the courier beside the NPC, 2 sends it beside the player, 3 dismisses it. */
      void courier(String row, Mob npc) throws IOException {
         Mob courier = mob(COURIER);
         if (row.equals("1") && courier == null) {
            mobs.add(courier = new Mob(2, COURIER, "Гонец", npc.first, npc.second + 1, 1, 30, 1, false, 0));
            sendUnit(courier);
            sendUTF(0x01001001, "Гонец пришёл");
         } else if (row.equals("2") && courier != null) {
            courier.first = role.first;
            courier.second = role.second + 1;
            sendChange(0x0400100E, COURIER, 8); // runs
            sendValues(0x04001002, COURIER, MAPS[role.map].pixelX(courier.first, courier.second),
                  MAPS[role.map].pixelY(courier.first, courier.second));
            sendUTF(0x01001001, "Гонец идёт к вам");
         } else if (row.equals("3") && courier != null) {
            mobs.remove(courier);
            sendValues(0x04001001, COURIER);
            sendUTF(0x01001001, "Гонец ушёл");
         } else {
            sendUTF(0x01001001, courier == null ? "Гонца нет" : "Гонец уже здесь");
         }
      }

      /**
       * An attack on a hostile unit: the hit (0x05001000) and its HP (0x04001004); at 0 its removal and the
       * player's experience (0x03001004, or 0x03001002 on a new level); otherwise it fights back from now on.
       */
      synchronized void answerAttack(long targetId, int damage) throws IOException {
         Mob mob = mob(targetId);
         if (mob == null || !mob.hostile || role.health <= 0) {
            return;
         }
         mob.health = Math.max(0, mob.health - damage);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(mob.id);
         out.writeByte(3); // the hit mark for 1 s
         out.writeInt(1);
         send(0x05001000, bytes.toByteArray());
         sendValues(0x04001004, mob.id, mob.health, mob.maxHealth);
         if (mob.health > 0) {
            mob.provoked = true;
            if (fights == null) {
               fights = new java.util.Timer(true);
               fights.schedule(new java.util.TimerTask() {
                  public void run() {
                     try {
                        fight();
                     } catch (IOException e) {
                        cancel();
                     }
                  }
               }, 2000, 2000);
            }
            return;
         }
         mobs.remove(mob);
         sendValues(0x04001001, mob.id);
         role.exp += 10 * mob.level;
         if (role.exp < 100 * role.level) {
            sendValues(0x03001004, 0, role.exp);
            return;
         }
         role.exp -= 100 * role.level++;
         bytes.reset();
         out.writeShort(role.level);
         out.writeInt(role.exp);
         out.writeInt(100 * role.level);
         send(0x03001002, bytes.toByteArray());
      }

      /** Every 2 s each unit the player hit hits back (0x05001001, the player's HP 0x03001003); at 0 HP death (state 2). */
      synchronized void fight() throws IOException {
         for (Mob mob : mobs) {
            if (mob.provoked && role.health > 0) {
               role.health = Math.max(0, role.health - 5 * mob.level);
               ByteArrayOutputStream bytes = new ByteArrayOutputStream();
               DataOutputStream out = new DataOutputStream(bytes);
               out.writeLong(mob.id);
               out.writeByte(3);
               out.writeInt(1);
               send(0x05001001, bytes.toByteArray());
               sendValues(0x03001003, 0, role.health, role.maxHealth);
               petDefends(mob.id);
               if (role.health == 0) {
                  send(0x03001005, new byte[] {2});
                  sendChange(0x04001003, mob.id, ++mob.level); // the winner grows
               }
            }
            mob.provoked &= role.health > 0;
         }
      }

      // Avatars and pets.
      /** The avatar this client controls or watches; the player's pet (its id, 0 none) and the name given to it. */
      Mob avatar;
      long pet;
      String petName;

      /**
       * 0x15000002 (the avatar's menu; its id): control passes to the avatar (0x15001000), which takes the
       * player's look (0x15001001); the player's state 11 (0x03001005) keeps the keys off its body. Another
       * team's player's avatar is only watched: state 12 locks it. 0x15000001 (the main menu; the avatar's
       * place): control back to the player.
       */
      synchronized void avatar(int type, DataInputStream body) throws IOException {
         if (role == null) {
            return;
         }
         if (type == 0x15000001) {
            if (avatar == null) {
               sendUTF(0x01001001, "Вы и так в своём теле");
               return;
            }
            int first = role.first, second = role.second;
            moveTo(body.readInt(), body.readInt());
            avatar.first = role.first;
            avatar.second = role.second;
            role.first = first;
            role.second = second;
            leaveAvatar();
            sendUTF(0x01001001, "Вы вернулись в тело");
            return;
         }
         Mob mob = mob(body.readLong());
         if (mob == null || mob.kind != 3 || avatar != null) {
            sendUTF(0x01001001, avatar != null ? "Сначала вернитесь в тело" : "Здесь нет облика");
            return;
         }
         avatar = mob;
         Mob owner = mob(mob.extra);
         boolean watch = owner != null && owner.extra != 1; // not of the player's team (1, sent by enter)
         send(0x03001005, new byte[] {(byte) (watch ? 12 : 11)}); // the body left behind takes no keys
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(mob.id);
         out.writeUTF(mob.name);
         out.writeInt(MAPS[role.map].pixelX(mob.first, mob.second));
         out.writeInt(MAPS[role.map].pixelY(mob.first, mob.second));
         out.writeByte(0);
         out.writeShort(mob.level);
         out.writeInt(mob.health);
         out.writeInt(mob.maxHealth);
         out.writeInt(10);
         out.writeInt(10);
         out.writeShort(mob.model);
         out.writeBoolean(false);
         out.writeLong(watch ? mob.extra : role.id); // its controller
         out.writeByte(mob.model);
         send(0x15001000, bytes.toByteArray());
         if (!watch) {
            avatarRole(mob.id, role.profession);
         }
      }

      /** 0x15001001: the avatar's role (its look). */
      void avatarRole(long id, int value) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(id);
         out.writeByte(value);
         send(0x15001001, bytes.toByteArray());
      }

      /** Control back to the player (0x04001005, mode 0 also ends state 12) at its own place (0x03001001); the avatar in its own look. */
      void leaveAvatar() throws IOException {
         if (avatar == null) {
            return;
         }
         avatarRole(avatar.id, avatar.model);
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(role.id);
         out.writeByte(0);
         send(0x04001005, bytes.toByteArray());
         sendValues(0x03001001, 0, MAPS[role.map].pixelX(role.first, role.second), MAPS[role.map].pixelY(role.first, role.second));
         avatar = null;
      }

      /**
       * The pet requests: 74 calls the pet (0x20001000 beside the player; the first time a page to name it) or
       * sends it away (0x20001002); 75 sets it on a hostile target (0x05001002; its bite hits as an attack) or,
       * with no such target, calls it back (0x20001003); the name page names it (0x20001005 the given name,
       * 0x20001004 the name shown) and answers with a message.
       */
      synchronized void pet(int type, DataInputStream body) throws IOException {
         if (role == null) {
            return;
         }
         if (type == 0x20000000 && pet == 0) {
            pet = 1000000 + role.id;
            sendPet();
            if (petName == null) {
               sendUTF(0x01001000, "<form nm='pet' tl='Питомец' w='180' h='84'><tr><td w='100%'><a>Назовите питомца:</a></td></tr>"
                     + "<tr><td w='100%'><i nm='name' t='c' len='12'/></td></tr>"
                     + "<tr><td w='100%'><a type='menu' cmd='r:20000004'>Готово</a></td></tr></form>");
            }
         } else if (type == 0x20000001 && pet != 0) {
            sendValues(0x20001002, pet);
            pet = 0;
         } else if (type == 0x2000000E && pet != 0) {
            Mob mob = body.available() >= 8 ? mob(body.readLong()) : null;
            if (mob != null && mob.hostile) {
               petDefends(mob.id);
               answerAttack(mob.id, 5 * role.level);
            }
            if (mob == null || !mobs.contains(mob) || !mob.hostile) {
               sendValues(0x20001003, pet);
            }
         } else if (type == 0x20000004) {
            String name = body.readUTF().trim();
            if (pet == 0 || name.length() == 0) {
               sendUTF(0x01001001, pet == 0 ? "У вас нет питомца" : "Введите имя питомца!");
               return;
            }
            petName = name;
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(pet);
            out.writeUTF(name);
            send(0x20001005, bytes.toByteArray());
            send(0x20001004, bytes.toByteArray());
            sendUTF(0x01001001, "Питомца зовут " + name);
         }
      }

      /** 0x20001000: the pet beside the player: its id, the owner's, name, model, level, health, max health. */
      void sendPet() throws IOException {
         if (pet == 0) {
            return;
         }
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeLong(pet);
         out.writeLong(role.id);
         out.writeUTF(petName != null ? petName : "Волчонок");
         out.writeShort(2);
         out.writeShort(role.level);
         out.writeInt(50);
         out.writeInt(50);
         send(0x20001000, bytes.toByteArray());
      }

      /** 0x05001002 (the pet, the attacker): the pet turns on whoever attacks the player. */
      void petDefends(long attackerId) throws IOException {
         if (pet != 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeLong(pet);
            out.writeLong(attackerId);
            send(0x05001002, bytes.toByteArray());
         }
      }

      // Chat and team.
      /** The channels 0..6 this client closed (0x12000002: a byte a channel, 1 closed). */
      final byte[] filters = new byte[7];
      /** The settings this client sent last: 0x03000004 and 0x03000007. */
      final byte[] autoUse = new byte[2], options = new byte[8];
      /** The team: member id to name, the captain first; one map shared by the sessions of its members. */
      Map<Long, String> team;

      /** 0x12000000: the line goes to everyone in the world who keeps the channel open, the sender too. */
      void chat(byte channel, String text) throws IOException {
         for (Session other : SESSIONS) {
            if (role != null && other.role != null && other.filters[channel] == 0) {
               other.chatLine(channel, role.id, role.name, text);
            }
         }
      }

      /** 0x12000001: to the player of that id (id 0: named before a ':' in the text); a stand-in player answers. */
      void privateChat(long id, String text) throws IOException {
         String name = id != 0 ? null : text.substring(0, text.indexOf(':'));
         text = id != 0 ? text : text.substring(text.indexOf(':') + 1);
         for (Session other : SESSIONS) {
            if (role != null && other.role != null && (other.role.id == id || other.role.name.equals(name))) {
               if (other.filters[0] == 0) {
                  other.chatLine(0, role.id, role.name, text);
               }
               return;
            }
         }
         for (Mob unit : mobs) {
            if (unit.kind == 0 && (unit.id == id || unit.name.equals(name))) { // a stand-in player answers
               chatLine(0, unit.id, unit.name, "Получил: " + text);
               return;
            }
         }
         sendUTF(0x01001001, (name != null ? name : nameOf(id)) + " не в сети");
      }

      /** 0x12001000: channel, sender id and name, text. */
      void chatLine(int channel, long id, String name, String text) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeByte(channel);
         out.writeLong(id);
         out.writeUTF(name);
         out.writeUTF(text);
         send(0x12001000, bytes.toByteArray());
      }

      /** The session in the world of that player id, or null. */
      static Session session(long id) {
         for (Session other : SESSIONS) {
            if (other.role != null && other.role.id == id) {
               return other;
            }
         }
         return null;
      }

      /** A player's name: a connected one's, a unit's this client sees, else a made-up one. */
      String nameOf(long id) {
         Session other = session(id);
         return other != null ? other.role.name : mob(id) != null ? mob(id).name : "Игрок " + id;
      }

      /**
       * The team rows (UTF id): 0x0A000001 invite (the inviter becomes captain of a new team),
       * 0x0A000002 remove a member and 0x0A000003 make one captain (the captain only), 0x0A000004 leave.
       * Every member in the world hears of it; the one who asked gets a message (it ends the busy state).
       */
      void team(int type, String arg) throws IOException {
         if (role == null) {
            return;
         }
         long id = type == 0x0A000004 ? role.id : Long.parseLong(arg);
         String name = nameOf(id);
         Session other = session(id);
         if (type == 0x0A000001) {
            if (team == null) {
               team = new LinkedHashMap<Long, String>();
               team.put(role.id, role.name);
               teamMessage(0x0A001004, role.id);
               teamMessage(0x0A001006, 1);
            }
            if (team.containsKey(id) || other != null && other.team != null || team.size() == 5) {
               answer(name + ": пригласить нельзя");
               return;
            }
            for (long member : team.keySet()) {
               Session old = session(member);
               if (old != null) {
                  old.teamMessage(0x0A001001, id);
               }
               if (other != null) {
                  other.teamMessage(0x0A001001, member);
               }
            }
            team.put(id, name);
            if (other != null) {
               other.team = team;
               other.teamMessage(0x0A001004, role.id);
               other.teamMessage(0x0A001006, 1);
            }
            answer(name + " вступает в команду");
            return;
         }
         if (team == null || type != 0x0A000004 && (!team.containsKey(id) || team.keySet().iterator().next() != role.id)) {
            answer("Это может только капитан команды");
            return;
         }
         Map<Long, String> members = team;
         if (type == 0x0A000003) {
            members.remove(id);
            Map<Long, String> rest = new LinkedHashMap<Long, String>(members);
            members.clear();
            members.put(id, name);
            members.putAll(rest);
         } else {
            members.remove(id);
            if (other != null) {
               other.team = null;
               other.teamMessage(0x0A001003, 0);
            }
         }
         for (long member : members.keySet()) {
            Session left = session(member);
            if (left != null) {
               left.teamMessage(type == 0x0A000003 ? 0x0A001004 : 0x0A001002, id);
               if (members.size() == 1) {
                  left.team = null;
                  left.teamMessage(0x0A001003, 0);
               } else if (type != 0x0A000003) {
                  left.teamMessage(0x0A001004, members.keySet().iterator().next());
               }
            }
         }
         answer(type == 0x0A000004 ? "Вы покинули команду"
               : type == 0x0A000002 ? name + " исключён из команды" : name + " теперь капитан");
      }

      /** The answer to a team row: a message that also gives the keys back to the forms (member menu rows take them). */
      void answer(String text) throws IOException {
         sendUTF(0x01001000, "<form nm='msg' tl='Команда' w='200' h='64' lc='3' open='setOpe(true)'><tr><td><a>" + text
               + "</a></td></tr></form>");
      }

      /**
       * A team message to this client: 0x0A001001 adds member id (its name and stats), then 0x0A001005
       * its state (1 in the world); 0x0A001002 removes, 0x0A001004 marks the captain, 0x0A001006 the
       * team's phase (1 formed), 0x0A001003 clears.
       */
      void teamMessage(int type, long id) throws IOException {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         if (type == 0x0A001006) {
            out.writeByte((int) id);
         } else if (type != 0x0A001003) {
            out.writeLong(id);
         }
         if (type == 0x0A001001) {
            Session member = session(id);
            Role player = member != null ? member.role : new Role(id, nameOf(id), 0);
            Mob unit = mob(id);
            out.writeUTF(player.name);
            out.writeInt(unit != null ? unit.health : player.health);
            out.writeInt(unit != null ? unit.maxHealth : player.maxHealth);
            out.writeInt(player.energy);
            out.writeInt(player.maxEnergy);
            out.writeShort(unit != null ? unit.level : player.level);
            out.writeUTF("");
         }
         send(type, bytes.toByteArray());
         if (type == 0x0A001001) {
            bytes.reset();
            out.writeLong(id);
            out.writeInt(session(id) != null || mob(id) != null ? 1 : 0);
            send(0x0A001005, bytes.toByteArray());
         }
      }

      private static void row(StringBuilder page, String command, String text) {
         page.append("<tr><td></td><td w='80%'><a pic='0' type='menu' cmd='").append(command).append("'>")
               .append(text).append("</a></td><td></td></tr>");
      }
   }

   /** Roles per account (the server id of 0x01000011); guarded by itself. */
   /** The connected sessions: chat and team messages reach the other players through them. */
   static final List<Session> SESSIONS = new CopyOnWriteArrayList<Session>();
   public static final Map<String, List<Role>> ACCOUNTS = new HashMap<String, List<Role>>();
   /** The players that left the world with 0x01000001, in order. */
   public static final List<String> LOGOUTS = new CopyOnWriteArrayList<String>();
   static long nextRoleId = 1;
   /** The passport stand-in's port on 127.0.0.1: a guest's registration makes its account there. */
   public static int passportPort = 8080;
   static final String[] PROFESSIONS = {"Лучник", "Воин", "Убийца", "Жрец", "Маг"};
   /** Per profession the player's properties: strength, agility, intellect. */
   static final String[] STATS = {"6,8,4", "9,5,3", "5,9,4", "4,5,9", "3,5,10"};

   /** A role of an account: the player it enters as, where it stands (map, tile) and its skills. */
   public static final class Role {
      /** Below 0 a guest's; a registration gives it an account's id. */
      public long id;
      public final String name;
      public final int profession;
      public int level = 1, exp, health = 100, maxHealth = 100, energy = 50, maxEnergy = 50, coins;
      /** Set at its first entry into the world (the opening scene, 0x01001002, comes before that map only). */
      public boolean entered;
      public int map, first = 6, second = 3;
      /** Skill levels and free skill points: skills 0 and 2 learned. */
      public byte[] skillLevels = {1, 0, 1, 0};
      public int skillPoints = 3;

      Role(long id, String name, int profession) {
         this.id = id;
         this.name = name;
         this.profession = profession;
      }
   }

   /** A unit of a map (kind 2): an NPC (not hostile: tapping opens its menu) or a monster. */
   public static final class Npc {
      public final long id;
      public final String name;
      public final int first, second, level, health, model;
      public final boolean hostile;

      Npc(long id, String name, int first, int second, int level, int health, int model, boolean hostile) {
         this.id = id;
         this.name = name;
         this.first = first;
         this.second = second;
         this.level = level;
         this.health = health;
         this.model = model;
         this.hostile = hostile;
      }
   }

   /** A unit as one client sees it: kind 0 player (extra: team), 1 object, 2 NPC, 3 avatar (extra: controller). */
   static final class Mob {
      final int kind;
      final long id, extra;
      final String name;
      final int maxHealth, model;
      int first, second, level, health;
      boolean hostile, provoked;

      Mob(int kind, long id, String name, int first, int second, int level, int health, int model, boolean hostile, long extra) {
         this.kind = kind;
         this.id = id;
         this.name = name;
         this.first = first;
         this.second = second;
         this.level = level;
         this.health = maxHealth = health;
         this.model = model;
         this.hostile = hostile;
         this.extra = extra;
      }
   }

   /**
    * A map: rows[first].charAt(second) is '#' for a blocked tile, anything else passable (row and
    * column 0 never are); portals {first, second, target map, arrival first, arrival second} cover
    * the 2x2 tiles from (first, second); labels name them; units stand on it.
    */
   public static final class Area {
      public final String name;
      public final String[] rows;
      public final int[][] portals;
      public final String[] labels;
      public final Npc[] units;

      Area(String name, String[] rows, int[][] portals, String[] labels, Npc[] units) {
         this.name = name;
         this.rows = rows;
         this.portals = portals;
         this.labels = labels;
         this.units = units;
      }

      /** World pixels of a tile (MAPFORMAT.md "Pixel place"; tiles 32x16). */
      int pixelX(int first, int second) {
         return (32 * (first - second) >> 1) + (32 * rows[0].length() >> 1);
      }

      int pixelY(int first, int second) {
         return (16 * (first + second) >> 1) + 8;
      }

      /** The 0x02001000 body: name, packed map, the portals with their labels. */
      byte[] message() throws IOException {
         ByteArrayOutputStream packed = new ByteArrayOutputStream();
         DataOutputStream map = new DataOutputStream(new DeflaterOutputStream(packed));
         map.writeUTF(name);
         map.writeInt(rows.length);
         map.writeInt(rows[0].length());
         map.writeInt(32);
         map.writeInt(16);
         map.writeInt(4);
         for (String row : rows) {
            for (int second = 0; second < row.length(); second++) {
               map.writeShort(row.charAt(second) == '#' ? 0x8001 : 0xC001); // ground, sprite 1, passable or not
               map.writeByte(0);
            }
         }
         map.close();
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);
         out.writeUTF(name);
         out.writeInt(packed.size());
         out.write(packed.toByteArray());
         out.writeShort(portals.length);
         for (int i = 0; i < portals.length; i++) {
            out.writeInt(portals[i][0]);
            out.writeInt(portals[i][1]);
            out.writeUTF(labels[i]);
         }
         return bytes.toByteArray();
      }
   }

   /** The maps: a village with a rock and a portal to the forest, the forest with one back. */
   public static final Area[] MAPS = {
      new Area("Деревня", new String[] {
            "############",
            "#..........#",
            "#..........#",
            "#...##.....#",
            "#...##.....#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "#..........#",
            "############"},
            new int[][] {{8, 8, 1, 3, 3}}, new String[] {"В лес"},
            new Npc[] {new Npc(1001, "Староста", 2, 6, 10, 500, 1, false), new Npc(1002, "Волк", 9, 3, 2, 40, 2, true)}),
      new Area("Лес", new String[] {
            "##########",
            "#........#",
            "#........#",
            "#........#",
            "#..#.....#",
            "#..#.....#",
            "#........#",
            "#........#",
            "#........#",
            "##########"},
            new int[][] {{7, 7, 0, 6, 6}}, new String[] {"В деревню"},
            new Npc[] {new Npc(2001, "Медведь", 5, 6, 4, 80, 3, true)})
   };

   /** Arguments: the port (0 = any free port) and the passport stand-in's port (default 8080). */
   public static void main(String[] args) throws Exception {
      GameServer server = new GameServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
      passportPort = args.length > 1 ? Integer.parseInt(args[1]) : passportPort;
      System.out.println("game stand-in on port " + server.start());
      Thread.currentThread().join();
   }
}
