package sms.pay.sdk;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the SMS billing SDK's settings (outside code that cannot be had).
 * Its SMS mode, numbers and codes are the MIDlet's application properties
 * (see dntg.jad); a missing property gives an empty value.
 */
public class StoreUrl {
    private static MIDlet midlet;

    public StoreUrl(MIDlet owner) {
        midlet = owner;
    }

    /** An application property of the MIDlet, or "" when it is not set. */
    public static String getAppProperty(String key) {
        String value = midlet == null ? null : midlet.getAppProperty(key);
        return value == null ? "" : value.trim();
    }

    /** 0: plain SMS of 1 or 2 yuan each; 1: one MDO message for the whole price. */
    public int getSmsMode() {
        return "1".equals(getAppProperty("Sms-Mode")) ? 1 : 0;
    }

    /** The content and number of a plain SMS worth price yuan. */
    public String[] getSmsData(int price) {
        return message("Sms-Content-" + price, "Sms-Number");
    }

    /** The content and number of MDO message index of game gameId. */
    public String[] getMdoSmsData(int index, int gameId) {
        String[] data = message("Mdo-Content-" + index, "Mdo-Number");
        if (data != null) {
            data[0] = data[0] + " " + gameId;
        }
        return data;
    }

    private static String[] message(String contentKey, String numberKey) {
        String number = getAppProperty(numberKey);
        if (number.length() == 0) {
            return null;
        }
        return new String[] {getAppProperty(contentKey), number};
    }

    public static String getGameCode() {
        return getAppProperty("Game-Code");
    }

    public static String getChannelCode() {
        return getAppProperty("Channel-Code");
    }

    public static String getVersionCode() {
        return getAppProperty("Version-Code");
    }

    public static String getDeviceCode() {
        return getAppProperty("Device-Code");
    }

    public static String getUserCode() {
        return getAppProperty("User-Code");
    }
}
