/*
 * Loads the device owner's profile name and photo from the contacts profile URI. fetch initializes
 * the local ContactsContract wrapper and returns false when it provides no profile URI; otherwise
 * loadProfile checks READ_CONTACTS, queries the URI and reads its first row. The name and avatar
 * are kept in fields and returned by the getters, which give null until a fetch has set them.
 * loadAvatar and readDisplayName are public static so any contacts cursor can use them. loadAvatar
 * tries several photo sources in turn and decodes the first stream that opens.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.hal.android.provider.ContactsContract;
import com.briroto.android.lib.Debug;

import java.io.BufferedInputStream;
import java.io.InputStream;

class ContactsUserProfile implements GUserProfile
{
    ///////////////////////////////////////////////////////////////////////////
    // Implementation
    ///////////////////////////////////////////////////////////////////////////

    public ContactsUserProfile(Context context)
    {
        m_context = context;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GUserProfile interface
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public boolean fetch()
    {
        com.briroto.android.hal.android.provider.ContactsContract.init();
        Uri uri = com.briroto.android.hal.android.provider.ContactsContract.Profile.CONTENT_URI;
        // A null profile URI makes fetch return false without running any query.
        return (null == uri) ? false : loadProfile(uri);
    }

    @Override
    public String getName()
    {
        return m_name;
    }

    @Override
    public GDrawable getAvatar()
    {
        return m_avatar;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Helpers
    ///////////////////////////////////////////////////////////////////////////

    private boolean loadProfile(Uri uri)
    {
        try
        {
            if (!AndroidContextHolder.hasPermission(m_context, android.Manifest.permission.READ_CONTACTS))
            {
                // Without READ_CONTACTS no query is attempted and fetch returns false.
                return false;
            }

            Cursor cursor = m_context.getContentResolver().query(uri, null, null, null, null);
            if (null == cursor)
            {
                return false;
            }
            // With an empty cursor the reads below throw and are caught, so the method still
            // returns true and leaves the name and avatar as they were.
            cursor.moveToFirst();
            try
            {
                m_name = readDisplayName(cursor);
                m_avatar = loadAvatar(m_context, cursor);
            }
            catch (Throwable t) { /* ignored */ }
            cursor.close();
            // True only means the query ran, not that a name or photo was found.
            return true;
        }
        catch (Throwable t)
        {
            return false;
        }
    }

    public static GDrawable loadAvatar(Context context, Cursor cursor)
    {
        InputStream iis = null;
        try
        {
            ContentResolver cr = context.getContentResolver();

            // try loading the thumb first if it exists..
            int columnIdx = cursor.getColumnIndex("photo_thumb_uri");
            // getColumnIndex returns -1 when the cursor lacks a column, so each source is tried
            // only if its column exists.
            if (columnIdx >= 0)
            {
                String photoUri = cursor.getString(columnIdx);
                if (!Helpers.isEmpty(photoUri))
                {
                    // A failure to open is logged and leaves iis null, so the next source is
                    // tried.
                    try { iis = cr.openInputStream(Uri.parse(photoUri)); }
                    catch (Throwable t) { Debug.ex(t, false); }
                }
            }

            // try to get the regular photo
            if (null == iis)
            {
                columnIdx = cursor.getColumnIndex("photo_uri");
                if (columnIdx >= 0)
                {
                    String photoUri = cursor.getString(columnIdx);
                    if (!Helpers.isEmpty(photoUri))
                    {
                        try { iis = cr.openInputStream(Uri.parse(photoUri)); }
                        catch (Throwable t) { Debug.ex(t, false); }
                    }
                }
            }

            // build our URIs...
            Uri lookupUri = null;
            // The next two sources need a contact URI built from contact_id; if that column is
            // missing or null, only the photo_file_id source is left.
            if (null == iis)
            {
                columnIdx = cursor.getColumnIndex("contact_id");
                if (columnIdx >= 0 && !cursor.isNull(columnIdx))
                {
                    long contactId = cursor.getInt(columnIdx);
                    // Appending the id to Contacts.CONTENT_URI gives the URI of that single
                    // contact.
                    lookupUri = ContentUris.withAppendedId(android.provider.ContactsContract.Contacts.CONTENT_URI, contactId);
                }
            }

            // try to load a HQ version next..
            if (null == iis && null != lookupUri)
            {
                try
                {
                    // This call returns null when the contact has no photo, which leads on to the
                    // next attempt.
                    iis = android.provider.ContactsContract.Contacts.openContactPhotoInputStream(cr, lookupUri);
                }
                catch (Throwable t) { Debug.ex(t, false); }
            }

            // try to get the HQ photo through a more compatible way..
            if (null == iis && null != lookupUri)
            {
                // The Photo directory under the contact URI is another route to the same contact's
                // photo.
                Uri photoUri = Uri.withAppendedPath(lookupUri, android.provider.ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
                try
                {
                    iis = cr.openInputStream(photoUri);
                }
                catch (Throwable t) { Debug.log(1, t.toString()); }
            }

            // try to get the HQ photo through a different way..
            if (null == iis)
            {
                columnIdx = cursor.getColumnIndex("photo_file_id");
                if (columnIdx >= 0 && !cursor.isNull(columnIdx))
                {
                    // photo_file_id selects a full-size photo through the DisplayPhoto URI of the
                    // local ContactsContract wrapper.
                    Uri uri = ContentUris.withAppendedId(com.briroto.android.hal.android.provider.ContactsContract.DisplayPhoto.CONTENT_URI, cursor.getInt(columnIdx));
                    try
                    {
                        iis = cr.openInputStream(uri);
                    }
                    catch (Throwable t) { Debug.log(1, t.toString()); }
                }
            }

        }
        catch (Throwable t)
        {
            // An unexpected error skips the remaining sources but keeps any stream already opened,
            // so it is still decoded below.
            Debug.ex(t, false);
        }

        // convert the stream into an image
        AndroidDrawable photo = null;
        if (null != iis)
        {
            // The stream is buffered before BitmapDrawable decodes it.
            InputStream bis = new BufferedInputStream(iis);
            try
            {
                BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bis);
                // If decoding throws, photo stays null and the method returns null.
                photo = new AndroidDrawable(drawable);
            }
            catch (Throwable t) { Debug.ex(t, false); }
            // Both streams are closed here whether decoding worked or not.
            try { iis.close(); bis.close(); } catch (Throwable t) { Debug.ex(t, false); }
        }
        // Null when no source opened or the image could not be decoded.
        return photo;
    }

    public static String readDisplayName(Cursor cursor)
    {
        int columnIdx = cursor.getColumnIndex("display_name");
        if (columnIdx >= 0)
        {
            String displayName = cursor.getString(columnIdx);
            // An empty name counts as missing, so callers get null rather than an empty string.
            if (!Helpers.isEmpty(displayName))
            {
                return displayName;
            }
        }
        // Also null when the cursor has no display_name column.
        return null;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Variables
    ///////////////////////////////////////////////////////////////////////////

    private Context         m_context;
    private String          m_name;
    private GDrawable       m_avatar;
}
