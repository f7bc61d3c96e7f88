/*
 * Persists two records in the record store named "stranded": record 0 holds progress and three
 * GameMidlet flags, and record 1 holds GameWorld.savedState behind a short length prefix. Callers
 * pass a zero-based recordId, and both methods address RMS record id recordId + 1, since RMS ids
 * start at 1. load copies values into static fields and leaves them unchanged when the record is
 * absent. save reports success as a boolean.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveStore {
    public static int savedProgress;

    public static void load(int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("stranded", true);
            // The record exists only if the store already holds more than recordId records;
            // otherwise nothing is read and the fields keep their values.
            if (store.getNumRecords() > recordId) {
                byte[] data = store.getRecord(recordId + 1);
                ByteArrayInputStream bais = new ByteArrayInputStream(data);
                DataInputStream dis = new DataInputStream(bais);
                if (recordId == 0) {
                    savedProgress = dis.readInt();
                    GameMidlet.soundOn = dis.readBoolean();
                    GameMidlet.debugFlag = dis.readBoolean();
                    GameMidlet.hasSavedGame = dis.readBoolean();
                } else if (recordId == 1) {
                    // A length of zero or less leaves savedState as it was.
                    int len = dis.readShort();
                    if (len > 0) {
                        GameWorld.savedState = new byte[len];
                        dis.readFully(GameWorld.savedState);
                    }
                }
                dis.close();
                bais.close();
            }
            store.closeRecordStore();
        } catch (Exception e) {
            // Any failure closes the store if it was opened; fields read before the error keep
            // their new values.
            try { if (store != null) store.closeRecordStore(); } catch (Exception x) { }
            return;
        }
    }

    public static boolean save(int recordId) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("stranded", true);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);
            if (recordId == 0) {
                dos.writeInt(savedProgress);
                dos.writeBoolean(GameMidlet.soundOn);
                dos.writeBoolean(GameMidlet.debugFlag);
                dos.writeBoolean(GameMidlet.hasSavedGame);
            } else if (recordId == 1) {
                // savedState must be non-null, and its length must fit in a short for load to read
                // it back.
                dos.writeShort(GameWorld.savedState.length);
                dos.write(GameWorld.savedState);
            }
            byte[] data = baos.toByteArray();
            dos.close();
            baos.close();
            // addRecord takes the store's next id, so it lands at recordId + 1 only when records
            // are written in order, record 0 first.
            if (store.getNumRecords() <= recordId) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(recordId + 1, data, 0, data.length);
            }
            store.closeRecordStore();
            return true;
        } catch (Exception e) {
            try { if (store != null) store.closeRecordStore(); } catch (Exception x) { }
            return false;
        }
    }
}
