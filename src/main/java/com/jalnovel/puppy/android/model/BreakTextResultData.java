package com.jalnovel.puppy.android.model;

/**
 * Result holder of BreakChapterTextTask; nothing reads or writes it yet.
 */
public class BreakTextResultData {
}
