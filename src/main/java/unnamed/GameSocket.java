/*
 * Game code calls send to queue frames and poll to dispatch received ones, while the writer (run)
 * and a reader thread fill and drain the two Vectors, each locked on itself. The constructor
 * starts the thread at once, so send may be called before the socket is open; frames simply wait
 * in the queue. Each received message takes two consecutive elements of incoming: its type, then
 * its body.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;
import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;

// The connection to the game server. A message either way is int type, int length, body; the
// high byte of type is the module, server messages have bit 0x1000. This thread connects and
// writes the queued messages, a second one reads; poll() hands the read ones on in the game thread.
public class GameSocket extends Thread {
   private String url;
   private volatile StreamConnection socket;
   private volatile DataInputStream in;
   private volatile DataOutputStream out;
   private Vector outgoing = new Vector();
   private Vector incoming = new Vector();
   private volatile boolean closed;

   public GameSocket(String url) {
      this.url = url;
      this.start();
   }

   /**
    * With arg the body is that string in writeUTF form; otherwise module 0x12 (for example
    * 0x12000005 >>> 24 == 0x12) asks ChatManager, and any other type asks PacketCodec.
    */
   public final void send(int type, String arg) {
      try {
         byte[] body;
         if (arg != null) {
            ByteArrayOutputStream text = new ByteArrayOutputStream();
            new DataOutputStream(text).writeUTF(arg);
            body = text.toByteArray();
         } else if (type >>> 24 == 0x12) {
            body = ChatManager.writeState(type);
         } else {
            body = PacketCodec.buildPacket(type);
         }

         ByteArrayOutputStream frame = new ByteArrayOutputStream();
         DataOutputStream data = new DataOutputStream(frame);
         data.writeInt(type);
         data.writeInt(body.length);
         data.write(body);
         // notify wakes the writer if it is waiting on an empty queue.
         synchronized(this.outgoing) {
            this.outgoing.addElement(frame.toByteArray());
            this.outgoing.notify();
         }
      } catch (IOException e) {
         // A failure here drops only this message; nothing is queued.
         e.printStackTrace();
      }
   }

   public final void run() {
      try {
         // Opening here rather than in the constructor keeps the caller from blocking on the
         // network.
         this.socket = (StreamConnection)Connector.open(this.url);
         this.out = this.socket.openDataOutputStream();
         this.in = this.socket.openDataInputStream();
         (new Thread() {
            public final void run() {
               try {
                  while(true) {
                     int type = in.readInt();
                     byte[] body = new byte[in.readInt()];
                     in.readFully(body);
                     // Type and body are added under one lock, so poll never sees half a message.
                     synchronized(incoming) {
                        incoming.addElement(new Integer(type));
                        incoming.addElement(body);
                     }
                  }
               } catch (IOException e) {
                  // A read failure, including end of stream, lets the writer send what is queued
                  // and then stop.
                  close();
               }
            }
         }).start();

         while(true) {
            byte[] frame;
            synchronized(this.outgoing) {
               // The check and the wait share the lock that close takes to notify, so its wake-up
               // cannot be lost.
               if (this.outgoing.isEmpty()) {
                  // what was sent before close() still goes out
                  if (this.closed) {
                     break;
                  }

                  this.outgoing.wait();
                  continue;
               }

               frame = (byte[])this.outgoing.elementAt(0);
               this.outgoing.removeElementAt(0);
            }

            // Writing outside the lock keeps send from blocking during network writes.
            this.out.write(frame);
            this.out.flush();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      // Set on every exit path, so poll stops and isClosed reports the end even after an error.
      this.closed = true;
      try {
         // in is assigned after out, so once it is set all three were opened.
         if (this.in != null) {
            this.in.close();
            this.out.close();
            this.socket.close();
         }
      } catch (IOException e) {
      }
   }

   // Hands every whole message received so far on; never blocks.
   public final void poll() {
      // Once closed, messages still queued are not handed on.
      while(!this.closed) {
         int type;
         byte[] body;
         synchronized(this.incoming) {
            if (this.incoming.isEmpty()) {
               return;
            }

            type = ((Integer)this.incoming.elementAt(0)).intValue();
            body = (byte[])this.incoming.elementAt(1);
            // Two removals at index 0 drop the type and then its body.
            this.incoming.removeElementAt(0);
            this.incoming.removeElementAt(0);
         }

         try {
            if (type >>> 24 == 0x12) {
               ChatManager.readState(type, body);
            } else if (type == 0x01001000) {
               GameScreen.instance.showForm(ImageLoader.openStream(new DataInputStream(new ByteArrayInputStream(body)).readUTF()));
            } else if (type == 0x01001001) {
               GameScreen.instance.showMessage(new DataInputStream(new ByteArrayInputStream(body)).readUTF());
            } else if (type == 0x01001002) { // a new role's first entry: the opening scene once its map is loaded
               GameScreen.instance.openingScenePending = true;
            } else if (type >>> 24 == 0x02) {
               LoadState.readState(type, body);
            } else {
               PacketCodec.handlePacket(type, body);
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }
   }

   public final boolean isClosed() {
      return this.closed;
   }

   // Ends the connection once the messages already sent are written.
   public final void close() {
      // closed is set before the notify so a waiting writer sees it on waking.
      this.closed = true;
      synchronized(this.outgoing) {
         this.outgoing.notify();
      }
   }
}
