/*
 * Persists settings and game statistics in two MIDP record stores, prefs and stats, each holding a
 * single record. All values live in public static fields that the rest of the game reads and
 * writes directly; the singleton from getInstance only supplies the load and save methods. Each
 * save deletes and recreates its store, then writes the fields in a fixed order with
 * DataOutputStream, and the matching load reads them back in the same order from record 1.
 * Exceptions are swallowed, so on a first run, with no store yet, the static defaults below stay
 * in effect.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveData {
    private static SaveData instance = null;

    /**
     * Defaults that stay in use until loadPrefs reads a saved record.
     */
    public static boolean soundOn = true;
    public static boolean serverStatusOn = true;
    public static int playerIcon = 0;
    public static String playerName = new String("");
    public static String playerTag = new String("");
    public static int leftLevel = 2;
    public static int rightLevel = 2;
    public static int partnerLevel = 2;
    public static int tournamentLevel = 0;
    /**
     * Per-category counters and times, numbered 0 to 3 in the field names; saveStats and loadStats
     * write and read them as one block together with tournamentLevel.
     */
    public static int category0Completed = 0;
    public static int category0Won = 0;
    public static int category0Lost = 0;
    public static int category1Completed = 0;
    public static int category1Won = 0;
    public static int category1Lost = 0;
    public static int category2Completed = 0;
    public static int category2Won = 0;
    public static int category2Lost = 0;
    public static int category3Completed = 0;
    public static int category3Won = 0;
    public static int category3Lost = 0;
    public static long category0Time = 0;
    public static long category1Time = 0;
    public static long category3Time = 0;
    public static long category2Time = 0;

    public static final SaveData getInstance() {
        if (instance == null) {
            instance = new SaveData();
        }
        return instance;
    }

    /**
     * The read order must match savePrefs exactly. On any exception, fields already read keep
     * their new values and the rest keep what they had, and the store is closed.
     */
    public final void loadPrefs() {
        RecordStore store = null;
        try {
            // Opening with false throws if the store does not exist yet; the catch then leaves
            // every field at its current value.
            store = RecordStore.openRecordStore("prefs", false);
            ByteArrayInputStream byteInput = null;
            DataInputStream dataInput = null;
            // Record 1 is the only record: RMS gives the first record added to a new store the ID
            // 1, and savePrefs always writes into a freshly created store.
            byte[] data = store.getRecord(1);
            byteInput = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(byteInput);
            soundOn = dataInput.readBoolean();
            serverStatusOn = dataInput.readBoolean();
            playerIcon = dataInput.readInt();
            playerName = dataInput.readUTF();
            playerTag = dataInput.readUTF();
            leftLevel = dataInput.readInt();
            rightLevel = dataInput.readInt();
            partnerLevel = dataInput.readInt();
            dataInput.close();
            byteInput.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            close(store);
        }
    }

    public final void savePrefs() {
        RecordStore store = null;
        try {
            try {
                // Deleting first leaves the new store with exactly one record, ID 1. The delete
                // throws when no store exists yet, and that is ignored.
                RecordStore.deleteRecordStore("prefs");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("prefs", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeBoolean(soundOn);
            dataOutput.writeBoolean(serverStatusOn);
            dataOutput.writeInt(playerIcon);
            dataOutput.writeUTF(playerName);
            dataOutput.writeUTF(playerTag);
            dataOutput.writeInt(leftLevel);
            dataOutput.writeInt(rightLevel);
            dataOutput.writeInt(partnerLevel);
            // With an empty name and tag the record is 1 + 1 + 4 + 2 + 2 + 3 * 4 = 22 bytes, since
            // each UTF string carries a 2-byte length before its bytes.
            byte[] data = byteOutput.toByteArray();
            store.addRecord(data, 0, data.length);
            dataOutput.close();
            byteOutput.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            close(store);
        }
    }

    /**
     * Closes a store that a failed load or save left open, so the next save can delete it.
     */
    private static void close(RecordStore store) {
        try {
            // When opening failed, store is still null, and the NullPointerException this raises
            // is absorbed by the catch.
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * The layout is tournamentLevel, then for each category 0 to 3: completed, won and lost as ints,
     * then time as a long. That makes 4 + 4 * 20 = 84 bytes. The order must match saveStats.
     */
    public final void loadStats() {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore("stats", false);
            ByteArrayInputStream byteInput = null;
            DataInputStream dataInput = null;
            byte[] data = store.getRecord(1);
            byteInput = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(byteInput);
            tournamentLevel = dataInput.readInt();
            category0Completed = dataInput.readInt();
            category0Won = dataInput.readInt();
            category0Lost = dataInput.readInt();
            category0Time = dataInput.readLong();
            category1Completed = dataInput.readInt();
            category1Won = dataInput.readInt();
            category1Lost = dataInput.readInt();
            category1Time = dataInput.readLong();
            category2Completed = dataInput.readInt();
            category2Won = dataInput.readInt();
            category2Lost = dataInput.readInt();
            category2Time = dataInput.readLong();
            category3Completed = dataInput.readInt();
            category3Won = dataInput.readInt();
            category3Lost = dataInput.readInt();
            category3Time = dataInput.readLong();
            dataInput.close();
            byteInput.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            close(store);
        }
    }

    public final void saveStats() {
        RecordStore store = null;
        try {
            try {
                // Same delete-then-recreate step as savePrefs, so that loadStats finds the data in
                // record 1.
                RecordStore.deleteRecordStore("stats");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("stats", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeInt(tournamentLevel);
            dataOutput.writeInt(category0Completed);
            dataOutput.writeInt(category0Won);
            dataOutput.writeInt(category0Lost);
            dataOutput.writeLong(category0Time);
            dataOutput.writeInt(category1Completed);
            dataOutput.writeInt(category1Won);
            dataOutput.writeInt(category1Lost);
            dataOutput.writeLong(category1Time);
            dataOutput.writeInt(category2Completed);
            dataOutput.writeInt(category2Won);
            dataOutput.writeInt(category2Lost);
            dataOutput.writeLong(category2Time);
            dataOutput.writeInt(category3Completed);
            dataOutput.writeInt(category3Won);
            dataOutput.writeInt(category3Lost);
            dataOutput.writeLong(category3Time);
            // The 84-byte record. A reset of one category on the stats screen still rewrites all
            // four categories here.
            byte[] data = byteOutput.toByteArray();
            store.addRecord(data, 0, data.length);
            dataOutput.close();
            byteOutput.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            close(store);
        }
    }
}
