/*
 * Keeps game state in one record store held in a static field, so open must succeed before any
 * read or write. Each write builds its bytes with a DataOutputStream and replaces the whole record
 * through setRecord. Each read parses the record from its start with a DataInputStream. Errors are
 * caught inside every method, so callers get false, 0, a zero-filled array, null or an emptied
 * list instead of an exception.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;
import javax.microedition.rms.RecordStore;

/**
 * The save: one record store of numbered records, each holding one value,
 * an int array, a byte array or a list of items.
 */
public final class SaveStore {
    private static RecordStore store;

    /** Opens the store, creating it with recordCount empty records; returns 1 when it was created. */
    static int open(String name, int recordCount) {
        try {
            store = RecordStore.openRecordStore(name, true);
            // An empty store counts as new: it gets recordCount empty records, so ids 1 to
            // recordCount exist before any setRecord call on them.
            if (store.getNumRecords() == 0) {
                for (int i = 0; i < recordCount; i++) {
                    store.addRecord(new byte[0], 0, 0);
                }
                return 1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Returns 0 both when the store already held records and when opening failed.
        return 0;
    }

    static void close() {
        try {
            if (store != null) {
                store.closeRecordStore();
            }
        } catch (Exception e) {
        }
        // The field is cleared even if closing fails. After this, reads return their defaults and
        // writes are dropped, because the exception from the null store is caught.
        store = null;
    }

    private static DataInputStream reader(int record) throws Exception {
        byte[] data = store.getRecord(record);
        // An empty record can come back as null. Swapping in an empty array makes the first read
        // hit end-of-stream, so the caller falls back to its default.
        return new DataInputStream(new ByteArrayInputStream(data == null ? new byte[0] : data));
    }

    private static void write(int record, ByteArrayOutputStream bytes) {
        try {
            byte[] data = bytes.toByteArray();
            store.setRecord(record, data, 0, data.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static boolean readBoolean(int record) {
        try {
            return reader(record).readBoolean();
        } catch (Exception e) {
            return false;
        }
    }

    static void writeBoolean(boolean value, int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeBoolean(value);
        } catch (Exception e) {
        }
        write(record, bytes);
    }

    static int readInt(int record) {
        try {
            return reader(record).readInt();
        } catch (Exception e) {
            return 0;
        }
    }

    static void writeInt(int value, int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            new DataOutputStream(bytes).writeInt(value);
        } catch (Exception e) {
        }
        write(record, bytes);
    }

    /**
     * Ints past the end of the record stay 0. For example, an 8-byte record read with count 3
     * gives the two stored ints and then 0.
     */
    static int[] readInts(int record, int count) {
        int[] values = new int[count];
        try {
            DataInputStream in = reader(record);
            for (int i = 0; i < count; i++) {
                values[i] = in.readInt();
            }
        } catch (Exception e) {
        }
        return values;
    }

    static void writeInts(int[] values, int record, int count) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (int i = 0; i < count; i++) {
                out.writeInt(values[i]);
            }
        } catch (Exception e) {
        }
        write(record, bytes);
    }

    static byte[] readBytes(int record) {
        try {
            return store.getRecord(record);
        } catch (Exception e) {
            return null;
        }
    }

    static void writeBytes(byte[] values, int record) {
        try {
            store.setRecord(record, values, 0, values.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Fills items with the (item id, count) pairs saved in the record. */
    static void readItems(Vector items, int record) {
        items.removeAllElements();
        try {
            DataInputStream in = reader(record);
            // The layout is an int count followed by count pairs of ints, so 2 items take 4 + 2 *
            // 8 = 20 bytes. If the record is cut short, the items read before the break stay in
            // the list.
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                items.addElement(new DamageText(in.readInt(), in.readInt()));
            }
        } catch (Exception e) {
        }
    }

    static void writeItems(Vector items, int record) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            // The size goes first so readItems knows how many textIndex, damage pairs follow, in
            // that order.
            out.writeInt(items.size());
            for (int i = 0; i < items.size(); i++) {
                DamageText item = (DamageText) items.elementAt(i);
                out.writeInt(item.textIndex);
                out.writeInt(item.damage);
            }
        } catch (Exception e) {
        }
        write(record, bytes);
    }
}
