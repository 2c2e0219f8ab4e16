import javax.microedition.rms.RecordStore;

/**
 * Saved data on the phone, one record store per record id: 0 options, 1 high scores, 2 comic
 * progress, 3 the stored comic. Each store holds its data as record 1.
 */
public final class Storage {
   public static byte[] loadRecord(int id) {
      byte[] data = null;

      try {
         RecordStore store = RecordStore.openRecordStore("record" + id, false);
         if (store.getNumRecords() > 0) {
            data = store.getRecord(1);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      return data;
   }

   public static boolean saveRecord(int id, byte[] data) {
      try {
         RecordStore store = RecordStore.openRecordStore("record" + id, true);
         if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
         } else {
            store.addRecord(data, 0, data.length);
         }

         store.closeRecordStore();
         return true;
      } catch (Exception e) {
         return false;
      }
   }
}
