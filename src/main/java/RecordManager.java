/*
 * Stores one integer score as decimal text in record 1 of a record store opened at construction.
 * saveScore adds the record when it cannot be read and overwrites it otherwise, and loadScore
 * parses it back, returning 0 when it cannot be read. Failures are printed or swallowed rather
 * than thrown.
 */
import javax.microedition.rms.RecordStore;

public final class RecordManager {
    public RecordStore store = null;

    public RecordManager() {
        openStore();
    }

    public final void saveScore(int score) {
        String scoreStr = String.valueOf(score);
        byte[] record = scoreStr.getBytes();
        byte[] existingRecord = null;
        try {
            existingRecord = store.getRecord(1);
        } catch (Exception ignored) {
        }

        // A new, empty store gives its first added record the ID 1, so this add creates the record
        // that later saves overwrite.
        if (existingRecord == null) {
            try {
                store.addRecord(record, 0, record.length);
                return;
            } catch (Exception ex) {
                System.out.println("addRecord error");
                ex.printStackTrace();
                return;
            }
        }

        try {
            store.setRecord(1, record, 0, record.length);
        } catch (Exception ex) {
            System.out.println("setRecord error");
            ex.printStackTrace();
        }
    }

    public final int loadScore() {
        byte[] record = null;
        String result = "";
        try {
            record = store.getRecord(1);
        } catch (Exception ex) {
            return 0;
        }

        // Rebuilds the text byte by byte, subtracting 48 to turn each digit into its value.
        // Example: the bytes of "-250" build "-", "-2", "-25", "-250", giving -250.
        for (int i = 0; i < record.length; i++) {
            if (record[i] == 45) { // '-'
                result = "-";
            } else {
                result = result + String.valueOf(record[i] - 48);
            }
        }
        return Integer.valueOf(result).intValue();
    }

    private void openStore() {
        try {
            store = RecordStore.openRecordStore("ddzmoney", true);
        } catch (Exception ex) {
            System.out.println("openRecord err!");
            ex.printStackTrace();
        }
    }

    public final void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception ignored) {
        }
    }
}
