package com.briroto.android.hal;

import android.content.Context;
import android.os.Environment;

import com.briroto.android.lib.Debug;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * A GDirectory backed by java.io.File, under the app's files directory or the external storage
 * cache path. Every operation catches its own errors and reports failure through its return value.
 */
class FileDirectory implements GDirectory
{
    /**
     * Constructs a new file directory object using the given platform
     * and directory name.
     *
     * @param context  The application context
     * @param name   The directory name
     */
    public FileDirectory(Context context, String name, boolean toInternal, boolean create)
    {
        // Handle internal vs external handling
        if (toInternal)
        {
            // Stick it under the main application directory
            String path = getBaseDirectory(context);
            // An empty or null name uses the base directory itself.
            if (!Helpers.isEmpty(name))
            {
                path = path + '/' + name;
            }
            directory = new File(path);
        }
        else
        {
            // Stick in under the main application directory in the external storage
            File externalStorageDirectory = Environment.getExternalStorageDirectory();
            // This path is relative to the external storage root and is joined to it by the
            // File(parent, child) constructor.
            String path = "/Android/data/" + context.getPackageName() + "/cache/briroto";
            if (!Helpers.isEmpty(name))
            {
                path = path + '/' + name;
            }
            directory = new File(externalStorageDirectory, path);
        }

        // If we were asked to create the directory, give it a shot here
        if (create)
        {
            try
            {
                // The result of mkdirs is ignored. Whether the directory exists is checked later
                // by exists().
                directory.mkdirs();
            }
            catch (Throwable throwable)
            {
                Debug.ex(throwable, false);
            }
        }
    }

    /**
     * Opens the specified directory, if it already exists.
     *
     * @param context  The application context
     * @param name   The directory name
     *
     * @return  The directory if it already exists, null otherwise
     */
    public static GDirectory openDirectory(Context context, String name, boolean toInternal, boolean create)
    {
        GDirectory directory = null;
        try
        {
            directory = new FileDirectory(context, name, toInternal, create);
            // An instance is returned only for a directory that exists on disk. A failed create
            // therefore gives null.
            if (!((FileDirectory)directory).exists())
            {
                // No such directory
                directory = null;
            }
        }
        catch (Throwable throwable)
        {
            // Something bad happened and we could not seem to recover,
            // return null instead of the directory.
            directory = null;
        }

        return directory;
    }

    /**
     * Try to open the specified directory, if it already exists
     *
     * @param context  The application context
     * @param name   The directory name
     *
     * @return  The directory if it already exists, null otherwise
     */
    public static GDirectory tryOpenDirectory(Context context, String name, boolean toInternal, boolean create)
    {
        GDirectory ret = null;
        try
        {
            ret = new FileDirectory(context, name, toInternal, create);
            // Behaves the same as openDirectory.
            if (!(((FileDirectory)ret).exists()))
            {
                // No such directory
                ret = null;
            }
        }
        catch (Throwable ignored)
        {
            // Something bad happened and we could not seem to recover,
            // return null instead of the directory.
            ret = null;
        }
        return ret;
    }

    @Override
    public boolean hasFile(String name)
    {
        // Go check if we have a valid file
        boolean ret = false;
        try
        {
            // Returns true only for a regular file, not for a subdirectory of the same name.
            ret = (new File(directory, name).isFile());
        }
        catch (Throwable ignored)
        {
        }
        return ret;
    }

    @Override
    public boolean deleteFile(String name)
    {
        // Go try delete the file
        boolean ret = false;
        try
        {
            ret = new File(directory, name).delete();
        }
        catch (Throwable ignored)
        {
        }
        return ret;
    }

    @Override
    public String readText(String name)
    {
        // Internally, we just read it as binary and interpret as UTF-8
        String ret = null;
        try
        {
            byte[] binary = readBinary(name);
            if (binary != null)
            {
                // The file bytes are decoded as UTF-8. A missing file or a read error gives null.
                ret = new String(binary, "UTF-8");
            }
        }
        catch (Throwable throwable)
        {
            // Some bad failure occured, just ignore it
            Debug.ex(throwable, false);
        }
        return ret;
    }

    @Override
    public boolean writeText(String name, String contents)
    {
        // Internally, we just write it as binary as UTF-8
        boolean ret = false;
        try
        {
            // A null contents value throws here, which is caught and returns false.
            byte[] binary = contents.getBytes("UTF-8");
            ret = writeBinary(name, binary, binary.length);
        }
        catch (Throwable throwable)
        {
            // Just swallow it
            Debug.ex(throwable, false);
        }
        return ret;
    }

    @Override
    public byte[] readBinary(String name)
    {
        byte[] ret = null;

        // Lazy, but it is easier to just force all exceptions to the top & ignore them
        FileInputStream stream = null;
        try
        {
            // Open the file
            File file = new File(directory, name);
            if (file.isFile())
            {
                // We assume file size must fit in an int
                int length = (int)file.length();
                ret = new byte[length];

                // Read away
                stream = new FileInputStream(file);
                int offset = 0;
                while (offset < length)
                {
                    // Read some
                    int read = stream.read(ret, offset, (length - offset));

                    // Process what should have happened
                    if (read >= 0)
                    {
                        offset += read;
                    }
                    else
                    {
                        break;
                    }
                }
            }
        }
        catch (Throwable throwable)
        {
            Debug.ex(throwable, false);

            // Just set back to null
            ret = null;
        }

        // Always close the stream when we are done
        finally
        {
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable finalThrowable)
                {
                    // Should never happen...
                    Debug.ex(finalThrowable, false);
                }
            }
        }

        // All done
        return ret;
    }

    @Override
    public boolean writeBinary(String name, byte[] binary, int length)
    {
        // Lazy, but it is easier to just force all exceptions to the top &
        // swallow them (the boolean return signifies success).
        FileOutputStream stream = null;
        try
        {
            // Create the file if it does not already exist
            File file = new File(directory, name);
            boolean bOkay = true;
            if (!file.exists())
            {
                // createNewFile returns false when the file appeared in the meantime, and this
                // path also returns false in that case.
                bOkay = file.createNewFile();
                if (!bOkay)
                {
                    Debug.log(5, "Failed to create file " + file.getAbsolutePath());
                    return false;
                }
            }

            // Write away
            if (bOkay)
            {
                // FileOutputStream truncates an existing file, so old contents longer than the new
                // data are not left behind.
                stream = new FileOutputStream(file);
                // length must be between 0 and binary.length. Anything else throws and returns
                // false.
                stream.write(binary, 0, length);
            }
        }
        catch (Throwable throwable)
        {
            Debug.ex(throwable, false);

            // Failed
            return false;
        }

        // Always close the stream when we are done
        finally
        {
            // This runs on the early return paths as well, so an opened stream is always closed.
            if (stream != null)
            {
                try
                {
                    stream.close();
                }
                catch (Throwable finalThrowable)
                {
                    // Should never happen...
                    Debug.ex(finalThrowable, false);
                }
            }
        }

        // All done
        return true;
    }

    @Override
    public GVector<String> getContents()
    {
        // Build up our list of contents
        GVector<String> ret = new GVector<String>();
        try
        {
            File[] children = directory.listFiles();
            // listFiles returns null when the directory is missing or unreadable, which gives an
            // empty vector.
            if (children != null)
            {
                for (File file : children)
                {
                    String name = file.getName();
                    if (!Helpers.isEmpty(name))
                    {
                        ret.add(name);
                    }
                }
            }
        }
        catch (Throwable ignore)
        {
        }
        return ret;
    }

    /**
     * Returns the path to the base directory for file storage
     *
     * @param context  The application context
     * @return  The file path for local application file storage
     */
    public static String getBaseDirectory(Context context)
    {
        // The returned path has no trailing separator, so callers add '/' before a name.
        return context.getFilesDir().getPath() + "/briroto";
    }

    /**
     * Is this a valid directory?
     */
    private boolean exists()
    {
        return ((null != directory) && directory.exists());
    }

    /**
     * The unopened directory.
     */
    private File directory;
}
