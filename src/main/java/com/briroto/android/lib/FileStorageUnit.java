package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.GContextHolder;
import com.briroto.android.hal.GDirectory;
import com.briroto.android.hal.HalFactory;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * A wrapper to access single unit of file based data storage.
 */
public class FileStorageUnit implements GStorageUnit
{
    /**
     * Null when the directory could neither be opened nor created, and null again after stop.
     * Every instance method checks it before use.
     */
    private GDirectory directory;
    private String fileName;

    public FileStorageUnit()
    {
    }

    /**
     * Start storage for specific directory.
     */
    public void start(GBrirotoPrivate briroto, String directoryName, String key)
    {
        openStorage(briroto.getContextHolder(), briroto.getPrefix(), directoryName, key);
    }

    /**
     * Start storage for specific directory.
     */
    public void openStorage(GContextHolder contextHolder, String prefix, String directoryName, String key)
    {
        // Attempt to open directory for writing
        directory = HalFactory.openDirectory(contextHolder.getContext(), directoryName, true);
        if (directory == null)
        {
            directory = HalFactory.createDirectory(contextHolder.getContext(), directoryName, true);
            if (directory == null)
            {
                // Failure is only logged, and later save, load, exists and remove quietly become
                // no-ops.
                Debug.log(5,"[StorageUnit.start] Failed to open/create directory " + directoryName);
            }
        }

        // Construct file name using key
        fileName = buildFileName(prefix, key);
    }

    /**
     * Stop storage for specific directory.
     */
    public void stop()
    {
        directory = null;
        fileName = null;
    }

    /**
     * Write object to file in the directory.
     */
    @Override
    public void save(GPrimitive primitive)
    {
        if (directory != null)
        {
            writePrimitive(directory, fileName, primitive);
        }
    }

    /**
     * Read object from file in the directory.
     */
    @Override
    public GPrimitive load()
    {
        // A missing directory, a missing file and an empty file all load as null.
        return (directory != null) ? readPrimitive(directory, fileName) : null;
    }

    public boolean exists()
    {
        return (directory != null) ? fileExists(directory, fileName) : false;
    }

    /**
     * Delete file from the directory.
     */
    @Override
    public void remove()
    {
        if (directory != null)
        {
            directory.deleteFile(fileName);
        }
    }

    /**
     * Public helper methods
     */

    public static GPrimitive readPrimitive(GDirectory directory, String fileName)
    {
        // Try to read string data from file
        String data = directory.readText(fileName);

        // Deserialize data into primitive
        return Helpers.isEmpty(data) ? null : JsonSerializer.toPrimitive(data);
    }

    public static void writePrimitive(GDirectory directory, String fileName, GPrimitive primitive)
    {
        // Write out object to the file
        directory.writeText(fileName, JsonSerializer.toString(primitive));
    }

    public static boolean fileExists(GDirectory directory, String fileName)
    {
        return directory.hasFile(fileName);
    }

    /**
     * Unlike the instance methods, this does not check for a null directory and will throw if the
     * directory cannot be opened.
     */
    public static boolean deleteFile(GBrirotoPrivate briroto, String directoryName, String key)
    {
        // Build file name using key
        String fileName = buildFileName(briroto.getPrefix(), key);

        // Delete file
        return HalFactory.openDirectory(briroto.getContextHolder().getContext(), directoryName, true).deleteFile(fileName);
    }

    /**
     * A prefix of "x" with the name "abc" gives "x_abc.dat". With an empty prefix it gives
     * "abc.dat", without a leading underscore.
     */
    public static String buildFileName(String prefix, String name)
    {
        // Compose file name using prefix and name
        StringBuilder sb = new StringBuilder(128);
        if (!Helpers.isEmpty(prefix))
        {
            sb.append(prefix);
            sb.append('_');
        }
        sb.append(name);

        // Tack on the file extension
        return sb.append(".dat").toString();
    }

    /**
     * Empty parts are dropped together with their underscore, so the prefix "p", an empty appKey
     * and the guid "g" give "p_g".
     */
    public static String buildKey(String prefix, String appKey, String guid)
    {
        // Compose key using prefix and name
        StringBuilder sb = new StringBuilder(128);
        if (!Helpers.isEmpty(prefix))
        {
            sb.append(prefix);
            sb.append('_');
        }
        if (!Helpers.isEmpty(appKey))
        {
            sb.append(appKey);
            sb.append('_');
        }
        sb.append(guid);
        return sb.toString();
    }
}
