/*
 * Builds a fixed lookup from a URI record's first payload byte to the URI prefix that byte
 * abbreviates; a static block fills it once and it is read-only afterwards.
 */
package com.elvotro.nfc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The URI identifier codes of the NFC Forum URI record type: payload[0] -> the prefix it stands for.
 */
public class UriPrefix {
    /**
     * Keys are the list positions 0 to 35 as bytes, so a code outside that range has no entry and
     * get returns null.
     */
    public static final Map<Byte, String> URI_PREFIX_MAP;

    static {
        String[] prefixes = {"", "http://www.", "https://www.", "http://", "https://", "tel:", "mailto:",
                "ftp://anonymous:anonymous@", "ftp://ftp.", "ftps://", "sftp://", "smb://", "nfs://", "ftp://",
                "dav://", "news:", "telnet://", "imap:", "rtsp://", "urn:", "pop:", "sip:", "sips:", "tftp:",
                "btspp://", "btl2cap://", "btgoep://", "tcpobex://", "irdaobex://", "file://", "urn:epc:id:",
                "urn:epc:tag:", "urn:epc:pat:", "urn:epc:raw:", "urn:epc:", "urn:nfc:"};
        Map<Byte, String> map = new HashMap<>();
        for (int i = 0; i < prefixes.length; i++) {
            // The index is the code, so the array order is the table: position 5 maps byte 5 to
            // "tel:".
            map.put((byte) i, prefixes[i]);
        }
        // Wrapped so no caller can alter the shared table.
        URI_PREFIX_MAP = Collections.unmodifiableMap(map);
    }
}
