/*
 * Turns an invite code, a JSON style and an optional JSON marker into one snapshot URL and passes
 * it to the inherited image download job. When the SDK holds an access token, it also sets a
 * bearer authorization header.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.json.JsonSerializer;

/**
 * Loads the picture the server draws of an invite (a map of the shared location):
 * GET invites/{code}/snapshot?style=JSON[&marker=JSON] with the access token, into the image.
 */
class InviteSnapshotRequest extends ImageDownloadJob
{
    public InviteSnapshotRequest(GBrirotoPrivate briroto, AppIconImage image, String code, GPrimitive style, GPrimitive marker)
    {
        // The URL must exist before the base constructor runs, so it is built by a static method
        // that cannot touch the instance.
        super(briroto, image, buildUrl(briroto, code, style, marker), null);
        String token = briroto.getAccessToken();
        if (!Helpers.isEmpty(token))
        {
            // Without a token, authHeader keeps whatever the base class left in it.
            authHeader = Helpers.staticString("Bearer ") + token;
        }
    }

    private static String buildUrl(GBrirotoPrivate briroto, String code, GPrimitive style, GPrimitive marker)
    {
        StringBuilder url = new StringBuilder(256);
        // The scheme follows the server post's SSL setting, not the base URL.
        url.append(briroto.getServerPost().isSslEnabled() ? StaticConfig.HTTPS() : Helpers.staticString("http://"));
        url.append(UrlParser.prepareBaseUrlServer(briroto.getBaseUrl()));
        url.append("invites/");
        // Encoding keeps any '/', '?' or '&' in the code from changing the path or query.
        url.append(Helpers.urlEncode(code));
        url.append("/snapshot?style=");
        url.append(Helpers.urlEncode(JsonSerializer.toString(style)));
        // With no marker, the parameter is left out rather than sent empty.
        if (null != marker)
        {
            url.append("&marker=");
            url.append(Helpers.urlEncode(JsonSerializer.toString(marker)));
        }
        return url.toString();
    }
}
