package com.briroto.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.core.GArray;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

/* package */ class InvitePersonJob extends JobBase implements GPeopleHolder
{
    public static final long POLL_INTERVAL = 10L;

    public InvitePersonJob(GBrirotoPrivate briroto, GArray<GInvite> invites, GEvent callback)
    {
        _briroto = briroto;
        _invites = invites;
        _callback = callback;
    }

    /**
     * Matches type 2 and 3 invites that have no person against address-book contacts. Contact type
     * 1 pairs with invite type 3 and contact type 2 with invite type 2.
     */
    private void matchInvites()
    {
        // Get the list of unmatched invitations of types 2 and 3
        int total = _invites.length();
        _unmatchedInvites = new GVector<GInvite>(total);
        for (int j=0; j<total; ++j) {
            GInvitePrivate invite = (GInvitePrivate)_invites.at(j);
            int type = invite.getType();
            if ((null == invite.getPerson()) && (3 == type || 2 == type)) {
                _unmatchedInvites.addElement(invite);
            }
        }

        // This should be the count we check against, so cache this count
        total = _unmatchedInvites.size();
        if (0 == total) {
            return;
        }

        // Set up the vectors for match entries
        _matchedInvites = new GVector<GInvite>(total);
        _matchedPeople = new GVector<GPerson>(total);

        // Try to find reference entries by walking the address book
        int numPeople = _people.size();
        // Each person takes at most one invite, and the scan stops early on abort or once every
        // invite is matched.
        for (int i=0; (i<numPeople) && !_aborted; ++i) {
            // Walk all contacts in the person and match up, stopping if we find a match
            GPerson person = _people.elementAt(i);
            GArray<GContact> contacts = person.getContacts();
            int numContacts = contacts.length();
            for (int k=0; k<numContacts; ++k) {
                // If this contact type matches an unmatched invite type
                // and the address value also matches, then we've found a match.
                // Keep track of the match and jump to the next person.
                GContact contact = contacts.at(k);
                int contactType = contact.getType();
                GInvite inviteMatch = null;
                if (1 == contactType) {
                    // The live count is passed in because matched invites are removed from the
                    // unmatched vector as the scan goes.
                    inviteMatch = findMatchingInvite(contact, total, 3);
                } else if (2 == contactType) {
                    inviteMatch = findMatchingInvite(contact, total, 2);
                }

                if (null != inviteMatch) {
                    // _matchedInvites and _matchedPeople grow together, so the same index links an
                    // invite to its person.
                    _unmatchedInvites.removeElement(inviteMatch);
                    _matchedInvites.addElement(inviteMatch);
                    _matchedPeople.addElement(person);
                    break;
                }
            }

            // Stop running if there are no more unmatched invites left
            total = _unmatchedInvites.size();
            if (0 == total) {
                return;
            }
        }
    }

    private GInvite findMatchingInvite(GContact contact, int total, int type)
    {
        String addr1 = contact.getAddress();
        for (int j=0; j<total; ++j) {
            GInvite unmatchedInvite = _unmatchedInvites.at(j);
            int unmatchedType = unmatchedInvite.getType();
            if ((unmatchedType == type) && Helpers.safeEquals(addr1, unmatchedInvite.getAddress())) {
                return unmatchedInvite;
            }
        }
        return null;
    }

    @Override
    public void setPeople(GVector<GPerson> people)
    {
        _people = people;
    }

    @Override
    public void onProcess()
    {
        // Process modified invites request
        matchInvites();

        // Sleep
        Concurrent.sleep(InvitePersonJob.POLL_INTERVAL);
    }

    /**
     * Runs on the handler (useHandler is true) and changes nothing if the job was aborted or the
     * briroto has stopped.
     */
    @Override
    public void onComplete()
    {
        // If aborted, leave at current data, do not process
        if (_briroto.isStarted() && !_aborted) {
            // Loop through all invites
            // Create people for non-contacts when possible
            int total = _invites.length();
            for (int j=0; j<total; ++j) {
                // Get invite object
                GInvitePrivate invite = (GInvitePrivate)_invites.at(j);
                int type = invite.getType();

                // Create application person
                if (11 == type) {
                    GApplicationsManagerPrivate applicationMgr = (GApplicationsManagerPrivate)_briroto.getApplicationsManager();
                    GPerson person = applicationMgr.createApplicationPerson(invite);
                    invite.setPerson(person);
                } else if (1 == type) {
                    GUserManagerPrivate userMgr = (GUserManagerPrivate)_briroto.getUserManager();
                    GUserPrivate user = userMgr.extractFromCache(invite.getAddress(), true);
                    GPerson person = new PersonImpl(user);
                    invite.setPerson(person);
                }
            }

            // If matching entries, update here...
            if (null != _matchedInvites) {
                total = _matchedInvites.length();
                for (int i=0; i<total; ++i) {
                    GInvitePrivate invite = (GInvitePrivate)_matchedInvites.at(i);
                    GPerson person = _matchedPeople.at(i);
                    invite.setPerson(person);
                }
            }

            // Notify
            if (null != _callback) {
                _callback.send(_briroto);
            }
        }
    }

    @Override
    public boolean useHandler()
    {
        return true;
    }

    private GBrirotoPrivate _briroto;
    private GArray<GInvite> _invites;
    private GEvent _callback;

    private GVector<GInvite> _matchedInvites;
    private GVector<GPerson> _matchedPeople;
    private GVector<GInvite> _unmatchedInvites;
    private GVector<GPerson> _people;
}
