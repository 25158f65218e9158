package com.briroto.android.lib;

/**
 *  Identifies a card member by member id, user id and card id.
 */
class CardMemberDescriptorImpl
    implements GCardMemberDescriptorPrivate
{
    ///////////////////////////////////////////////////////////////////////////
    // Public Constructors
    ///////////////////////////////////////////////////////////////////////////

    /** Simple constructor. */
    public CardMemberDescriptorImpl()
    {
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardMemberDescriptor Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Id of the card member.
     *
     *  @return     Card member id.
     */
    @Override
    public String getId()
    {
        return _id;
    }

    /**
     *  User id of the card member.
     *
     *  @return     Card member user id.
     */
    @Override
    public String getUserId()
    {
        return _userId;
    }

    /**
     *  Card ID associated with this member.
     *
     *  @return     Card ID.
     */
    @Override
    public String getCardId()
    {
        return _cardId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // GCardMemberDescriptorPrivate Interface
    ///////////////////////////////////////////////////////////////////////////

    /**
     *  Set the card member id.
     *
     *  @param id  Card member id.
     */
    @Override
    public void setId(String id)
    {
        // Descriptors only store ids; no check is made that they match an existing member.
        _id = id;
    }

    /**
     *  Set the user id for the card member.
     *
     *  @param userId User id of the card member.
     */
    @Override
    public void setUserId(String userId)
    {
        _userId = userId;
    }

    /**
     *  Set the card ID for the card member.
     *
     *  @param cardId Card id.
     */
    @Override
    public void setCardId(String cardId)
    {
        _cardId = cardId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Members
    ///////////////////////////////////////////////////////////////////////////

    private String _id;
    private String _userId;
    private String _cardId;
}
