package unnamed;

import java.io.IOException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

// Sends paid SMS through the Wireless Messaging API on a thread; sentCount counts the ones sent.
// Where the host has no sms:// connection, Connector.open fails and nothing is sent.
public class SmsSender {
   public static int amount;
   public static int sentCount;
   public static String serviceCode = "YOUR_SERVICE_CODE";
   public static String smsCode = "YOUR_SMS_CODE";
   /**
    * volatile so a thread polling isDone sees the sender thread's write.
    */
   private static volatile boolean done;

   public static String getNumber() {
      return "YOUR_SMS_NUMBER";
   }

   public static void send(final int count, final String number, final String text) {
      // Reset before the thread starts so pollers never see the results of an earlier send.
      sentCount = 0;
      done = false;
      (new Thread() {
         public final void run() {
            try {
               MessageConnection connection = (MessageConnection)Connector.open("sms://" + number);

               for(int i = 0; i < count; ++i) {
                  TextMessage message = (TextMessage)connection.newMessage(MessageConnection.TEXT_MESSAGE);
                  message.setPayloadText(text);
                  connection.send(message);
                  ++sentCount;
               }

               connection.close();
            } catch (IOException e) {
               e.printStackTrace();
            }

            // Set after success and after an IOException alike; only sentCount tells how many
            // messages went out.
            done = true;
         }
      }).start();
   }

   public static boolean isDone() {
      return done;
   }

   public static void reset() {
      done = false;
   }
}
