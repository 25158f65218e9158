package com.briroto.stub.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The core API's accounts and access tokens, which every area's endpoints share. An area keeps
 * its own data in its endpoint class, keyed by account id.
 */
public class CoreState
{
    public static class Account
    {
        Account(String id, String password, String apiKey)
        {
            this.id = id;
            this.password = password;
            this.apiKey = apiKey;
        }

        public final String id;
        public final String password;
        public final String apiKey;
        /**
         * The profile the account was created or confirmed with ({type, ...}), or null.
         */
        public Map<String, Object> profile;
        /**
         * The nickname and avatar URL users/self/update set (null until then), which other areas
         * show as the account's user {id, name, avatar}.
         */
        public String name;
        public String avatar;
        /**
         * When the account was created (ms), users/self's account_created.
         */
        public final long created = System.currentTimeMillis();
        /**
         * The fixes the account uploaded, oldest first ({time, lat, lng, ...} as posted).
         */
        public final List<Map<String, Object>> locations = new ArrayList<>();
        /**
         * The versions users/self?fields=versions answers, such as "favorites", set by the area
         * that owns the data.
         */
        public final Map<String, Object> versions = new HashMap<>();
    }

    /**
     * A new account with a fresh id and password.
     */
    public Account createAccount(String apiKey)
    {
        Account account = new Account("u" + (_accounts.size() + 1) + randomText(4), randomText(16), apiKey);
        _accounts.put(account.id, account);
        return account;
    }

    public Account find(String id)
    {
        return (null == id) ? null : _accounts.get(id);
    }

    /**
     * A new access token for the account, valid for the given seconds.
     */
    public String issueToken(Account account, long validSeconds)
    {
        String token = randomText(24);
        _tokens.put(token, new Token(account, System.currentTimeMillis() + validSeconds * 1000));
        return token;
    }

    /**
     * The account whose live access token the request carries (Authorization: Bearer), else null.
     */
    public Account accountOf(Request request)
    {
        String header = request.header("Authorization");
        if ((null == header) || !header.startsWith("Bearer "))
        {
            return null;
        }
        Token token = _tokens.get(header.substring(7).trim());
        return ((null == token) || (token.validUntil < System.currentTimeMillis())) ? null : token.account;
    }

    /**
     * Ends every token of the account, as if they had expired.
     */
    public void revokeTokens(Account account)
    {
        _tokens.values().removeIf(token -> token.account == account);
    }

    public static String randomText(int length)
    {
        StringBuilder text = new StringBuilder(length);
        for (int i = 0; i < length; i++)
        {
            text.append(ALPHABET.charAt(RANDOM.nextInt(ALPHABET.length())));
        }
        return text.toString();
    }

    private static class Token
    {
        Token(Account account, long validUntil)
        {
            this.account = account;
            this.validUntil = validUntil;
        }

        final Account account;
        final long validUntil;
    }

    private static final String ALPHABET = "abcdefghijkmnpqrstuvwxyz23456789";
    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Account> _accounts = new HashMap<>();
    private final Map<String, Token> _tokens = new HashMap<>();
}
