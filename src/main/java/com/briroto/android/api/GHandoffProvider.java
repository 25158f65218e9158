package com.briroto.android.api;

public interface GHandoffProvider
{
    String getProviderId();

    String getProviderName();

    boolean isEnabled();
}
