/**
 * Background loop that calls SmsPayCanvas.sendSms once per second until the sending flag is
 * cleared.
 */
final class SmsSender implements Runnable {
   public final void run() {
      while(SmsPayCanvas.isSending()) {
         try {
            SmsPayCanvas.sendSms();
            Thread.sleep(1000L);
         } catch (Exception e) {
         }
      }

   }
}
