/*
 * Builds full cover image URLs by putting the base URL from Jalnovel_API_URL in front of a path.
 * The first form names the owner and file in a query string. The second form appends a given cover
 * path as it is.
 */
package com.jalnovel.puppy.android.util;

import com.jalnovel.puppy.android.other.Jalnovel_API_URL;

public class ImageUrlUtil
{
    private ImageUrlUtil()
    {

    }

    public static String getImageUrl(String ownerUID, String imege_file_name)
    {
        // Example: with base B, owner "u1" and file "c.jpg", the result is
        // B/servlet/services/getCoverImage?ownerUid=u1&filename=c.jpg.
        String url = new StringBuilder(String.valueOf(Jalnovel_API_URL.getInstance().get_BASE_URL()))
                .append("/servlet/services/getCoverImage?").append("ownerUid=").append(ownerUID).append("&filename=")
                .append(imege_file_name).toString();

        return url;
    }

    public static String getImageUrl_v2(String cover_url)
    {
        // This is plain concatenation, so cover_url must bring its own leading slash if the base
        // URL does not end with one.
        String url = new StringBuilder(String.valueOf(Jalnovel_API_URL.getInstance().get_BASE_URL())).append(cover_url)
                .toString();

        return url;
    }
}
