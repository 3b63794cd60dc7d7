package com.motorola.zap.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.motorola.zap.BlastTransaction;
import com.motorola.zap.ZapTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.ArrayList;
import java.util.List;

/** The history rules that the share and receive jobs rest on. */
@RunWith(ZapTestRunner.class)
public class HistoryHandlerTest {

    private final HistoryHandler mHistory = new HistoryHandler();

    @Test
    public void anUploadGoesFromInProgressToSentOnceEvenWhenAddedTwice() {
        BlastTransaction t = transfer(BlastTransaction.Type.SEND, "me@x.com", null, 0);
        t.mediaPath = "/sdcard/DCIM/a.jpg";
        t.mediaMimeType = "image/jpeg";
        mHistory.addUpload(t);
        mHistory.addUpload(t); // share re-run after a server auth error
        // The second addUpload adds no row; the timeline below holds exactly one.
        assertTrue(mHistory.hasTransfersInProgress());

        // The share id arrives after the upload starts and is matched by the transaction's uid.
        mHistory.setFromShareId(t.uid, "me@x.com", "s1");
        // The expiry is set before completion, so setUploadComplete stores it; here it is two
        // minutes ahead.
        t.mediaExpireTime = System.currentTimeMillis() + 120000L;
        mHistory.setUploadComplete(t, 0);

        assertFalse(mHistory.hasTransfersInProgress());
        Cursor c = mHistory.getTimeline();
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(TCH.isSendCard(c));
            assertEquals("s1", TCH.getShareId(c));
            assertEquals("/sdcard/DCIM/a.jpg", TCH.getFilePath(c));
            assertEquals(0, TCH.getTransferCompleteStatus(c));
            assertEquals(t.mediaExpireTime, TCH.getMediaExpirationTimestamp(c));
        } finally {
            c.close();
        }
    }

    @Test
    public void aDownloadHasItsFileOnlyWhenCompleteAndOnlyThenIsRecent() {
        BlastTransaction ok = transfer(BlastTransaction.Type.RECEIVE, "ann@x.com", "r1", 0);
        BlastTransaction failed = transfer(BlastTransaction.Type.RECEIVE, "bob@x.com", "r2", 0);
        // Only the first download carries a thumbnail; the second has none.
        mHistory.addDownload(ok, "dGh1bWI=");
        mHistory.addDownload(failed, null);

        Cursor c = mHistory.getTimeline();
        try {
            assertEquals(2, c.getCount());
            c.moveToFirst();
            assertTrue(TCH.isDownloadInProgress(c));
            // A download in progress has no file path yet.
            assertNull(TCH.getFilePath(c));
        } finally {
            c.close();
        }
        // A download not yet complete is never a recent completed record.
        assertFalse(mHistory.hasRecentCompletedRecord("ann@x.com", "r1", "R"));

        ok.mediaPath = "/sdcard/Droid Zap/media_1.jpg";
        mHistory.setDownloadComplete(ok, 0);
        // Status 0 is success; the non-zero status 1 marks a failure.
        mHistory.setDownloadComplete(failed, 1);

        assertFalse(mHistory.hasTransfersInProgress());
        assertTrue(mHistory.hasRecentCompletedRecord("ann@x.com", "r1", "R"));
        // A failed download never counts as a recent completed record.
        assertFalse(mHistory.hasRecentCompletedRecord("bob@x.com", "r2", "R"));
        // The action is part of the match: a received "R" row does not answer a query for "S".
        assertFalse(mHistory.hasRecentCompletedRecord("ann@x.com", "r1", "S"));
    }

    @Test
    public void theExcludeListHoldsTransfersCompletedInTheLastTwoMinutes() {
        BlastTransaction recent = transfer(BlastTransaction.Type.RECEIVE, "ann@x.com", "new", 0);
        // Triggered 180000 ms (3 minutes) ago, beyond the 2-minute cutoff, so it is left out
        // although it completes now.
        BlastTransaction old = transfer(BlastTransaction.Type.RECEIVE, "ann@x.com", "old", 180000L);
        BlastTransaction running = transfer(BlastTransaction.Type.RECEIVE, "ann@x.com", "run", 0);
        BlastTransaction cancelled = transfer(BlastTransaction.Type.RECEIVE, "ann@x.com", "cxl", 0);
        BlastTransaction sent = transfer(BlastTransaction.Type.SEND, "me@x.com", null, 0);
        for (BlastTransaction t : new BlastTransaction[] {recent, old, running, cancelled}) {
            mHistory.addDownload(t, null);
        }
        recent.mediaPath = old.mediaPath = "/sdcard/Droid Zap/m.jpg";
        mHistory.setDownloadComplete(recent, 0);
        mHistory.setDownloadComplete(old, 0);
        // The cancelled transfer (status 2) and the one still running are both left out.
        mHistory.setDownloadComplete(cancelled, 2);
        mHistory.addUpload(sent);
        mHistory.setFromShareId(sent.uid, "me@x.com", "mine");
        mHistory.setUploadComplete(sent, 0);

        // as AsyncDownloader asks for it
        assertEquals(list("ann@x.com/new", "me@x.com/mine"),
                shares(mHistory.getCompletedTransfers(System.currentTimeMillis() - 120000L)));
    }

    @Test
    public void zoneTransfersAreExcludedUntilAcknowledged() {
        BlastTransaction received = zoneTransfer("ann@x.com", "z1", "owner@x.com", "zone1");
        BlastTransaction receiving = zoneTransfer("bob@x.com", "z2", "owner@x.com", "zone1");
        BlastTransaction otherZone = zoneTransfer("ann@x.com", "z3", "owner@x.com", "zone2");
        mHistory.addDownload(received, null);
        mHistory.addDownload(receiving, null);
        mHistory.addDownload(otherZone, null);
        received.mediaPath = "/sdcard/Droid Zap/z1.jpg";
        mHistory.setDownloadComplete(received, 0);

        // Unacked transfers include ones still downloading (z2) and only those of the given owner
        // and zone.
        assertEquals(list("ann@x.com/z1", "bob@x.com/z2"),
                shares(mHistory.getUnackedZzTransfers("owner@x.com", "zone1")));

        // the server got them in an exclude list
        mHistory.setAckedZzTransfers("ann@x.com", "z1");
        assertEquals(list("bob@x.com/z2"),
                shares(mHistory.getUnackedZzTransfers("owner@x.com", "zone1")));
        // An unknown zone gives an empty cursor, not an error.
        assertEquals(list(), shares(mHistory.getUnackedZzTransfers("owner@x.com", "zone9")));
    }

    @Test
    public void aZoneSessionIsOneRowThatTheTimelineShows() throws Exception {
        mHistory.insertActiveZzSession("owner@x.com", "zone1", "Party", null, "1234");
        // The same owner and zone id update the one row instead of adding a second.
        mHistory.insertActiveZzSession("owner@x.com", "zone1", "Party", null, "1234"); // update
        mHistory.setLeftZz("owner@x.com", "zone1", true);

        Cursor c = mHistory.getZzCursor("owner@x.com", "zone1");
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(TCH.isActiveZz(c));
            assertTrue(TCH.isLeftZz(c));
            assertEquals("1234", TCH.getPin(c));
        } finally {
            c.close();
        }

        // setZzInactive takes no keys; the session row stays in the timeline, only no longer
        // active.
        mHistory.setZzInactive();
        c = mHistory.getTimeline();
        try {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            assertTrue(TCH.isZzSession(c));
            assertFalse(TCH.isActiveZz(c));
        } finally {
            c.close();
        }
    }

    private static BlastTransaction transfer(BlastTransaction.Type type, String from, String shareId,
            long ageMillis) {
        BlastTransaction t = new BlastTransaction(type);
        t.userAccount = "me@x.com";
        t.from = from;
        t.shareId = shareId;
        t.triggeredTime = System.currentTimeMillis() - ageMillis;
        return t;
    }

    private static BlastTransaction zoneTransfer(String from, String shareId, String zzOwner, String zzId) {
        BlastTransaction t = transfer(BlastTransaction.Type.RECEIVE, from, shareId, 0);
        t.isInZone = true;
        t.zzOwner = zzOwner;
        t.zzId = zzId;
        return t;
    }

    private static List<String> shares(Cursor c) {
        List<String> shares = new ArrayList<String>();
        try {
            while (c.moveToNext()) {
                shares.add(TCH.getFrom(c) + "/" + TCH.getShareId(c));
            }
        } finally {
            c.close();
        }
        // Sorting makes the comparison independent of cursor order.
        java.util.Collections.sort(shares);
        return shares;
    }

    private static List<String> list(String... items) {
        return java.util.Arrays.asList(items);
    }
}
