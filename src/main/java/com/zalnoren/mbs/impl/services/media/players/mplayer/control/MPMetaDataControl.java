/*
 * Answers MetaDataControl queries from two dictionaries taken from MPlayer: its identification
 * properties and its meta info. Either method fetches both on first use and keeps them for the
 * life of the control. Lookups try the identification entries before the meta info, and key
 * listings put identification keys before meta keys.
 */
package com.zalnoren.mbs.impl.services.media.players.mplayer.control;

import com.zalnoren.mbs.impl.services.media.players.mplayer.MPlayer;

import java.util.Dictionary;
import java.util.Enumeration;

import javax.microedition.media.control.MetaDataControl;

public class MPMetaDataControl implements MetaDataControl {

    /**
     * Stays null if getMetaInfo returns null, and then the next call asks the player again.
     */
    private Dictionary metadata;
    private Dictionary id;
    private MPlayer mplayer;


    public MPMetaDataControl(MPlayer _mplayer) {
        this.mplayer = _mplayer;
    }

    public String getKeyValue(String key) {
        if (this.id == null) {
            this.id = mplayer.getIdentification().getProperties();
        }
        if (this.metadata == null) {
            this.metadata = mplayer.getMetaInfo();
        }
        // Identification entries win, and the meta info is searched only when the key is absent
        // there.
        String value = key == null ? null : (String)id.get(key);
        if (value == null && key != null && this.metadata != null) {
            value = (String) this.metadata.get(key);
        }
        // A null key, or one found in neither dictionary, ends here.
        if (value == null) {
            throw new IllegalArgumentException("The given key is null or invalid");
        }
        return value;
    }

    public String[] getKeys() {
        if (this.id == null) {
            this.id = mplayer.getIdentification().getProperties();
        }
        if (this.metadata == null) {
            this.metadata = mplayer.getMetaInfo();
        }
        // The length is the sum of both sizes, so with 3 identification entries and 2 meta entries
        // the array holds 5 keys. A key held in both dictionaries appears twice.
        String[] keys = new String[(this.metadata != null ? this.metadata.size() : 0) +
                                                    (this.id != null ? this.id.size() : 0)];
		int index = 0;
		Enumeration e = this.id.keys();
        while (e.hasMoreElements()) {
            keys[index++] = (String) e.nextElement();
        }
        if (this.metadata != null) {
        	Enumeration metaKeys = this.metadata.keys();
            while (metaKeys.hasMoreElements()) {
                keys[index++] = (String) metaKeys.nextElement();
            }
        }
        return keys;
    }
}
