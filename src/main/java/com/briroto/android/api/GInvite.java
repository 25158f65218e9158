package com.briroto.android.api;

/**
 * An invite of a ticket: the recipient (type, subtype, name, address), its code and URL, and what
 * the server reports about it.
 */
public interface GInvite
{
    int getType();

    String getSubtype();

    String getName();

    String getAddress();

    String getText();

    String getCode();

    String getUrl();

    String getReference();

    void setReference(String reference);

    String getBrand();

    void setBrand(String brand);

    void applyBrand(String brand);

    /**
     * The state of the invite (0 new, 5 declined).
     */
    int getState();

    int getError();

    boolean isVisible();

    boolean isCreateOnly();

    /**
     * Times are in milliseconds since the epoch.
     */
    long getCreatedTime();

    /**
     * Same clock as getCreatedTime: milliseconds since the epoch.
     */
    long getLastViewTime();

    int getViewers();

    int getViewing();

    GTicket getRequestTicket();

    void setRequestTicket(GTicket ticket);

    /**
     * Reports the outcome of a send done by the app itself.
     */
    void completeClientSideSend(boolean success);

    boolean isEqual(GInvite invite);

    GInvite clone();
}
