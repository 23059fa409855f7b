/*
 * Treats an ebook status as an int bit set, with flags from EbookStatusConstants for draft type,
 * removal by the user, removal by the platform and sealing by the platform. Each setter returns a
 * new int and leaves its argument unchanged, so callers must store the result. Most is-methods
 * test that all bits of a flag are set; isBook instead tests that no bit of ST_DRAFT is set.
 */
package com.jalnovel.puppy.android.util;

import com.jalnovel.puppy.android.model.EbookStatusConstants;

public class EbookStatusUtil
{
    /**
     * Bitwise OR, so adding a flag that is already set leaves the status unchanged.
     */
    public static int addStatus(int status, int attatchedStatus)
    {
        return (status | attatchedStatus);
    }

    // 作品类型

    public static boolean isBook(int status)
    {
        return (status & EbookStatusConstants.ST_DRAFT) == 0;
    }

    public static boolean isDraft(int status)
    {
        return (status & EbookStatusConstants.ST_DRAFT) == EbookStatusConstants.ST_DRAFT;
    }

    public static int setBook(int status)
    {
        // Keeps only the bits inside MASK_TYPE and clears every other bit of status.
        return (status & EbookStatusConstants.MASK_TYPE);
    }

    public static int setDraft(int status)
    {
        // & binds tighter than |, so this evaluates as (status & MASK_TYPE) | ST_DRAFT.
        return (status & EbookStatusConstants.MASK_TYPE | EbookStatusConstants.ST_DRAFT);
    }


    // 是否已删除

    public static boolean isRemoved(int status)
    {
        return (status & EbookStatusConstants.ST_REMOVED_BY_USER) == EbookStatusConstants.ST_REMOVED_BY_USER;
    }

    public static int setRemoved(int status)
    {
        return addStatus(status, EbookStatusConstants.ST_REMOVED_BY_USER);
    }


    // 是否已被平台删除

    public static boolean isRemovedByPlatform(int status)
    {
        return (status & EbookStatusConstants.ST_REMOVED_BY_PLATFORM) == EbookStatusConstants.ST_REMOVED_BY_PLATFORM;
    }

    public static int setRemovedByPlatform(int status)
    {
        return addStatus(status, EbookStatusConstants.ST_REMOVED_BY_PLATFORM);
    }


    // 是否已被平台封印

    public static boolean isSealedByPlatform(int status)
    {
        return (status & EbookStatusConstants.ST_SEALED_BY_PLATFORM) == EbookStatusConstants.ST_SEALED_BY_PLATFORM;
    }

    public static int setSealedByPlatform(int status)
    {
        return addStatus(status, EbookStatusConstants.ST_SEALED_BY_PLATFORM);
    }


    // 是否可搜索

    public static boolean isSearchable(int status)
    {
        // Only a status with no bits set at all counts as searchable, so any single flag makes
        // this false.
        return status == 0;
    }
}
