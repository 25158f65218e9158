package com.briroto.android.hal;

import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

/**
 * Collects the parts of an Android intent; empty strings leave a part unset. The intent is built
 * when it is used, so the parts may be set in any order.
 */
class AndroidIntent implements GIntent
{
    /**
     * Stored as given; emptiness is judged only in toIntent, so an empty string set later clears
     * an earlier value.
     */
    @Override
    public void setAction(String action)
    {
        _action = action;
    }

    @Override
    public void setClassName(String className)
    {
        _className = className;
    }

    @Override
    public void setData(String uri)
    {
        _data = uri;
    }

    @Override
    public void setFlags(int flags)
    {
        _flags = flags;
    }

    @Override
    public void setPackage(String packageName)
    {
        _package = packageName;
    }

    @Override
    public void setType(String mimeType)
    {
        _type = mimeType;
    }

    @Override
    public void putExtra(String name, String value)
    {
        _extras.putString(name, value);
    }

    @Override
    public void putExtra(String name, int value)
    {
        _extras.putInt(name, value);
    }

    @Override
    public void putExtra(String name, long value)
    {
        _extras.putLong(name, value);
    }

    @Override
    public void putExtra(String name, float value)
    {
        _extras.putFloat(name, value);
    }

    @Override
    public void putExtra(String name, double value)
    {
        _extras.putDouble(name, value);
    }

    @Override
    public void putExtra(String name, boolean value)
    {
        _extras.putBoolean(name, value);
    }

    public String getPackage()
    {
        return _package;
    }

    public String getData()
    {
        return _data;
    }

    /**
     * Builds the Android intent. A class name is used only together with a package.
     */
    public Intent toIntent()
    {
        Intent intent = new Intent();
        if (!Helpers.isEmpty(_action))
        {
            intent.setAction(_action);
        }
        // Data and type are set together, since setting either alone clears the other.
        Uri data = Helpers.isEmpty(_data) ? null : Uri.parse(_data);
        String type = Helpers.isEmpty(_type) ? null : _type;
        intent.setDataAndType(data, type);
        if (!Helpers.isEmpty(_package))
        {
            intent.setPackage(_package);
            if (!Helpers.isEmpty(_className))
            {
                // An explicit component needs both names; a class name without a package is
                // dropped, and the package alone then limits resolution.
                intent.setComponent(new ComponentName(_package, _className));
            }
        }
        // setFlags replaces any flags set so far; callers that need more flags add them to the
        // returned intent afterwards.
        intent.setFlags(_flags);
        intent.putExtras(_extras);
        return intent;
    }

    private String _action;
    private String _className;
    private String _data;
    private String _package;
    private String _type;
    private int _flags;
    /**
     * Extras accumulate across putExtra calls; a repeated name keeps only its last value, whatever
     * its type.
     */
    private Bundle _extras = new Bundle();
}
