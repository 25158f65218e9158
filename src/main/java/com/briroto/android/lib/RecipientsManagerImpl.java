/*
 * Keeps a most-recent-first list of invite recipients, saved through a file storage unit under the
 * name "recipients_v2". getRecipients, addRecipient, hasRecipient and removeRecipient load the
 * list on first use, and every add, removal or move rewrites the stored copy. Adding a recipient
 * that is already present moves it to the front instead of duplicating it, and the stored copy
 * holds at most 128 entries.
 */
package com.briroto.android.lib;

import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class RecipientsManagerImpl implements GRecipientsManager
{
    public RecipientsManagerImpl()
    {
        _store = new FileStorageUnit();
    }

    @Override
    public void start(GBriroto briroto)
    {
        _briroto = (GBrirotoPrivate)briroto;

        _store.start(_briroto, null, Helpers.staticString("recipients_v2"));
    }

    @Override
    public void stop()
    {
        _store.stop();
        _briroto = null;
    }

    @Override
    public GArray<GInvite> getRecipients()
    {
        if (null == _recipients)
        {
            loadRecipients();
        }

        return _recipients;
    }

    @Override
    public GArray<GInvite> getRecipients(String filter)
    {
        if (null == _recipients)
        {
            loadRecipients();
        }

        // An empty filter returns the stored list itself, not a filtered vector.
        if (Helpers.isEmpty(filter))
        {
            return _recipients;
        }
        // Matching is a case-insensitive substring test, first on the name and then on the
        // address. For example, the filter "Ann" matches the name "Joanna". The continue keeps a
        // recipient matched by name from being added a second time.
        filter = filter.toLowerCase();
        GVector<GInvite> filtered = new GVector<GInvite>();
        int size = _recipients.length();
        for (int i = 0; i < size; ++i)
        {
            GInvite recipient = _recipients.elementAt(i);
            String name = recipient.getName();
            if (!Helpers.isEmpty(name) && (-1 != name.toLowerCase().indexOf(filter)))
            {
                filtered.addElement(recipient);
                continue;
            }
            String address = recipient.getAddress();
            if (!Helpers.isEmpty(address) && (-1 != address.toLowerCase().indexOf(filter)))
            {
                filtered.addElement(recipient);
            }
        }
        return filtered;
    }

    @Override
    public void addRecipient(GInvite invite)
    {
        // Invites of type 0 are never stored, and loadRecipients drops them as well.
        if ((null == invite) || (0 == invite.getType()))
        {
            return;
        }

        if (null == _recipients)
        {
            loadRecipients();
        }

        if (promoteRecipient(invite))
        {
            return;
        }

        // New recipients go to the front, so index 0 is always the most recently added or reused
        // one.
        _recipients.insertElementAt(invite.clone(), 0);

        save();
    }

    @Override
    public boolean hasRecipient(GInvite invite)
    {
        if (null == invite)
        {
            return false;
        }

        if (null == _recipients)
        {
            loadRecipients();
        }

        int size = _recipients.length();
        for (int i = 0; i < size; ++i)
        {
            GInvite recipient = _recipients.elementAt(i);
            if (recipient.isEqual(invite))
            {
                return true;
            }
        }

        return false;
    }

    @Override
    public void removeRecipient(int index)
    {
        if (null == _recipients)
        {
            loadRecipients();
        }

        // An index past the end is ignored, and nothing is saved.
        if (index >= _recipients.length())
        {
            return;
        }

        _recipients.removeElementAt(index);

        save();
    }

    public boolean promoteRecipient(GInvite invite)
    {
        if (null == invite)
        {
            return false;
        }

        boolean result = false;
        int size = _recipients.length();
        for (int i = 0; i < size; ++i)
        {
            GInvite recipient = _recipients.elementAt(i);
            if (!recipient.isEqual(invite))
            {
                continue;
            }

            // A match already at the front needs no move and no save, but it still counts as
            // found.
            if (0 != i)
            {
                _recipients.removeElementAt(i);
                _recipients.insertElementAt(recipient, 0);

                save();
            }

            result = true;
            break;
        }
        return result;
    }

    private void loadRecipients()
    {
        // A fresh vector is built on every load, so an empty or missing store gives an empty list
        // instead of null, and later calls do not reload.
        _recipients = new GVector<GInvite>();
        GPrimitive recipientsPrim = _store.load();
        if (null != recipientsPrim)
        {
            _recipients.removeAllElements();
            GPrimitive listPrim = recipientsPrim.get(Helpers.staticString("recs"));
            if (null != listPrim)
            {
                int size = listPrim.size();
                for (int i = 0; i < size; ++i)
                {
                    GPrimitive recipPrim = listPrim.get(i);
                    GInvitePrivate recip = new Invite();
                    recip.decode(recipPrim);
                    // Entries that decode to type 0 are skipped.
                    if (0 != recip.getType())
                    {
                        _recipients.addElement(recip);
                    }
                }
            }
        }
    }

    private void save()
    {
        GPrimitive recipientsPrim = new Primitive(2);
        int num = _recipients.length();
        // Only the first 128 entries, which are the most recent, are written. With 130 in memory,
        // the last two are left out of the file but stay in memory until the list is loaded again.
        if (num > 128)
        {
            num = 128;
        }
        GPrimitive listPrim = new Primitive(1);
        for (int i = 0; i < num; ++i)
        {
            GInvitePrivate invite = (GInvitePrivate) _recipients.elementAt(i);
            Primitive recipPrim = new Primitive(2);
            invite.encode(recipPrim, 0);
            listPrim.put(recipPrim);
        }
        recipientsPrim.put(Helpers.staticString("recs"), listPrim);

        _store.save(recipientsPrim);
    }

    private FileStorageUnit _store;
    private GBrirotoPrivate _briroto;
    private GVector<GInvite> _recipients;
}
