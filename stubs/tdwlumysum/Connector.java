package tdwlumysum;

import java.io.IOException;
import java.util.Date;
import java.util.Vector;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

/**
 * Stand-in for the billing SDK's SMS connector (outside code that cannot be had).
 * It answers unpaid: open refuses, so every SMS fails, unless a test's own call
 * to setPaid(true) has set it paid; then the texts sent are kept in sent.
 */
public class Connector {
    private static boolean paid;
    /** "address|text" of each SMS sent while paid. */
    public static final Vector sent = new Vector();

    /** For tests only. */
    public static void setPaid(boolean value) {
        paid = value;
    }

    public static Object open(String url) throws IOException {
        if (!paid) {
            throw new IOException("billing unavailable: " + url);
        }
        return new SmsConnection(url);
    }

    private static final class SmsConnection implements MessageConnection {
        private final String address;

        SmsConnection(String address) {
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            return new Text(to);
        }

        public void send(Message message) {
            sent.addElement(message.getAddress() + "|" + ((TextMessage) message).getPayloadText());
        }

        public Message receive() throws IOException {
            throw new IOException("receive");
        }

        public void setMessageListener(MessageListener listener) {
        }

        public int numberOfSegments(Message message) {
            return 1;
        }

        public void close() {
        }
    }

    private static final class Text implements TextMessage {
        private String address;
        private String text;

        Text(String address) {
            this.address = address;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String value) {
            text = value;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String value) {
            address = value;
        }

        public Date getTimestamp() {
            return null;
        }
    }
}
