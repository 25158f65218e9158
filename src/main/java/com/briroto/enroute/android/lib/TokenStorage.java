/*
 * Persists enroute tokens per server in the storage unit named tracking, as one document keyed by
 * server whose entries hold the token and its expiry. Each save writes back the whole loaded
 * document, so entries for other servers survive an update. A single legacy token stored under
 * top-level keys is still read, and it is dropped on the next save.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GCommon;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.core.GStorageUnit;
import com.briroto.android.hal.Concurrent;
import com.briroto.android.hal.GContextHolder;

class TokenStorage implements GCommon {

    public TokenStorage(GContextHolder contextHolder) {
        _storage = CoreFactory.createStorage(contextHolder.getContext(), StaticStrings.str("tracking"));
    }

    public boolean hasToken(String server) {
        return loadToken(server) != null;
    }

    /**
     * A legacy token, if present, takes precedence over any per-server entry and is returned
     * whatever server is asked for.
     */
    public String loadToken(String server) {
        String result = null;
        GPrimitive data = _storage.load();
        if (data != null) {
            if (data.hasKey(StaticStrings.str("tracking_token"))) {
                // Legacy token key.
                long expire = data.getLong(StaticStrings.str("tracking_token_expire"));
                // A token counts only if its expiry is at least 3,600,000 beyond the current time:
                // with now at 10,000,000, an expiry of 13,600,000 is returned and 13,599,999 gives
                // null.
                if (expire >= Concurrent.getTime() + 3600000L) {
                    result = data.getString(StaticStrings.str("tracking_token"));
                }
            } else {
                // With no entry for this server, or an expired one, the result stays null, so
                // hasToken is false as well.
                GPrimitive tokenPrimitive = data.get(server);
                if (tokenPrimitive != null) {
                    long expire = tokenPrimitive.getLong(StaticStrings.str("enroute_token_expire"));
                    if (expire >= Concurrent.getTime() + 3600000L) {
                        result = tokenPrimitive.getString(StaticStrings.str("enroute_token"));
                    }
                }
            }
        }
        return result;
    }

    public void saveToken(String server, String token, long expire) {
        // Starts an empty document when nothing is stored yet.
        GPrimitive data = _storage.load();
        if (data == null) {
            data = CoreFactory.createPrimitive(2);
        }
        // Remove legacy key
        if (data.hasKey(StaticStrings.str("tracking_token"))) {
            data.remove(StaticStrings.str("tracking_token"));
            data.remove(StaticStrings.str("tracking_token_expire"));
        }
        // Reuses the existing entry or creates one, overwriting any earlier token and expiry for
        // this server.
        GPrimitive tokenPrimitive = data.get(server);
        if (tokenPrimitive == null) {
            tokenPrimitive = CoreFactory.createPrimitive(2);
        }
        tokenPrimitive.put(StaticStrings.str("enroute_token"), token);
        tokenPrimitive.put(StaticStrings.str("enroute_token_expire"), expire);
        data.put(server, tokenPrimitive);
        _storage.save(data);
    }

    /**
     * Does nothing when nothing is stored; a legacy token stays in place and loadToken still
     * returns it.
     */
    public void removeToken(String server) {
        GPrimitive data = _storage.load();
        if (data != null) {
            data.remove(server);
            _storage.save(data);
        }
    }

    private GStorageUnit _storage;
}
