/*
 * Keeps the cache entries of downloaded tracks and saves them to disk. Every mutator goes through
 * update(), which changes the entry under the map's lock and collects state changes and evictions
 * there. Those are handed to report() only after the lock is released. File names directly inside
 * the shared cache directory are stored as bare names and resolved to full paths on read. load()
 * and save() share a versioned binary layout written field by field.
 */
package com.valvovel.music_tik_tok.tiktok;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Thread-safe map of CacheItems by track uri, kept in insertion order. Past maxSize it evicts the
 * oldest entry that is not kept (else the oldest kept one) and deletes its file. Every real change
 * is reported to statusListener, outside the lock.
 */
public class AudioCacheMap
{
    public interface CacheDeleteListener
    {
        void onDeleted(String url, String path, boolean success);
    }

    /**
     * With maxSize 0, each update evicts every entry except the one just updated, and mergeFrom
     * evicts everything.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);
    /**
     * Written first by save() and checked by load(). It must change whenever the record layout
     * changes.
     */
    private static final int FILE_VERSION = 1;
    /**
     * Static, so every map resolves bare file names against the same directory.
     */
    private static volatile File directory;
    /**
     * Both listeners are volatile because report() reads them outside the lock, on whichever
     * thread made the change.
     */
    public volatile AudioCacheController.StatusListener statusListener;
    public volatile CacheDeleteListener deleteListener;
    /**
     * evict() removes entries while the count is above this.
     */
    private final int maxSize;
    /**
     * Guarded by this map's lock. Its insertion order is the eviction order, and putting an
     * existing key again keeps its old place.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();

    public AudioCacheMap(int maxSize, CacheDeleteListener deleteListener)
    {
        this.maxSize = maxSize;
        this.deleteListener = deleteListener;
    }

    /**
     * The directory of the cached files, set once by AudioCacheService.
     */
    static void setDirectory(File cacheDirectory)
    {
        directory = cacheDirectory;
    }

    public String getDirectory()
    {
        // Read once into a local, so the null check and the use see the same value.
        File dir = directory;
        return dir == null ? "" : dir.getAbsolutePath();
    }

    public synchronized CacheItem getItem(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri gives CacheItem.empty(), never null.
        return item == null ? CacheItem.empty() : item.copy();
    }

    public synchronized String getFileName(String uri)
    {
        CacheItem item = items.get(uri);
        // An unknown uri gives an empty string, which resolve() passes through unchanged.
        return item == null ? "" : item.fileName;
    }

    public String getFilePath(String uri)
    {
        return resolve(getFileName(uri));
    }

    private String resolve(String fileName)
    {
        // Empty and absolute names come back as they are, and only a bare name is joined to the
        // directory. For example, song.mp3 becomes the directory path plus /song.mp3.
        if(fileName.length() == 0 || new File(fileName).isAbsolute())
        {
            return fileName;
        }
        return new File(getDirectory(), fileName).getPath();
    }

    /**
     * A path inside the cache directory, named after the uri's last segment, that neither exists
     * nor belongs to another entry.
     */
    public synchronized String createFilePath(String uri)
    {
        String name = uri.replaceAll("[?#].*$", "");
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        if(name.length() == 0)
        {
            name = "audio";
        }
        // Requiring dot > 0 means a leading dot, as in .mp3, stays part of the base instead of
        // becoming the extension.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // A name counts as taken if a file exists or an entry already claims the path. Tries then
        // run My_Song-1.mp3, My_Song-2.mp3 and so on until one is free.
        for(int i = 1; file.exists() || isUsed(file.getPath()); i++)
        {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isUsed(String path)
    {
        // Linear scan over every entry. It is only called from createFilePath, which holds the
        // lock.
        for(CacheItem item : items.values())
        {
            if(resolve(item.fileName).equals(path))
            {
                return true;
            }
        }
        return false;
    }

    public void setFilePath(String uri, String path)
    {
        File file = new File(path);
        String dir = getDirectory();
        // Only a path whose parent is exactly the cache directory is stored as a bare name. For
        // example, dir/a.mp3 is stored as a.mp3, while dir/sub/a.mp3 keeps its full path.
        boolean inside = dir.length() > 0 && new File(dir).equals(file.getParentFile());
        update(uri, inside ? file.getName() : path, null, null, null);
    }

    public synchronized boolean isCached(String uri)
    {
        CacheItem item = items.get(uri);
        // Cached means the entry is marked keep, not that its file exists.
        return item != null && item.keep;
    }

    public synchronized boolean hasEntry(String uri)
    {
        return items.containsKey(uri);
    }

    public synchronized CacheItem.CacheState getState(String uri)
    {
        CacheItem item = items.get(uri);
        return item == null ? CacheItem.CacheState.NONE : item.state;
    }

    public void setProgress(String uri, int progress)
    {
        update(uri, null, null, progress, null);
    }

    public void setProgressStatus(String uri, int progress, CacheItem.CacheState state)
    {
        update(uri, null, null, progress, state);
    }

    public void setStatus(String uri, CacheItem.CacheState status)
    {
        update(uri, null, null, null, status);
    }

    public void setKeepFlag(String uri, boolean keep)
    {
        update(uri, null, keep, null, null);
    }

    /**
     * Copies the other map's entries into this one; the other map's entry wins on equal keys.
     */
    public void mergeFrom(AudioCacheMap other)
    {
        // Copies are taken under the other map's lock and applied under this one. The two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        LinkedHashMap<String, CacheItem> copies = new LinkedHashMap<String, CacheItem>();
        synchronized(other)
        {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet())
            {
                copies.put(entry.getKey(), entry.getValue().copy());
            }
        }
        LinkedHashMap<String, CacheItem.CacheState> changes = new LinkedHashMap<String, CacheItem.CacheState>();
        ArrayList<Object[]> deletions = new ArrayList<Object[]>();
        synchronized(this)
        {
            for(Map.Entry<String, CacheItem> entry : copies.entrySet())
            {
                CacheItem item = entry.getValue();
                // put on an existing key replaces the value but keeps the key's place in eviction
                // order.
                CacheItem old = items.put(entry.getKey(), item);
                // Only an entry that is new or differs in some field is reported.
                if(old == null || old.keep != item.keep || old.progress != item.progress || old.state != item.state
                        || !old.fileName.equals(item.fileName))
                {
                    changes.put(entry.getKey(), item.state);
                }
            }
            // With no current entry, eviction may remove any entry, including ones just merged.
            evict(null, changes, deletions);
        }
        // Listeners run after the lock is released, so a slow or re-entrant listener does not hold
        // up other threads using this map.
        report(changes, deletions);
    }

    /**
     * Applies each non-null value to the entry, creating it when missing.
     */
    private void update(String uri, String fileName, Boolean keep, Integer progress, CacheItem.CacheState state)
    {
        LinkedHashMap<String, CacheItem.CacheState> changes = new LinkedHashMap<String, CacheItem.CacheState>();
        ArrayList<Object[]> deletions = new ArrayList<Object[]>();
        synchronized(this)
        {
            CacheItem item = items.get(uri);
            // A new entry counts as a change even when every argument is null.
            boolean changed = item == null;
            if(changed)
            {
                item = new CacheItem();
                items.put(uri, item);
            }
            if(fileName != null && !fileName.equals(item.fileName))
            {
                item.fileName = fileName;
                changed = true;
            }
            if(keep != null && keep != item.keep)
            {
                item.keep = keep;
                changed = true;
            }
            if(progress != null && progress != item.progress)
            {
                item.progress = progress;
                changed = true;
            }
            if(state != null && state != item.state)
            {
                item.state = state;
                changed = true;
            }
            if(!changed)
            {
                // With nothing changed, nothing is reported and eviction does not run.
                return;
            }
            // The reported state is the entry's current one, even when only the file name, keep or
            // progress changed.
            changes.put(uri, item.state);
            // Passing the updated uri as current means it is never its own victim.
            evict(uri, changes, deletions);
        }
        report(changes, deletions);
    }

    private void evict(String current, Map<String, CacheItem.CacheState> changes, ArrayList<Object[]> deletions)
    {
        // For example, with maxSize 2, entries a (kept), b and c, and current c, the loop removes
        // b, the oldest entry that is not kept.
        while(items.size() > maxSize)
        {
            String victim = null;
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                if(!entry.getKey().equals(current))
                {
                    if(!entry.getValue().keep)
                    {
                        victim = entry.getKey();
                        break;
                    }
                    // If no entry other than current is unkept, the first one seen, the oldest
                    // kept entry, is taken.
                    if(victim == null)
                    {
                        victim = entry.getKey();
                    }
                }
            }
            if(victim == null)
            {
                // Only current is left, so the map can stay above maxSize.
                return;
            }
            String path = resolve(items.remove(victim).fileName);
            // An evicted entry is reported with state NONE.
            changes.put(victim, CacheItem.CacheState.NONE);
            // The file is deleted while the lock is held. A path with no file on disk produces no
            // delete callback.
            if(path.length() > 0 && new File(path).exists())
            {
                deletions.add(new Object[] {victim, path, new File(path).delete()});
            }
        }
    }

    private void report(Map<String, CacheItem.CacheState> changes, ArrayList<Object[]> deletions)
    {
        // Each listener is read once, so one batch goes entirely to the same listener.
        AudioCacheController.StatusListener listener = statusListener;
        CacheDeleteListener onDelete = deleteListener;
        // All state changes are reported before any delete callback.
        for(Map.Entry<String, CacheItem.CacheState> change : changes.entrySet())
        {
            if(listener != null)
            {
                listener.onStatusChanged(change.getKey(), change.getValue());
            }
        }
        for(Object[] deletion : deletions)
        {
            if(onDelete != null)
            {
                onDelete.onDeleted((String)deletion[0], (String)deletion[1], (Boolean)deletion[2]);
            }
        }
    }

    /**
     * Reads the app-private file written by save() into this map, without reporting changes.
     */
    void load(Context context, String fileName) throws IOException
    {
        DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)));
        try
        {
            // The version is checked before any record is read, so a mismatch fails the whole
            // load.
            if(in.readInt() != FILE_VERSION)
            {
                throw new IOException("Unknown cache file version: " + fileName);
            }
            synchronized(this)
            {
                // Records are read in the order save() writes them: uri, file name, state name,
                // keep, progress. They overwrite same-uri entries without eviction or reporting,
                // so the map can exceed maxSize until the next change.
                for(int count = in.readInt(); count > 0; count--)
                {
                    String uri = in.readUTF();
                    CacheItem item = new CacheItem();
                    item.fileName = in.readUTF();
                    item.state = CacheItem.CacheState.valueOf(in.readUTF());
                    item.keep = in.readBoolean();
                    item.progress = in.readInt();
                    items.put(uri, item);
                }
            }
        }
        finally
        {
            // Closed in finally, so the stream is released after a version error too.
            in.close();
        }
    }

    /**
     * Writes this map to the app-private file fileName.
     */
    synchronized void save(Context context, String fileName) throws IOException
    {
        DataOutputStream out = new DataOutputStream(
                new BufferedOutputStream(context.openFileOutput(fileName, Context.MODE_PRIVATE)));
        try
        {
            out.writeInt(FILE_VERSION);
            // The count comes first, and the lock that save() holds keeps it equal to the number
            // of records that follow.
            out.writeInt(items.size());
            for(Map.Entry<String, CacheItem> entry : items.entrySet())
            {
                out.writeUTF(entry.getKey());
                out.writeUTF(entry.getValue().fileName);
                // The state is stored by its enum name, so renaming a constant makes existing
                // files fail in load().
                out.writeUTF(entry.getValue().state.name());
                out.writeBoolean(entry.getValue().keep);
                out.writeInt(entry.getValue().progress);
            }
        }
        finally
        {
            out.close();
        }
    }
}
