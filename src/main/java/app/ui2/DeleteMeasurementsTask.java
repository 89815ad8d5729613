/*
 * Deletes every file of the named measurements while holding the store's lock, and returns how
 * many measurements were fully deleted. It first loads the selected metadata and collects each
 * measurement's files into an ordered map. It then deletes the files measurement by measurement,
 * and the first failed delete stops the run with an IOException that carries the count reached so
 * far.
 */
package app.ui2;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/** Entfernt ausgewählte Messungen vollständig. */
public final class DeleteMeasurementsTask implements IntTask {
    public final ArchiveView manager;
    public final ArrayList names;
    public DeleteMeasurementsTask(ArchiveView manager,ArrayList names){this.manager=manager;this.names=names;}
    /**
     * A stored initError is rethrown before any work starts. All file lists are collected before
     * anything is deleted, so an error in measurementDir or collectFiles aborts before any file is
     * removed. Iteration runs over the keys of the loaded metadata, not over names directly.
     * Because run declares no checked exceptions, every Throwable leaves through sneakyThrow.
     * Example: with three selected measurements and a failure inside the second one, the message
     * reports 1 von 3.
     */
    @Override public final int run(){try{synchronized(manager.store){if(manager.store.initError!=null)throw manager.store.initError;LinkedHashMap selected=manager.store.loadSelectedMetadata(names);LinkedHashMap<String,List<File>> files=new LinkedHashMap<>();Iterator<String> it=selected.keySet().iterator();while(it.hasNext()){String name=it.next();File folder=manager.store.measurementDir(name).getCanonicalFile();ArrayList<File> list=new ArrayList<>();MeasurementStore.collectFiles(folder,folder,list);files.put(name,list);}int deleted=0;Iterator<List<File>> deleteIt=files.values().iterator();while(deleteIt.hasNext()){Iterator<File> fileIt=deleteIt.next().iterator();while(fileIt.hasNext()){if(!fileIt.next().delete())throw new IOException(deleted+" von "+selected.size()+" Messungen vollständig gelöscht. Eine weitere Messung konnte nur teilweise gelöscht werden; die übrigen wurden nicht verändert.");}deleted++;}return deleted;}}catch(Throwable t){throw sneakyThrow(t);}}
    /** Wirft die Ausnahme ungeprüft weiter. */
    @SuppressWarnings("unchecked") private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T{throw (T)thrown;}
}
