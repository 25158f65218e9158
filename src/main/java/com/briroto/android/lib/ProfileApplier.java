package com.briroto.android.lib;

import com.briroto.android.hal.Helpers;

/**
 * Applies the initial nickname and avatar an opened link carries to the user of this device,
 * each only where the user has none yet.
 */
class ProfileApplier
{
    public ProfileApplier()
    {
    }

    /**
     * Example: the user has a nickname and the link brings both, so only the image url is sent.
     * Nothing is sent when the user has both.
     */
    public void apply(GBrirotoPrivate briroto, String nickname, String imageUrl)
    {
        GUserManagerPrivate userManager = briroto.getUserManagerPrivate();
        GUserPrivate self = (GUserPrivate)userManager.getSelf();
        if (null == self)
        {
            return;
        }

        // A profile the user already has wins over the link's
        if (!Helpers.isEmpty(self.getNickname()))
        {
            nickname = null;
        }
        if (!Helpers.isEmpty(self.getAvatar().getUrl()))
        {
            imageUrl = null;
        }

        if (!Helpers.isEmpty(nickname) || !Helpers.isEmpty(imageUrl))
        {
            userManager.modifyUser(self, nickname, imageUrl);
        }
    }
}
