/*
 * Static map from invite uid to invite; every method is synchronized on the class, so invites can
 * be added and looked up from any thread.
 */
package com.motorola.zap.zz;

import android.text.TextUtils;
import android.util.SparseArray;

/**
 * The Zap Zone invites pending an answer, by uid. They live until joined, ignored or expired.
 */
public class ZzInviteStore {

    private static final SparseArray<ZzInvite> sInvites = new SparseArray<ZzInvite>();

    public static synchronized void add(ZzInvite invite) {
        sInvites.put(invite.uid, invite);
    }

    public static synchronized ZzInvite get(int uid) {
        return sInvites.get(uid);
    }

    public static synchronized void remove(int uid) {
        sInvites.remove(uid);
    }

    /**
     * Linear scan that matches owner and zone id; TextUtils.equals treats two nulls as equal, so a
     * null id matches an invite stored with a null id.
     */
    public static synchronized boolean has(String zzOwner, String zzId) {
        for (int i = 0; i < sInvites.size(); i++) {
            ZzInvite invite = sInvites.valueAt(i);
            if (TextUtils.equals(zzOwner, invite.zzOwner) && TextUtils.equals(zzId, invite.zzId)) {
                return true;
            }
        }
        return false;
    }
}
