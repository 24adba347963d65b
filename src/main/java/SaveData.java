/*
 * Holds settings and progress in static fields and stores them as a single 38-byte record in the
 * record store "MHJRdata". The constructor sets defaults, loadProgress replaces them from record 1
 * when the store has any record, and saveProgress writes the same layout back: 13 fixed bytes,
 * then Assets.flags starting at byte 13.
 */
import javax.microedition.rms.RecordStore;

public class SaveData {
   private final int recordSize = 38;
   public static int soundOff;
   public static int difficulty;
   public static byte saveFlag;
   public static boolean hasSavedGame;
   public static byte continues;
   public static int hintsOff;

   public SaveData() {
      soundOff = 0;
      difficulty = 1;
      hasSavedGame = false;
      Assets.lives = 3;
      Assets.currentArea = 0;
      Assets.highestArea = 0;
      Assets.easyTotal = 0;
      Assets.midTotal = 0;
      Assets.hardTotal = 0;
      Assets.speedItems = 0;
      Assets.ammo = 0;
      continues = 3;
      saveFlag = 0;
      hintsOff = 0;
      Assets.initFlags();
      hasSavedGame = false;
   }

   public boolean loadProgress() {
      // The 38 bytes hold the 13 fixed fields plus up to 25 flag bytes.
      byte[] record = new byte[recordSize];

      RecordStore store;
      int numRecords;
      try {
         store = RecordStore.openRecordStore("MHJRdata", true);
         numRecords = store.getNumRecords();
      } catch (Exception ex) {
         return false;
      }

      // An empty store keeps the constructor's defaults and still returns true.
      if (numRecords != 0) {
         try {
            store.getRecord(1, record, 0);
         } catch (Exception ex) {
            return false;
         }

         // Each byte is sign-extended to an int when read back.
         soundOff = record[0];
         difficulty = record[1];
         Assets.lives = record[2];
         Assets.currentArea = record[3];
         Assets.easyTotal = record[4];
         Assets.midTotal = record[5];
         Assets.hardTotal = record[6];
         Assets.speedItems = record[7];
         Assets.ammo = record[8];
         saveFlag = record[9];
         Assets.highestArea = record[10];
         continues = record[11];
         hintsOff = record[12];
         if (saveFlag == 1) {
            hasSavedGame = true;
         }

         int offset = 13;

         // offset advances from 13 in step with index.
         for(int index = 0; index < Assets.flags.length; ++offset) {
            Assets.flags[index] = record[offset];
            ++index;
         }
      }

      try {
         if (store != null) {
            store.closeRecordStore();
         }
         return true;
      } catch (Exception ex) {
         return false;
      }
   }

   public boolean saveProgress() {
      byte[] record = new byte[recordSize];
      // Each cast keeps only the low 8 bits, so a value of 200 is saved and then read back as -56.
      record[0] = (byte)soundOff;
      record[1] = (byte)difficulty;
      record[2] = (byte)Assets.lives;
      record[3] = (byte)Assets.currentArea;
      record[4] = (byte)Assets.easyTotal;
      record[5] = (byte)Assets.midTotal;
      record[6] = (byte)Assets.hardTotal;
      record[7] = (byte)Assets.speedItems;
      record[8] = (byte)Assets.ammo;
      record[9] = saveFlag;
      record[10] = (byte)Assets.highestArea;
      record[11] = continues;
      record[12] = (byte)hintsOff;
      int offset = 13;

      for(int index = 0; index < Assets.flags.length; ++offset) {
         record[offset] = Assets.flags[index];
         ++index;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("MHJRdata", true);
         // A store that already holds one record is overwritten in place; otherwise a record is
         // added, so the first save creates record 1, which loadProgress reads.
         if (store.getNumRecords() == 1) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         return true;
      } catch (Exception ex) {
         return false;
      } finally {
         // The store is closed on every path, including after a failed write.
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception closeEx) {
         }
      }
   }
}
