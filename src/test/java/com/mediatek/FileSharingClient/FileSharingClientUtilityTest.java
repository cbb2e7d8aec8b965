/*
 * Checks fileSizeToString at each unit boundary. Below 1024 it prints whole bytes; from 1024 on it
 * divides into KB, MB or GB and truncates to two decimals instead of rounding.
 */
package com.mediatek.FileSharingClient;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FileSharingClientUtilityTest {
    @Test
    public void fileSizeToStringTruncatesToTwoDecimalsAtEachUnit() {
        assertEquals("0B", FileSharingClientUtility.fileSizeToString(0));
        assertEquals("1023B", FileSharingClientUtility.fileSizeToString(1023));
        assertEquals("1.00KB", FileSharingClientUtility.fileSizeToString(1024));
        assertEquals("1.50KB", FileSharingClientUtility.fileSizeToString(1536));
        // 1048575 / 1024 = 1023.999…, which truncates to 1023.99 instead of rounding up to
        // 1024.00.
        assertEquals("1023.99KB", FileSharingClientUtility.fileSizeToString(1024 * 1024 - 1));
        assertEquals("1.00MB", FileSharingClientUtility.fileSizeToString(1024 * 1024));
        assertEquals("1.00GB", FileSharingClientUtility.fileSizeToString(1024L * 1024 * 1024));
        // 5 × 512 MB = 2560 MB = 2.5 × 1024 MB, so "2.50GB".
        assertEquals("2.50GB", FileSharingClientUtility.fileSizeToString(5L * 512 * 1024 * 1024));
    }
}
