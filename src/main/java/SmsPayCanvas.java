/*
 * Runs a full-screen, blocking payment dialog that charges for a game item by sending SMS messages
 * and then grants the item. runScreen shows the canvas, rebuilds the cost prompt through reset,
 * and keeps calling repaint until some state clears running; it then returns result. All of the
 * dialog logic runs inside paint as a state machine keyed by state: 1 is the cost prompt, 50 and
 * 51 cover sending and success, 53 asks for the next message, 54 is failure, 55 is the purchase
 * result, 100 finishes and 101 asks whether to exit. Confirming starts an SmsSender thread that
 * calls sendSms, and sendSms moves the state to 51 or 54. The per-item paid and purchase counters
 * are saved in a record store through loadState and saveState, and initPlatform must create the
 * StoreUrl platform before reset runs.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import sms.pay.sdk.StoreUrl;
import tdwlumysum.Connector;

public final class SmsPayCanvas extends Canvas implements Runnable, Updatable {
   /**
    * Changed only through setState.
    */
   private static int state;
   /**
    * The state before the last change; the exit confirmation in state 101 returns here when the
    * player declines.
    */
   private static int prevState;
   private static SmsPayCanvas instance;
   /**
    * Loop condition of runScreen; cleared in states 100 and 101.
    */
   private static boolean running = true;
   private static int result;
   private static Graphics graphics;
   private static String message;
   static String statusText;
   /**
    * Frame counter for the send animation; setState resets it to 30.
    */
   private static int countdown;
   private static String[] buttonLabels = new String[]{"确认", "返回", "取消"};
   private static StoreUrl platform = null;
   /**
    * 0 splits the cost into 1- or 2-unit messages; 1 pays the whole cost with a single message. It
    * is re-read from the platform before each use.
    */
   private static int smsMode;
   /**
    * Units already paid for each of the 8 item slots; they are compared with requiredCounts[i][0]
    * and saved as one byte each.
    */
   static int[] sentCounts = new int[8];
   /**
    * Completed purchases for each slot, also saved as one byte each.
    */
   static int[] purchaseCounts = new int[8];
   private static boolean active;
   private static int sentTotal;
   /**
    * Units covered by each message: 1 or 2 in mode 0, and the whole cost in mode 1.
    */
   private static int perMessageCount;
   /**
    * Running total across all items; it is not saved.
    */
   static int totalSent;
   private static int itemIndex;
   private static String smsContent;
   private static String destAddress;
   private static String lastSms;
   private static String lastSmsRaw;
   private static String prompt;
   /**
    * Sends still needed in the current attempt; sendSms moves to the success state only when this
    * reaches zero.
    */
   private static int remainingSends = 1;
   /**
    * Keeps the SmsSender loop going; sendSms clears it after a success or a failure.
    */
   private static boolean sending = false;

   /**
    * reset uses platform, so initPlatform must already have run.
    */
   public SmsPayCanvas() {
      this.setFullScreenMode(true);
      reset();
   }

   private static void reset() {
      // Reloads the saved counters, so earlier partial payments are counted before the prompt is
      // built.
      loadState();
      int prevIndex = itemIndex;
      prompt = "";
      active = false;
      lastSms = "";
      lastSmsRaw = "";
      smsContent = "";
      destAddress = "";
      perMessageCount = 1;
      StringBuffer sb = new StringBuffer();
      // The three placeholders are filled in order with the total cost, the number of messages and
      // the cost per message.
      prompt = "需支付信息费x元，需发送x条短信，x元/条（不含通信费）";
      sentTotal = 0;
      smsMode = platform.getSmsMode();
      if (smsMode == 0) {
         // 普通短代：按 1 元或 2 元一条拆分发送
         String[] smsData;
         // An even cost uses 2-unit messages and an odd cost uses 1-unit messages: a cost of 6
         // gives 3 messages of 2, and a cost of 5 gives 5 messages of 1.
         if (Updatable.requiredCounts[itemIndex][0] % 2 == 0) {
            smsData = platform.getSmsData(2);
            perMessageCount = 2;
         } else {
            smsData = platform.getSmsData(1);
            perMessageCount = 1;
         }

         if (smsData != null) {
            destAddress = smsData[1];
            // The payload is the platform prefix, some fixed fields, the StoreUrl codes and the
            // item's code and label, all joined with single spaces.
            smsContent = smsData[0] + " 147" + " 100" + " " + "Z600" + " "
                  + StoreUrl.getGameCode() + " " + StoreUrl.getChannelCode()
                  + " " + StoreUrl.getVersionCode() + " " + StoreUrl.getDeviceCode()
                  + " " + StoreUrl.getUserCode() + " " + Updatable.smsCodes[itemIndex] + " "
                  + Updatable.smsLabels[itemIndex] + " " + "Z600";
         } else {
            System.out.println("ERROR!!qq普通短代错误！");
         }

         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(Updatable.requiredCounts[itemIndex][0]));
         // The division is always exact, since 2 is used only when the cost is even.
         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(Updatable.requiredCounts[itemIndex][0] / perMessageCount));
         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(perMessageCount));
      } else if (smsMode == 1) {
         // MDO 方式：一条短信支付全部费用
         final int smsIndex = Updatable.smsIndexes[itemIndex];
         System.out.println(new StringBuffer("actual sms index: ").append(smsIndex).toString());

         String[] smsData;
         if ((smsData = platform.getMdoSmsData(smsIndex, 147)) != null) {
            destAddress = smsData[1];
            smsContent = smsData[0];
         } else {
            System.out.println("ERROR!!qq MDO错误！");
         }

         // One message covers everything, so for a cost of 6 the placeholders become 6, 1 and 6.
         perMessageCount = Updatable.requiredCounts[itemIndex][0];
         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(Updatable.requiredCounts[itemIndex][0]));
         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(1));
         prompt = TextRenderer.replaceFirst(prompt, "x", String.valueOf(Updatable.requiredCounts[itemIndex][0]));
      }

      // getPromptText reads PaymentFlow's own requestedIndex; processPayment passes that same
      // value as itemIndex.
      prompt = PaymentFlow.getPromptText() + prompt;
      // Every run starts at the cost prompt; setState resets the counter only if the state
      // actually changes.
      setState(1);
      smsMode = platform.getSmsMode();
      // Starts paging the prompt inside a 220x100 box; state 1 moves through the pages.
      TextRenderer.startTextRun(prompt, 220, 100);
   }

   /**
    * Must run before the first runScreen, because reset calls methods on platform.
    */
   static void initPlatform(MIDlet midlet) {
      platform = new StoreUrl(midlet);
      smsMode = platform.getSmsMode();
      loadState();
   }

   public static StoreUrl getPlatform() {
      return platform;
   }

   protected final void pointerPressed(int rintx, int rinty) {
      // The 30x30 touch areas in the bottom-left and bottom-right corners sit under the labels
      // that drawButtons draws, and they press key codes -6 and -7.
      if (ResourceArchive.isInPanel(rintx, rinty, 0, 290, 30, 30)) {
         int keyCode = -6;
         KeyState.press(keyCode);
      } else if (ResourceArchive.isInPanel(rintx, rinty, 210, 290, 30, 30)) {
         int keyCode = -7;
         KeyState.press(keyCode);
      }

   }

   public final void run() {
   }

   /**
    * Calling it with the current state does nothing, so prevState and countdown stay unchanged.
    */
   private static void setState(int newState) {
      if (state != newState) {
         prevState = state;
         state = newState;
         countdown = 30;
      }
   }

   protected final void keyPressed(int keyCode) {
      KeyState.press(keyCode);
   }

   protected final void keyReleased(int keyCode) {
      KeyState.release(keyCode);
   }

   public final void paint(Graphics g) {
      graphics = g;
      // Each frame samples the keys, clears the 240x320 screen and then runs the current state;
      // because runScreen loops on repaint, this is the dialog's whole control loop.
      KeyState.tick();
      ResourceArchive.fillColorRect(g, 0, 0, 0, 240, 320);
      TextRenderer.setFontAndColor(g, TextRenderer.font, 16777215);
      switch (state) {
         case 1:
            TextRenderer.setFontAndColor(graphics, TextRenderer.font, TextRenderer.activeColor);
            TextRenderer.drawMarkupLinesClipped(graphics, prompt, 10, 20, 16777215, 0, 20, 220, 100);
            drawButtons(0, 1);
            if (KeyState.isDown(65536)) {
               // Confirm first pages through the text. Once advanceTextRun returns true, an item
               // that is already partly paid goes to the progress prompt in state 53 instead of
               // sending straight away.
               if (TextRenderer.advanceTextRun(prompt, 220, 100)) {
                  if (sentCounts[itemIndex] > 0) {
                     setState(53);
                     buildSentPrompt();
                  } else {
                     countdown = 30;
                     startSending();
                  }
               }
            } else if (KeyState.isDown(131072)) {
               // Back opens the exit confirmation.
               setState(101);
            }
            break;
         case 2:
            break;
         case 3:
            break;
         case 50:
            TextRenderer.drawWrappedLines(graphics, "正在发送...", 120, 160, 17, 230);
            break;
         case 51:
            // From 30 the counter shows "sending" for 15 frames and "success" for 15 frames, then
            // commits at 0; the setState call in the commit branch resets it.
            if (countdown > 15) {
               --countdown;
               TextRenderer.drawWrappedLines(graphics, "正在发送...", 120, 160, 17, 230);
            } else if (countdown > 0) {
               --countdown;
               TextRenderer.drawWrappedLines(graphics, "发送成功!", 120, 160, 17, 230);
            } else {
               ++sentTotal;
               // Adds one message's units. For example, with a cost of 6 in mode 0, the first
               // message brings the count to 2, which is not ready, so the dialog moves to state
               // 53.
               sentCounts[itemIndex] += perMessageCount;
               totalSent += perMessageCount;
               if (isItemReady(itemIndex)) {
                  setState(55);
                  // Runs on the painting thread, so the item is granted before runScreen returns.
                  PaymentFlow.applyPurchase();
                  result = 0;
               } else {
                  setState(53);
                  buildSentPrompt();
               }

               // Saved after every message, so partial progress is kept across restarts.
               saveState();
            }
            break;
         case 52:
            break;
         case 53:
            TextRenderer.setFontAndColor(graphics, TextRenderer.font, TextRenderer.activeColor);
            TextRenderer.drawMarkupLinesClipped(graphics, message, 10, 20, 16777215, 0, 20, 220, 100);
            drawButtons(0, 1);
            if (KeyState.isDown(65536)) {
               if (TextRenderer.advanceTextRun(message, 220, 100)) {
                  countdown = 30;
                  startSending();
               }
            } else if (KeyState.isDown(131072)) {
               setState(101);
            }
            break;
         case 54:
            TextRenderer.drawWrappedLines(graphics, "发送失败！", 120, 160, 17, 230);
            drawButtons(0, 1);
            if (KeyState.isDown(-1)) {
               // Returns to the cost prompt for another try.
               setState(1);
            } else if (KeyState.isDown(131072)) {
               setState(2);
            }
            break;
         case 55:
            TextRenderer.drawMarkupLines(graphics, statusText, 10, 80, 20, 220, 100, 0);
            drawButtons(-1, 1);
            if (KeyState.isDown(131072)) {
               // State 100 stops the runScreen loop on the next frame.
               PaymentFlow.reset();
               result = 0;
               setState(100);
            }
            break;
         case 100:
            running = false;
            break;
         case 101:
            if (running) {
               // Confirming stops the loop and leaves result as it is. Declining restarts the
               // paging of the prompt and goes back to the state from before 101.
               TextRenderer.drawWrappedLines(graphics, "是否退出计费页面？", 120, 160, 17, 230);
               String rightLabel = "否";
               String subMessage = "是";
               TextRenderer.drawAligned(graphics, subMessage, 0, 320, 36);
               TextRenderer.drawAligned(graphics, rightLabel, 240, 320, 40);
               if (KeyState.isDown(65536)) {
                  running = false;
                  if (itemIndex == 0) {
                     break;
                  }
               } else if (KeyState.isDown(131072)) {
                  TextRenderer.startTextRun(prompt, 220, 100);
                  setState(prevState);
               }
            }
      }

   }

   /**
    * Sets result to -1 and stores the item. The first call builds the canvas, whose constructor
    * runs reset; later calls run reset directly, so the prompt is rebuilt for the new item either
    * way. The calling thread then loops until running is false and finally restores returnScreen.
    */
   public static int runScreen(MIDlet midlet, Displayable returnScreen, int itemIndex) {
      result = -1;
      SmsPayCanvas.itemIndex = itemIndex;
      Display display = Display.getDisplay(midlet);
      if (instance == null) {
         instance = new SmsPayCanvas();
      } else {
         reset();
      }

      display.setCurrent(instance);
      // States 100 and 101 of the previous run left this false.
      running = true;

      // 阻塞直到支付界面结束
      while(running) {
         try {
            // serviceRepaints runs any pending paint, which advances the state machine; exceptions
            // are swallowed so the loop keeps going.
            instance.serviceRepaints();
            instance.repaint();
         } catch (Exception e) {
         }
      }

      display.setCurrent(returnScreen);
      return result;
   }

   private static void drawButtons(int leftIndex, int rightIndex) {
      graphics.setClip(0, 0, 240, 320);
      graphics.setColor(16777215);
      // A left index of -1 hides the left label.
      if (leftIndex != -1) {
         TextRenderer.drawAligned(graphics, buttonLabels[leftIndex], 0, 320, 36);
      }

      TextRenderer.drawAligned(graphics, buttonLabels[rightIndex], 240, 320, 40);
   }

   private static void buildSentPrompt() {
      // For example, with a cost of 6, 2 units per message and 2 units paid, the text becomes
      // "sent 1, need 2, confirm message 2".
      int sentCount = sentCounts[itemIndex] / perMessageCount;
      message = "您已经发送x条短信，还需x条。请点击确认第x条。";
      message = TextRenderer.replaceFirst(message, "x", new StringBuffer().append(sentCount).toString());
      message = TextRenderer.replaceFirst(message, "x", new StringBuffer().append((Updatable.requiredCounts[itemIndex][0] - sentCounts[itemIndex]) / perMessageCount).toString());
      message = TextRenderer.replaceFirst(message, "x", new StringBuffer().append(sentCount + 1).toString());
      TextRenderer.startTextRun(message, 220, 100);
   }

   public static int getPurchaseCount(int itemIndex) {
      return purchaseCounts[1];
   }

   /**
    * In mode 1 any paid units count as fully paid, since one message covers the whole cost; mode 0
    * needs the full amount, and any other mode is never ready.
    */
   public static boolean isItemReady(int itemIndex) {
      boolean ready = false;
      smsMode = platform.getSmsMode();
      if (smsMode == 1) {
         if (sentCounts[itemIndex] > 0) {
            ready = true;
         }
      } else if (smsMode == 0 && sentCounts[itemIndex] >= Updatable.requiredCounts[itemIndex][0]) {
         ready = true;
      }

      return ready;
   }

   private static void startSending() {
      // State 50 shows "sending" while the thread works. sending must be true before the thread
      // starts, or its loop would end at once.
      setState(50);
      sending = true;
      (new Thread(new SmsSender())).start();
   }

   public static void sendSms() {
      try {
         long startTime = System.currentTimeMillis();
         MessageConnection conn = (MessageConnection)Connector.open(new StringBuffer("sms://").append(destAddress).toString());
         TextMessage msg = (TextMessage)conn.newMessage("text");
         msg.setPayloadText(smsContent);
         conn.send(msg);
         --remainingSends;
         conn.close();
         long endTime = System.currentTimeMillis();
         // remainingSends starts at 1, so one successful send normally reaches 51.
         if (remainingSends <= 0) {
            setState(51);
         } else {
            setState(54);
         }
      } catch (NumberFormatException e) {
         if (remainingSends <= 0) {
            setState(51);
         }
      } catch (Exception e) {
         setState(54);
      }

      // 发送结束后停止发送线程
      if (state == 51) {
         sending = false;
         remainingSends = 1;
      } else if (state == 54) {
         sending = false;
      }

   }

   /**
    * Reads record 1 as 8 paid bytes followed by 8 purchase bytes. An empty store leaves the arrays
    * unchanged, and errors are only printed, which can leave the arrays partly filled. Values are
    * signed bytes, so counts above 127 come back negative.
    */
   static void loadState() {
      try {
         RecordStore store = RecordStore.openRecordStore("smsrs_dntg", true);
         if (store.getNumRecords() > 0) {
            // Sized to the whole store, which is at least as large as the single record.
            byte[] data = new byte[store.getSize()];
            store.getRecord(1, data, 0);
            store.closeRecordStore();
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream dis = new DataInputStream(bis);

            int i;
            for(i = 0; i < 8; ++i) {
               sentCounts[i] = dis.readByte();
            }

            for(i = 0; i < 8; ++i) {
               purchaseCounts[i] = dis.readByte();
            }

            bis.close();
            dis.close();
         } else {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static void saveState() {
      try {
         // Opening first makes sure the store exists so the delete does not fail. Re-creating the
         // store makes the single record id 1, which is the id loadState reads.
         RecordStore store = RecordStore.openRecordStore("smsrs_dntg", true);
         store.closeRecordStore();
         RecordStore.deleteRecordStore("smsrs_dntg");
         ByteArrayOutputStream bos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(bos);

         int i;
         // writeByte keeps only the low 8 bits of each count.
         for(i = 0; i < 8; ++i) {
            dos.writeByte(sentCounts[i]);
         }

         for(i = 0; i < 8; ++i) {
            dos.writeByte(purchaseCounts[i]);
         }

         RecordStore store2 = RecordStore.openRecordStore("smsrs_dntg", true);
         byte[] data = bos.toByteArray();
         i = store2.addRecord(data, 0, data.length);
         System.out.println(new StringBuffer("recordId:").append(i).toString());
         store2.closeRecordStore();
         bos.close();
         dos.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   static boolean isSending() {
      return sending;
   }
}
