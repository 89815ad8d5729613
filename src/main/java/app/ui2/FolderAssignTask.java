/*
 * Moves a set of measurements into one folder by rewriting each one's metadata, and returns how
 * many were written. The work holds the MeasurementStore's lock, so the folder check, folder
 * creation and all writes happen as one step for other code synchronizing on that store.
 */
package app.ui2;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public final class FolderAssignTask implements IntTask {
   public final ArchiveView store;
   public final ArrayList measurementIds;
   public final String folder;

   public FolderAssignTask(ArchiveView store, ArrayList measurementIds, String folder) {
      this.store = store;
      this.measurementIds = measurementIds;
      this.folder = folder;
   }

   @Override
   public final int run() {
      try {
         ArchiveView view = this.store;
         ArrayList ids = this.measurementIds;
         String folder = this.folder;
         MeasurementStore measurements = view.store;
         int assigned;
         synchronized(measurements) {
            // A stored initialization error is thrown before any folder or metadata is touched.
            IOException initError = measurements.initError;
            if(initError != null) {
               throw initError;
            }

            String folderName = MeasurementStore.validateFolderName(folder, true);
            LinkedHashMap selected = measurements.loadSelectedMetadata(ids);
            // An empty validated name adds no folder but is still written as the folder value of
            // each selected measurement.
            if(!folderName.isEmpty()) {
               measurements.addFolder(folderName);
            }

            assigned = 0;
            try {
               for(Map.Entry entry : (Set<Map.Entry>)selected.entrySet()) {
                  JSONObject metadata = (JSONObject)entry.getValue();
                  MeasurementStore.putChecked(metadata, "folder", folderName);
                  MeasurementStore.writeMetadata(measurements.measurementDir((String)entry.getKey()), metadata);
                  assigned++;
               }
            } catch (IOException e) {
               // Writes done before the failure stay on disk; the message counts them, e.g. 2 of 5
               // when the third write fails.
               throw new IOException(assigned + " von " + selected.size() + " Messungen eingeordnet. Die übrigen Messungen konnten nicht gespeichert werden.", e);
            }
         }

         return assigned;
      } catch (Throwable thrown) {
         // Checked exceptions leave unchanged through sneakyThrow, because run() declares none.
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows a checked exception without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // T is erased, so this cast checks nothing and the original throwable is thrown as it is.
      throw (T)thrown;
   }
}
