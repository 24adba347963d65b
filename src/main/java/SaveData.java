import javax.microedition.rms.RecordStore;

public class SaveData {
   /**
    * 13 fixed bytes plus flags; this assumes Assets.flags.length is at most 25.
    */
   private final int recordSize = 38;
   public static int stage;
   public static int difficulty;
   public static byte saveFlag;
   public static boolean unlocked;
   public static byte lives;
   public static int coins;

   public SaveData() {
      stage = 0;
      difficulty = 1;
      unlocked = false;
      // Defaults used when no record exists; loadProgress keeps them in that case.
      Assets.loadProgress = 3;
      Assets.cameraY = 0;
      Assets.frame = 0;
      Assets.score = 0;
      Assets.lives = 0;
      Assets.stage = 0;
      Assets.speed = 0;
      Assets.timer = 0;
      lives = 3;
      saveFlag = 0;
      coins = 0;
      Assets.initFlags();
      unlocked = false;
   }

   public boolean loadProgress() {
      byte[] record = new byte[recordSize];

      RecordStore store;
      int numRecords;
      try {
         store = RecordStore.openRecordStore("MHJRdata", true);
         numRecords = store.getNumRecords();
      } catch (Exception ex) {
         return false;
      }

      if (numRecords != 0) {
         try {
            store.getRecord(1, record, 0);
         } catch (Exception ex) {
            return false;
         }

         // Byte order must match saveProgress exactly; values are single signed bytes, so anything
         // above 127 wraps negative.
         stage = record[0];
         difficulty = record[1];
         Assets.loadProgress = record[2];
         Assets.cameraY = record[3];
         Assets.score = record[4];
         Assets.lives = record[5];
         Assets.stage = record[6];
         Assets.speed = record[7];
         Assets.timer = record[8];
         saveFlag = record[9];
         Assets.frame = record[10];
         lives = record[11];
         coins = record[12];
         if (saveFlag == 1) {
            unlocked = true;
         }

         int offset = 13;

         // The loop steps offset in its header and index in its body, so both advance together.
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
      record[0] = (byte)stage;
      record[1] = (byte)difficulty;
      record[2] = (byte)Assets.loadProgress;
      record[3] = (byte)Assets.cameraY;
      record[4] = (byte)Assets.score;
      record[5] = (byte)Assets.lives;
      record[6] = (byte)Assets.stage;
      record[7] = (byte)Assets.speed;
      record[8] = (byte)Assets.timer;
      record[9] = saveFlag;
      record[10] = (byte)Assets.frame;
      record[11] = lives;
      record[12] = (byte)coins;
      int offset = 13;

      for(int index = 0; index < Assets.flags.length; ++offset) {
         record[offset] = Assets.flags[index];
         ++index;
      }

      RecordStore store = null;

      try {
         store = RecordStore.openRecordStore("MHJRdata", true);
         // Record 1 is the only save slot; it is overwritten once it exists.
         if (store.getNumRecords() == 1) {
            store.setRecord(1, record, 0, record.length);
         } else {
            store.addRecord(record, 0, record.length);
         }
         return true;
      } catch (Exception ex) {
         return false;
      } finally {
         try {
            if (store != null) {
               store.closeRecordStore();
            }
         } catch (Exception closeEx) {
         }
      }
   }
}
