package com.briroto.android.lib;

/**
 * One named extra of an app's launch intent: its value type, name and text value.
 */
class LaunchArgument implements GMethodArgument
{
    /**
     * @param type 1 string, 2 int, 3 long, 4 float, 5 double, 6 boolean
     */
    public LaunchArgument(int type, String name, String value)
    {
        // The value is kept as text for every type, and type says how to read it. For example,
        // type 2 with "42" means the int 42.
        _type = type;
        _name = name;
        _value = value;
    }

    @Override
    public int getType()
    {
        return _type;
    }

    @Override
    public String getName()
    {
        return _name;
    }

    @Override
    public String getValue()
    {
        return _value;
    }

    private int _type;
    private String _name;
    private String _value;
}
