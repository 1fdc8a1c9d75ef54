package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * All values are static, and the instance only serves to call the load and save methods. Each
 * record store holds one record, with id 1.
 */
public final class SaveData {
    private static SaveData instance = null;

    public static boolean soundOn = true;
    public static boolean vibrationOn = true;
    public static int difficulty = 0;
    public static String playerName = new String("");
    public static String playerTag = new String("");
    public static int speedLevel = 2;
    public static int volumeLevel = 2;
    public static int colorTheme = 2;
    public static int totalGames = 0;
    public static int category0Score = 0;
    public static int category0Count = 0;
    public static int category0Best = 0;
    public static int category1Score = 0;
    public static int category1Count = 0;
    public static int category1Best = 0;
    public static int category2Score = 0;
    public static int category2Count = 0;
    public static int category2Best = 0;
    public static int category3Score = 0;
    public static int category3Count = 0;
    public static int category3Best = 0;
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
            store = RecordStore.openRecordStore("prefs", false);
            ByteArrayInputStream byteInput = null;
            DataInputStream dataInput = null;
            byte[] data = store.getRecord(1);
            byteInput = new ByteArrayInputStream(data);
            dataInput = new DataInputStream(byteInput);
            soundOn = dataInput.readBoolean();
            vibrationOn = dataInput.readBoolean();
            difficulty = dataInput.readInt();
            playerName = dataInput.readUTF();
            playerTag = dataInput.readUTF();
            speedLevel = dataInput.readInt();
            volumeLevel = dataInput.readInt();
            colorTheme = dataInput.readInt();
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
                // A failed delete is ignored, as on the first save. Recreating the store makes the
                // single addRecord produce id 1, which is the only record the loaders read.
                RecordStore.deleteRecordStore("prefs");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("prefs", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeBoolean(soundOn);
            dataOutput.writeBoolean(vibrationOn);
            dataOutput.writeInt(difficulty);
            // If the modified UTF-8 form of a string exceeds 65535 bytes, writeUTF throws. The
            // catch then leaves the recreated store without a record.
            dataOutput.writeUTF(playerName);
            dataOutput.writeUTF(playerTag);
            dataOutput.writeInt(speedLevel);
            dataOutput.writeInt(volumeLevel);
            dataOutput.writeInt(colorTheme);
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
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    /**
     * The layout is totalGames, then for each category 0 to 3: score, count and best as ints, then
     * time as a long. That makes 4 + 4 * 20 = 84 bytes. The order must match saveStats.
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
            totalGames = dataInput.readInt();
            category0Score = dataInput.readInt();
            category0Count = dataInput.readInt();
            category0Best = dataInput.readInt();
            category0Time = dataInput.readLong();
            category1Score = dataInput.readInt();
            category1Count = dataInput.readInt();
            category1Best = dataInput.readInt();
            category1Time = dataInput.readLong();
            category2Score = dataInput.readInt();
            category2Count = dataInput.readInt();
            category2Best = dataInput.readInt();
            category2Time = dataInput.readLong();
            category3Score = dataInput.readInt();
            category3Count = dataInput.readInt();
            category3Best = dataInput.readInt();
            category3Time = dataInput.readLong();
            dataInput.close();
            byteInput.close();
            store.closeRecordStore();
        } catch (Exception ex) {
            close(store);
        }
    }

    /**
     * This writes every category from the current static values, so callers change the fields
     * before calling it.
     */
    public final void saveStats() {
        RecordStore store = null;
        try {
            try {
                RecordStore.deleteRecordStore("stats");
            } catch (Exception ex) {
            }

            store = RecordStore.openRecordStore("stats", true);
            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
            DataOutputStream dataOutput = new DataOutputStream(byteOutput);
            dataOutput.writeInt(totalGames);
            dataOutput.writeInt(category0Score);
            dataOutput.writeInt(category0Count);
            dataOutput.writeInt(category0Best);
            dataOutput.writeLong(category0Time);
            dataOutput.writeInt(category1Score);
            dataOutput.writeInt(category1Count);
            dataOutput.writeInt(category1Best);
            dataOutput.writeLong(category1Time);
            dataOutput.writeInt(category2Score);
            dataOutput.writeInt(category2Count);
            dataOutput.writeInt(category2Best);
            dataOutput.writeLong(category2Time);
            dataOutput.writeInt(category3Score);
            dataOutput.writeInt(category3Count);
            dataOutput.writeInt(category3Best);
            dataOutput.writeLong(category3Time);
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
