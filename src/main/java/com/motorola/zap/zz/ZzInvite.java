/*
 * Immutable invite record. Each construction takes a new uid from Uid.getNext(), so two invites
 * for the same zone still get different uids, which ZzInviteStore and the notification use as
 * their key.
 */
package com.motorola.zap.zz;

import com.motorola.zap.Uid;

/**
 * A Zap Zone invite received from a zone owner nearby.
 */
public class ZzInvite {

    public final int uid;
    public final String zzOwner;
    public final String zzId;
    public final String zzName;
    public final String zzThumbnail;
    public final boolean locked;

    public ZzInvite(String zzOwner, String zzId, String zzName, String zzThumbnail, boolean locked) {
        this.uid = Uid.getNext();
        this.zzOwner = zzOwner;
        this.zzId = zzId;
        this.zzName = zzName;
        this.zzThumbnail = zzThumbnail;
        this.locked = locked;
    }
}
