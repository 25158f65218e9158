package com.briroto.android.lib;

import com.briroto.android.api.GServerError;

/**
 * An error of an account call: its kind, the server's error code and detail, and the data the
 * call was about. Kinds: 1 generic, 2 invalid argument, 3 access denied, 4 link failed or a
 * required argument missing, 5 link mismatch, 7 not linked, 9 disabled.
 */
class AccountError implements GServerError
{
    public AccountError(int kind, String code, String detail)
    {
        // No data is attached, so toString leaves out the part in parentheses.
        this(kind, code, detail, null);
    }

    public AccountError(int kind, String code, String detail, Object data)
    {
        _kind = kind;
        _code = code;
        _detail = detail;
        _data = data;
    }

    public int getKind()
    {
        return _kind;
    }

    @Override
    public String toString()
    {
        // Kind 3, code "denied" and detail "no" give "AccountError 3 denied: no".
        return "AccountError " + _kind + " " + _code + ": " + _detail + ((null != _data) ? " (" + _data + ")" : "");
    }

    private int _kind;
    private String _code;
    private String _detail;
    private Object _data;
}
