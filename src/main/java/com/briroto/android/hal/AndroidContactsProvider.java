/*
 * Loads the device's contacts on a pool thread and hands the result back through a handler. The
 * loader queries phone, email and postal rows, merges the three cursors by contact ID into people,
 * then sorts them by name. start() stores the listener and handler and triggers the first load. A
 * load result is applied only if its task is still the pending one. While inactive, a content
 * observer sets a changed flag, and reactivation reloads only if that flag was set.
 */
package com.briroto.android.hal;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GHandler;
import com.briroto.android.lib.ContactEmail;
import com.briroto.android.lib.ContactPhone;
import com.briroto.android.lib.ContactPostal;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GPerson;
import com.briroto.android.lib.PersonLocal;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Comparator;
import java.util.concurrent.Future;

/**
 * Helper class for retrieving local contact info.
 */
class AndroidContactsProvider implements GContactsProvider {
    
    /*
     * Public methods for GContactsProvider.
     */
    public AndroidContactsProvider(Context context) {
        // Store context.
        this.context = context;

        // Create new vector for contact information.
        people = new GVector<GPerson>();
    }

    /**
     * Listener and handler are stored before refresh() because the loader posts to the handler and
     * complete() notifies the listener; the schema is loaded first since the loader's queries read
     * its URIs and projections.
     */
    @Override
    public void start(GContactsListener listener, GHandler handler) {
        // Store provided information.
        this.listener = listener;
        this._handler = handler;

        // Initialize schema.
        ContactsSchema.loadContactsSchema();

        // Kick off refresh operation.
        refresh();
    }

    /**
     * Clearing loadTask here matters even though the pool thread may keep running: the
     * CompleteNotifier it later posts sees no pending task and drops the result.
     */
    @Override
    public void stop() {
        // If we're initialized, shut down.
        if (null != loadTask) {
            // cancel(true) interrupts the running loader, which polls Thread.interrupted() between
            // queries and on each merge step, so it stops early rather than instantly.
            try {
                loadFuture.cancel(true);
            } catch (Throwable ignored) {}
            // loadTask, not loadFuture, is what refresh() and CompleteNotifier test, so both must
            // be cleared together.
            loadFuture = null;
            loadTask = null;
        }
        
        // Destroy listener.
        listener = null;
    }

    /**
     * The observer is registered only while inactive; while active, the caller is expected to call
     * refresh() itself, so no change tracking is needed.
     */
    @Override
    public void setActive(boolean isActive) {
        // Check activation state.
        if (isActive)
        {
            // Stop listening for contact changes.
            unregisterObserver();

            // Reload the contacts if the database changed while we
            // were inactive.
            if (changed)
            {
                // The flag is cleared before reloading so a change reported during the new load
                // still triggers another reload on the next activation.
                changed = false;
                refresh();
            }
        }
        else
        {
            // Listen for any changes to the contacts database while
            // we are inactive.
            registerObserver();
        }
    }

    /**
     * Does nothing while a load is pending, so repeated calls never start parallel loaders.
     */
    @Override
    public void refresh() {
        if (null == loadTask)
        {
            // Kick off load thread if we can use it.
            if (!AndroidContextHolder.hasPermission(context, "android.permission.READ_CONTACTS"))
            {
                // Without the contacts permission this completes synchronously with an empty list,
                // notifying the listener before refresh() returns.
                complete(new GVector<GPerson>());
            }
            else
            {
                // The task is kept in loadTask so CompleteNotifier can compare its people vector
                // against the one it carries.
                loadTask = new ContactsLoader(this);
                loadFuture = BrirotoThreadPool.instance().submit(loadTask);
            }
        }
    }
    
    /**
     * Idempotent: a second call keeps the existing observer. If the reflected content URI is null,
     * no observer is registered and changes go unnoticed.
     */
    public void registerObserver() {
        if (null == observer) {
            Uri uri = Reflection._Contacts.CONTENT_URI();
            if (null != uri) {
                observer = new ContactsObserver();
                // The true argument also reports changes to URIs below the contacts URI, not just
                // the URI itself.
                context.getContentResolver().registerContentObserver(
                    uri, true, observer);
            }
        }
    }
    
    /**
     * Safe to call when no observer is registered; nulling the field lets a later
     * registerObserver() create a fresh one.
     */
    public void unregisterObserver() {
        if (null != observer) {
            // Our observer isn't useful anymore, so kill it off.
            context.getContentResolver().unregisterContentObserver(
                observer);
            observer = null;
        }
    }
    
    /**
     * Returns the current vector itself; complete() swaps in a new vector rather than editing this
     * one.
     */
    @Override
    public GVector<GPerson> getPeople() { return people; }

    /**
     * Returns null when the permission is missing, the contacts URI cannot be resolved, the
     * contact has no photo stream, or the stream cannot be decoded.
     */
    @Override
    public GDrawable loadAvatar(long contactId) {
        AndroidDrawable bitmap = null;

        if (AndroidContextHolder.hasPermission(context, "android.permission.READ_CONTACTS")) {
            // Get URI for contact.
            Uri uri = Reflection._Contacts.CONTENT_URI();
            if (null != uri) {
                // The contact's URI is the contacts content URI with the ID appended, e.g. ID 42
                // gives that URI followed by /42.
                uri = ContentUris.withAppendedId(uri, contactId);
                InputStream avatarStream = Reflection._Contacts.openContactPhotoInputStream(context.getContentResolver(), uri, false);
                if (null != avatarStream) {
                    // BitmapFactory.decodeStream returns null for data it cannot decode, which the
                    // null check below handles.
                    Bitmap bitmapRaw = BitmapFactory.decodeStream(avatarStream);
                    try {
                        // The stream is closed after decoding; a close failure is only logged and
                        // the decoded bitmap is still used.
                        avatarStream.close();
                    } catch (IOException e) {
                        Debug.ex(e, false);
                    }
                    if (null != bitmapRaw) {
                        bitmap = new AndroidDrawable(bitmapRaw);
                    }
                }
            }
        }
        
        return bitmap;
    }
    
    /*
     * Protected methods for internal use only.
     */
    protected void complete(GVector<GPerson> people) {
        // Clearing loadTask is what lets the next refresh() start another load.
        this.people = people;
        loadTask = null;

        if (null != listener) {
            listener.contactsProviderUpdateComplete(this);
        }
    }

    /*
     * Observer that listens for updates to the contacts database.
     */
    private class ContactsObserver extends ContentObserver {
        /**
         * With a null handler, onChange is delivered on whatever thread the content resolver uses
         * rather than a looper of this class.
         */
        public ContactsObserver() {
            super(null);
        }

        @Override
        public void onChange(boolean selfChange) {
            super.onChange(selfChange);
            // Only records that a change happened; the reload waits until setActive(true).
            changed = true;
        }

        /**
         * Returning true means changes made by this process also mark the contacts as changed.
         */
        @Override
        public boolean deliverSelfNotifications() {
            return true;
        }
    }

    /*
     * Loader class in charge of compiling contact information.
     */
    private static class ContactsLoader implements Runnable {
        /**
         * These two values select which label table labelForType uses.
         */
        private final int PHONE_TYPE = 0;
        private final int EMAIL_TYPE = 1;
        
        public ContactsLoader(AndroidContactsProvider owner) {
            this.owner = owner;
            people = new GVector<GPerson>();
        }

        /**
         * The notifier is posted even if loading was interrupted or threw, so the handler thread
         * may receive a partial list; CompleteNotifier decides whether it is still wanted.
         */
        @Override
        public void run() {
            // Expensively load the contact information.
            loadContacts();
            
            // Set up a new task to post the completion of
            // the load operation back to the main thread.
            owner._handler.post(new CompleteNotifier(owner, people));
        }
        
        private void loadContacts() {
            // Uses the owner's context, so the owner must keep context set while the task runs.
            ContentResolver cr = owner.context.getContentResolver();
            
            Cursor phoneCursor = null;
            Cursor emailCursor = null;
            Cursor postalCursor = null;
            try
            {
                // Each query is skipped if an interrupt is pending, leaving its cursor null; the
                // merge treats a null cursor like an empty one.
                if (!Thread.interrupted())
                {
                    phoneCursor = cr.query(
                        ContactsSchema.PHONE_URI,
                        ContactsSchema.PHONE_PROJECTION,
                        null, null,
                        ContactsSchema.PHONE_SORT_ORDER
                    );
                }

                if (!Thread.interrupted())
                {
                    emailCursor = cr.query(
                        ContactsSchema.EMAIL_URI,
                        ContactsSchema.EMAIL_PROJECTION,
                        ContactsSchema.PHONE_WHERE_CLAUSE,
                        null,
                        ContactsSchema.EMAIL_SORT_ORDER
                    );
                }

                if (!Thread.interrupted())
                {
                    postalCursor = cr.query(
                        ContactsSchema.POSTAL_URI,
                        ContactsSchema.POSTAL_PROJECTION,
                        ContactsSchema.POSTAL_WHERE_CLAUSE,
                        null,
                        ContactsSchema.POSTAL_SORT_ORDER
                    );
                }

                // Position each cursor on its first row, if it has any.
                boolean havePhone = false;
                boolean haveEmail = false;
                boolean havePostal = false;

                // moveToFirst returns false for an empty cursor, so a cursor with no rows never
                // enters the merge.
                if (null != emailCursor && emailCursor.moveToFirst()) {
                    haveEmail = true;
                }

                if (null != phoneCursor && phoneCursor.moveToFirst()) {
                    havePhone = true;
                }

                if (null != postalCursor && postalCursor.moveToFirst()) {
                    havePostal = true;
                }

                // Store absolute max value, which should differ from the
                // ID of any real contact.
                final int colInvalid = Integer.MAX_VALUE;

                // Initialize column data.
                int colEmailID = colInvalid;
                // An exhausted cursor's ID stays at Integer.MAX_VALUE, so it loses every
                // comparison while any other cursor still has rows.
                int colPhoneID = colInvalid;
                int colPostalID = colInvalid;
                String colEmailDisplay = null;
                String colEmailGiven = null;
                String colEmailFamily = null;
                String colPhoneDisplay = null;
                String colPhoneGiven = null;
                String colPhoneFamily = null;
                String colPostalDisplay = null;
                String colPostalGiven = null;
                String colPostalFamily = null;
                // Holds the person built for the most recent ID; a row with the same ID adds its
                // contact to this person instead of creating a new one.
                GPerson currentPerson = null;

                // Loop until we're out of data.
                while (havePhone || haveEmail || havePostal) {
                    // Check for user cancellation.
                    if (Thread.interrupted()) break;

                    // Read the names of each cursor's current row if not yet read.
                    if (haveEmail && colEmailDisplay == null) {
                        // Column layout assumed for all three cursors: 0 contact ID, 1 display
                        // name, 2 given name, 3 family name. Phone and email use 4 for a numeric
                        // type, postal uses 5 for a type string, and all use 6 for the value. A
                        // null display name marks the current row as not yet read.
                        colEmailID = emailCursor.getInt(0);
                        colEmailDisplay = Helpers.safeStr(emailCursor.getString(1));
                        colEmailGiven = Helpers.safeStr(emailCursor.getString(2));
                        colEmailFamily = Helpers.safeStr(emailCursor.getString(3));
                    }
                    if (havePhone && colPhoneDisplay == null) {
                        colPhoneID = phoneCursor.getInt(0);
                        colPhoneDisplay = Helpers.safeStr(phoneCursor.getString(1));
                        colPhoneGiven = Helpers.safeStr(phoneCursor.getString(2));
                        colPhoneFamily = Helpers.safeStr(phoneCursor.getString(3));
                    }
                    if (havePostal && colPostalDisplay == null) {
                        colPostalID = postalCursor.getInt(0);
                        colPostalDisplay = Helpers.safeStr(postalCursor.getString(1));
                        colPostalGiven = Helpers.safeStr(postalCursor.getString(2));
                        colPostalFamily = Helpers.safeStr(postalCursor.getString(3));
                    }

                    // Process the row with the lowest contact ID in this iteration.
                    if (havePhone && colPhoneID <= colEmailID && colPhoneID <= colPostalID) {
                        // Select current/new person.
                        if (null == currentPerson || currentPerson.getId() != colPhoneID) {
                            // Worked merge: phone IDs 3 then 5, email ID 3, no postal rows. Pass 1
                            // phone 3 wins the tie with email 3 and creates person 3. Pass 2 email
                            // 3 beats phone 5 and adds to person 3. Pass 3 phone 5 creates person
                            // 5. Grouping depends on every cursor being ordered by ascending ID;
                            // otherwise one contact could produce two people.
                            currentPerson = new PersonLocal(colPhoneID, colPhoneGiven, colPhoneFamily, colPhoneDisplay, null);
                            people.addElement(currentPerson);
                        }

                        // Add number data.
                        String colPhoneType = labelForType(PHONE_TYPE, phoneCursor.getInt(4));
                        // A row with an empty number adds nothing, but the person created for its
                        // ID is kept.
                        String colPhoneNumber = phoneCursor.getString(6);
                        if (!Helpers.isEmpty(colPhoneNumber))
                        {
                            currentPerson.addContact(new ContactPhone(colPhoneType, colPhoneNumber));
                        }

                        // Move to the next row.
                        colPhoneID = colInvalid;
                        colPhoneDisplay = null;
                        // Resetting the ID and display name forces the next pass to read the new
                        // row, or leaves the ID at the sentinel once moveToNext returns false.
                        havePhone = phoneCursor.moveToNext();
                    } else if (haveEmail && colEmailID <= colPhoneID && colEmailID <= colPostalID) {
                        // Select current/new person.
                        if (null == currentPerson || currentPerson.getId() != colEmailID) {
                            currentPerson = new PersonLocal(colEmailID, colEmailGiven, colEmailFamily, colEmailDisplay, null);
                            people.addElement(currentPerson);
                        }

                        // Add mail data.
                        String colEmailType = labelForType(EMAIL_TYPE, emailCursor.getInt(4));
                        String colEmailAddress = emailCursor.getString(6);
                        if (!Helpers.isEmpty(colEmailAddress))
                        {
                            currentPerson.addContact(new ContactEmail(colEmailType, colEmailAddress));
                        }

                        // Move to the next row.
                        colEmailID = colInvalid;
                        colEmailDisplay = null;
                        haveEmail = emailCursor.moveToNext();
                    } else if (havePostal && colPostalID <= colPhoneID && colPostalID <= colEmailID) {
                        // Select current/new person.
                        if (null == currentPerson || currentPerson.getId() != colPostalID) {
                            currentPerson = new PersonLocal(colPostalID, colPostalGiven, colPostalFamily, colPostalDisplay, null);
                            people.addElement(currentPerson);
                        }

                        // Add postal data.
                        String colPostalType = postalCursor.getString(5);
                        // Unlike phone and email, the postal label comes straight from the type
                        // string in column 5 rather than through labelForType.
                        String colPostalAddress = postalCursor.getString(6);
                        if (!Helpers.isEmpty(colPostalAddress))
                        {
                            currentPerson.addContact(new ContactPostal(colPostalType, colPostalAddress));
                        }

                        // Move to the next row.
                        colPostalID = colInvalid;
                        colPostalDisplay = null;
                        havePostal = postalCursor.moveToNext();
                    }
                }
            }
            catch (Throwable e)
            {
                // Any failure, including one from a query, ends the merge but keeps the people
                // built so far; the cursors are then closed and the list is still sorted and
                // posted.
                Debug.ex(e, false);
            }

            // Clean up stuff.
            if (null != phoneCursor) {
                // Cursors are closed outside the try block, so they are released whether the merge
                // finished, was interrupted, or threw.
                phoneCursor.close();
            }

            if (null != emailCursor) {
                emailCursor.close();
            }

            if (null != postalCursor) {
                postalCursor.close();
            }

            // Sort list by name, local contacts first on ties.
            if (people.length() > 1) {
                // The sort runs on the loader's vector before it is posted, so the handler thread
                // only receives the finished, ordered list.
                Collections.sort(people, new PersonComparator());
            }
        }
        
        private AndroidContactsProvider owner;
        private GVector<GPerson> people;

        /**
         * Maps a numeric type code to a label using the table chosen by contactType. Codes not
         * listed return null, as does any contactType other than the two constants. Every case
         * returns, so neither inner switch falls into the next table.
         */
        private String labelForType(int contactType, int type)
        {
            switch (contactType)
            {
                case PHONE_TYPE:
                {
                    switch (type)
                    {
                        case 0x01:
                        {
                            return "home";
                        }

                        case 0x02:
                        {
                            return "mobile";
                        }

                        case 0x03:
                        {
                            return "work";
                        }

                        case 0x04:
                        {
                            return "work fax";
                        }

                        case 0x05:
                        {
                            return "home fax";
                        }

                        case 0x06:
                        {
                            return "pager";
                        }

                        case 0x07:
                        {
                            return "other";
                        }

                        case 0x08:
                        {
                            return "callback";
                        }

                        case 0x09:
                        {
                            return "car";
                        }

                        case 0x0A:
                        {
                            return "company main";
                        }

                        case 0x0B:
                        {
                            return "ISDN";
                        }

                        case 0x0C:
                        {
                            return "main";
                        }

                        case 0x0D:
                        {
                            return "other fax";
                        }

                        case 0x0E:
                        {
                            return "radio";
                        }

                        case 0x0F:
                        {
                            return "telex";
                        }
                        
                        case 0x10:
                        {
                            return "TTY/TDD";
                        }

                        case 0x11:
                        {
                            return "work mobile";
                        }

                        case 0x12:
                        {
                            return "work pager";
                        }

                        case 0x13:
                        {
                            return "assistant";
                        }

                        case 0x14:
                        {
                            return "MMS";
                        }

                        // Code zero maps to the custom label in both tables.
                        case 0x00:
                        {
                            return "custom";
                        }

                        default:
                        {
                            return null;
                        }
                    }
                }
                
                case EMAIL_TYPE:
                {
                    switch (type)
                    {
                        case 0x01:
                        {
                            return "home";
                        }

                        case 0x02:
                        {
                            return "work";
                        }

                        case 0x03:
                        {
                            return "other";
                        }

                        case 0x04:
                        {
                            return "mobile";
                        }

                        case 0x00:
                        {
                            return "custom";
                        }

                        default:
                        {
                            return null;
                        }
                    }
                }
            }
                
            // Reached only when contactType matches neither table.
            return null;
        }

        /**
         * Class for comparing the list of contacts.
         */
        private static class PersonComparator implements Comparator {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByName((GPerson)o1, (GPerson)o2);
            }

            public int compareByName(GPerson p1, GPerson p2) {
                // Names are compared with String.compareTo after safeStr, so ordering is by
                // character code and is case-sensitive. Equal names fall back to classRank: a
                // PersonLocal, rank 0, minus another class, rank 2, gives -2, putting the local
                // person first.
                int compare = Helpers.safeStr(p1.getNormalizedName()).compareTo(Helpers.safeStr(p2.getNormalizedName()));
                if (compare == 0)
                {
                    if (compare == 0)
                    {
                        compare = classRank(p1.getClass()) - classRank(p2.getClass());
                    }
                }
                return compare;
            }

            int classRank(Class<? extends GPerson> cls) {
                // Matches the exact class, so a PersonLocal subclass ranks 2 like any other
                // non-local person.
                return PersonLocal.class == cls ? 0 : 2;
            }
        }
    }

    /**
     * UI Runnable to post when load operation completes.
     */
    private static class CompleteNotifier implements Runnable {
        private AndroidContactsProvider owner;
        private GVector<GPerson> people;
        
        /**
         * Carries the loader's own people vector so run() can tell which load produced it.
         */
        public CompleteNotifier(AndroidContactsProvider owner, GVector<GPerson> people)
        {
            this.owner = owner;
            this.people = people;
        }

        @Override
        public void run() {
            // Applies the result only if a load is still pending and its vector is this one. After
            // stop(), or after a newer loader replaces the task, the posted result is discarded.
            if (null != owner.loadTask && owner.loadTask.people == people) {
                owner.complete(people);
            }
        }
    }

    /**
     * Listener notified when a load operation completes, or null.
     */
    private GContactsListener listener;

    /**
     * Handler used to post load results back to the main thread.
     */
    private GHandler _handler;
    
    /**
     * Future of the pending load task, or null.
     */
    private Future loadFuture;
    
    /**
     * Pending load task, or null.
     */
    private ContactsLoader loadTask;
    
    /**
     * Observer for changes to the Android contacts database.
     */
    private ContactsObserver observer = null;
    
    /**
     * Application context.
     */
    protected Context context;
    
    /**
     * Whether the contacts database has changed.
     */
    private boolean changed = false;
    
    /**
     * List of contacts, updated after every load operation.
     */
    private GVector<GPerson> people;
}
