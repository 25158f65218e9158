package com.briroto.android.hal;

import android.net.Uri;

import com.briroto.android.lib.Debug;

/**
 * Holds column names and URIs for the contacts provider. They are read by reflection and stored in
 * static fields that stay null until loadContactsSchema() succeeds.
 */
abstract class ContactsSchema
{
    /**
     * Constant defining the index of the contact ID column.
     */
    public static final int COL_ID = 0;

    /**
     * Constant defining the index of the name column.
     */
    public static final int COL_DISPLAY_NAME = 1;

    /**
     * Constant defining the index of the name column.
     */
    public static final int COL_GIVEN_NAME = 2;

    /**
     * Constant defining the index of the name column.
     */
    public static final int COL_FAMILY_NAME = 3;

    /**
     * Constant defining the index of the address type column.
     */
    public static final int COL_TYPE = 4;

    /**
     * Constant defining the index of the label column.
     */
    public static final int COL_LABEL = 5;

    /**
     * Constant defining the index of the data column.
     */
    public static final int COL_DATA = 6;

    /**
     * Constant defining which columns to retrieve from the phone phonebook
     * database.  Note that it is important these columns align with the
     * column constants defined above.
     */
    public static String[] PHONE_PROJECTION;

    /**
     * Same column layout as PHONE_PROJECTION, but the id and phone columns come from PhoneLookup,
     * for use with PHONE_LOOKUP_FILTER_URI.
     */
    public static String[] PHONE_LOOKUP_PROJECTION;

    /**
     * Standard email contacts fields to query.
     */
    public static String[] EMAIL_PROJECTION;

    /**
     * Older email contact fields to query.
     */
    public static String[] LEGACY_EMAIL_PROJECTION;

    /**
     * Standard postal contacts fields to query.
     */
    public static String[] POSTAL_PROJECTION;

    /**
     * Content URIs to access phone phonebook information.
     */
    public static Uri PHONE_URI;

    /**
     * Content URIs to access email phonebook information.
     */
    public static Uri EMAIL_URI;

    /**
     * Content URIs to access postal phonebook information.
     */
    public static Uri POSTAL_URI;

    /**
     * Content URI for accessing phone phonebook information, used when
     * looking up contacts with a known phone number.
     */
    public static Uri PHONE_LOOKUP_FILTER_URI;

    /**
     * Content URI for accessing email lookup information.
     */
    public static Uri EMAIL_LOOKUP_URI;

    /**
     * Constants containing the phone phonebook sort order. See documentation
     * for ContactsContract.CommonDataKinds.Phone for more information. This
     * causes records to be grouped by contact ID.
     */
    public static String PHONE_SORT_ORDER;

    /**
     * Constants containing the phone phonebook where clause. See documentation
     * for ContactsContract.CommonDataKinds.Phone for more information.
     */
    public static String PHONE_WHERE_CLAUSE;

    /**
     * Constants containing the email where clause. See documentation for
     * ContactsContract.CommonDataKinds.Email for more information.  Used to
     * match given email addresses to records.
     */
    public static String EMAIL_WHERE_CLAUSE;

    /**
     * Constants containing the email sort order. See documentation for
     * ContactsContract.CommonDataKinds.Email for more information. This causes
     * records to be grouped by contact ID.
     */
    public static String EMAIL_SORT_ORDER;

    /**
     * Constants containing the postal where clause. See documentation for
     * ContactsContract.CommonDataKinds.StructuredPostal for more information.
     */
    public static String POSTAL_WHERE_CLAUSE;

    /**
     * Constants containing the postal where clause. See documentation for
     * ContactsContract.CommonDataKinds.StructuredPostal for more information.
     * Used to match given addresses to records.
     */
    public static String POSTAL_WHERE_CLAUSE_ALT;

    /**
     * Constants containing the postal sort order. See documentation for
     * ContactsContract.CommonDataKinds.StructuredPostal for more information.
     * This causes records to be grouped by contact ID.
     */
    public static String POSTAL_SORT_ORDER;

    /**
     * Fills every static field in one pass. It is not synchronized, so two threads calling it at
     * the same time may both run the full load.
     */
    public static void loadContactsSchema()
    {
        // POSTAL_SORT_ORDER is assigned last, so a non-null value means every earlier assignment
        // finished. After a failure it stays null and the next call tries again.
        if (POSTAL_SORT_ORDER == null)
        {
            // If any class or field lookup fails, the catch below logs it and the fields set
            // before the failure keep their values.
            try
            {
                // Check for new API
                Class<?> contactsContract = Class.forName("android.provider.ContactsContract$Contacts");
                Class<?> structuredName = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredName");
                Class<?> phone = Class.forName("android.provider.ContactsContract$CommonDataKinds$Phone");
                Class<?> email = Class.forName("android.provider.ContactsContract$CommonDataKinds$Email");
                Class<?> postal = Class.forName("android.provider.ContactsContract$CommonDataKinds$StructuredPostal");
                Class<?> phoneLookup = Class.forName("android.provider.ContactsContract$PhoneLookup");

                // Use reflection to get contact information.
                String displayNameName = (String)contactsContract.getField("DISPLAY_NAME").get(null);

                // Rows of numbers, e-mail and postal addresses hold no name parts: the columns of
                // StructuredName's given and family name are their type and label. The display name
                // takes those places; it is empty only for a contact without any name.
                String structuredNameName = displayNameName;
                String structuredFamilyName = displayNameName;

                String phoneContactID = (String)phone.getField("CONTACT_ID").get(null);
                String phoneType = (String)phone.getField("TYPE").get(null);
                String phoneLabel = (String)phone.getField("LABEL").get(null);
                String phoneNumber = (String)phone.getField("NUMBER").get(null);

                String phoneLookupID = (String)phoneLookup.getField("_ID").get(null);
                String phoneLookupType = (String)phoneLookup.getField("TYPE").get(null);
                String phoneLookupLabel = (String)phoneLookup.getField("LABEL").get(null);
                String phoneLookupNumber = (String)phoneLookup.getField("NUMBER").get(null);

                String emailContactID = (String)email.getField("CONTACT_ID").get(null);
                String emailType = (String)email.getField("TYPE").get(null);
                String emailLabel = (String)email.getField("LABEL").get(null);
                String emailAddress = (String)email.getField("ADDRESS").get(null);

                String postalContactID = (String)postal.getField("CONTACT_ID").get(null);
                String postalType = (String)postal.getField("TYPE").get(null);
                String postalLabel = (String)postal.getField("LABEL").get(null);
                String postalAddress = (String)postal.getField("FORMATTED_ADDRESS").get(null);

                // Element order must match COL_ID through COL_DATA: id, display name, given name,
                // family name, type, label, data.
                PHONE_PROJECTION = new String[] {
                        phoneContactID,
                        displayNameName,
                        structuredNameName,
                        structuredFamilyName,
                        phoneType,
                        phoneLabel,
                        phoneNumber,
                };

                PHONE_LOOKUP_PROJECTION = new String[] {
                        phoneLookupID,
                        displayNameName,
                        structuredNameName,
                        structuredFamilyName,
                        phoneLookupType,
                        phoneLookupLabel,
                        phoneLookupNumber,
                };

                // The new and legacy email formats are the same, so we only need one copy.
                EMAIL_PROJECTION = new String[] {
                        emailContactID,
                        displayNameName,
                        structuredNameName,
                        structuredFamilyName,
                        emailType,
                        emailLabel,
                        emailAddress,
                };
                // The legacy projection points to the same array, not a copy, so a change to one
                // shows up in the other.
                LEGACY_EMAIL_PROJECTION = EMAIL_PROJECTION;

                POSTAL_PROJECTION = new String[] {
                        postalContactID,
                        displayNameName,
                        structuredNameName,
                        structuredFamilyName,
                        postalType,
                        postalLabel,
                        postalAddress,
                };

                // PHONE_WHERE_CLAUSE and POSTAL_WHERE_CLAUSE are never assigned here and stay
                // null.
                PHONE_URI = (Uri)phone.getField("CONTENT_URI").get(null);
                EMAIL_URI = (Uri)email.getField("CONTENT_URI").get(null);
                POSTAL_URI = (Uri)postal.getField("CONTENT_URI").get(null);

                PHONE_LOOKUP_FILTER_URI = (Uri)phoneLookup.getField("CONTENT_FILTER_URI").get(null);
                EMAIL_LOOKUP_URI = (Uri)email.getField("CONTENT_LOOKUP_URI").get(null);

                PHONE_SORT_ORDER = phoneContactID + " ASC";
                // Index 6 is COL_DATA, the email address. Both sides are lowercased so the match
                // ignores case, and the address goes in as the single ? argument.
                EMAIL_WHERE_CLAUSE = "LOWER(" + EMAIL_PROJECTION[6] + ") == LOWER(?)";
                EMAIL_SORT_ORDER = EMAIL_PROJECTION[0] + " ASC";
                // Index 6 of the postal projection is the formatted address, compared without
                // regard to case.
                POSTAL_WHERE_CLAUSE_ALT = "LOWER(" + POSTAL_PROJECTION[6] + ") == LOWER(?)";
                // Index 0 is COL_ID, so rows come back grouped by contact id.
                POSTAL_SORT_ORDER = POSTAL_PROJECTION[0] + " ASC";
            }
            catch (Throwable t)
            {
                // Level 3 is a log level for Debug.log. Fields assigned before the failure keep
                // their values.
                Debug.log(3, "ContactsContract class not found.  Reverting back to just using older Contacts class.");
            }
        }
    }
}
