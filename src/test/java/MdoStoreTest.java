/*
 * Runs one store purchase with the emulator set up from a separate JAD, then checks the item's
 * effect, that exactly one message was sent, and the suffix that message ends with.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import tdwlumysum.Connector;

/** In MDO mode (Sms-Mode 1) one message pays a whole item. */
public class MdoStoreTest {
    static {
        // Set in a static initializer so that the property is in place before the test method
        // runs.
        System.setProperty("jad", "src/test/resources/mdo.jad");
    }

    @Test
    public void oneMdoMessagePaysTheWholePrice() throws Exception {
        StoreTest.toPlay();
        Connector.setPaid(true);
        StoreTest.buy(1);
        StoreTest.payAll(3);
        assertEquals(8, Hero.expMultiplier);
        assertEquals(1, Connector.sent.size());
        assertTrue((String) Connector.sent.elementAt(0), ((String) Connector.sent.elementAt(0)).endsWith("|MDO3 147"));
        assertTrue(SmsPayCanvas.isItemReady(3));
    }
}
