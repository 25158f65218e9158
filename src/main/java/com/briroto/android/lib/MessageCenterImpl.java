package com.briroto.android.lib;

/**
 * The message center of the SDK, started and stopped with it; it holds the SDK while started.
 */
class MessageCenterImpl implements GMessageCenter
{
    /**
     * Only keeps the SDK; stop drops it again, so null means stopped.
     */
    @Override
    public void start(GBrirotoPrivate briroto)
    {
        _briroto = briroto;
    }

    @Override
    public void stop()
    {
        _briroto = null;
    }

    private GBrirotoPrivate _briroto;
}
