/*
 * Keeps a thread-safe map from string keys to byte-array values and converts it to and from a
 * byte[][] wire format. A full snapshot is the PROP_LIST header followed by alternating key and
 * value slots; a single change is PROP_ADD, key, value or PROP_DEL, key. set() updates the map and
 * returns the PROP_ADD payload to send, and setProperty() applies such a payload when it is
 * received.
 */
package com.samsung.magnet.service.properties;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MagnetProperties {

    private static final String TAG = "MagnetProperties";

    private static final String HEADER_LIST = "PROP_LIST";
    private static final String HEADER_ADD_PROPERTY = "PROP_ADD";
    private static final String HEADER_DEL_PROPERTY = "PROP_DEL";


    /**
     * ConcurrentHashMap rejects null keys and values, which is why the parsing code skips null
     * slots before putting.
     */
    private ConcurrentHashMap<String, byte[]> properties;

    public MagnetProperties() {
       properties = new ConcurrentHashMap<String, byte[]>();
    }

    public MagnetProperties(byte[][] payload) {
        this();
        mapFromPayload(payload);
    }

    public byte[][] toPayload() {
        int cur = 0;
        // A copy, so a property set or deleted meanwhile can't change the count under the loop.
        List<Map.Entry<String, byte[]>> ret = new ArrayList<Map.Entry<String, byte[]>>(properties.entrySet());

        // One header slot plus a key slot and a value slot per entry; two properties give 5 slots:
        // header, k1, v1, k2, v2.
        int payload_size = 1 + ret.size()*2;
        byte[][] payload = new byte[payload_size][0];
        payload[cur] = HEADER_LIST.getBytes();

        for (Map.Entry<String, byte[]> entry : ret) {
            // Pre-increment puts the first key at index 1, right after the header at index 0.
            payload[++cur] = entry.getKey().getBytes();
            payload[++cur] = entry.getValue();
        }

      return payload;
    }

    private void mapFromPayload(byte[][] payload) {
        Log.d(TAG, "Processing a PROPERTIES payload");
        if ( payload == null || payload.length < 1 || payload[0] == null ) {
            Log.e(TAG, "Not a valid payload");
            return;
        }
        String header = new String(payload[0]);

        if ( header.equals(HEADER_LIST) ) {
            Log.d(TAG, "Parsing payload to get properties");
            String key = null;
            // Odd indexes are keys and even indexes are values paired with the key just before
            // them. For [PROP_LIST, "a", x, "b", y] this stores a→x and b→y. A null key causes the
            // next value to be dropped, and a trailing key with no value is ignored.
            for ( int i=1; i < payload.length; i++ ) {
                if ( i%2 != 0 ) {
                    key = payload[i] == null ? null : new String(payload[i]);
                } else if ( key != null && payload[i] != null ) {
                    properties.put(key, payload[i]);
                }
            }

        } else {
            Log.e(TAG, "Not a valid payload");
        }
    }

    public void setProperty(byte[][] payload) {
        Log.d(TAG, "Processing a PROPERTY payload");
        // Header and key are required for both kinds; the value slot is checked only for PROP_ADD.
        if ( payload == null || payload.length < 2 || payload[0] == null || payload[1] == null ) {
            Log.e(TAG, "Not a valid payload");
            return;
        }
        String header = new String(payload[0]);
        String key = new String(payload[1]);

        if ( header.equals(HEADER_ADD_PROPERTY) ) {
            if ( payload.length < 3 || payload[2] == null ) {
                Log.e(TAG, "Not a valid payload");
                return;
            }
            put(key, payload[2]);
        } else if ( header.equals(HEADER_DEL_PROPERTY) ) {
            // A delete needs only two slots, and removing an absent key changes nothing.
            properties.remove(key);
        } else {
            Log.e(TAG, "Not a valid payload");
        }

    }

    private synchronized void put(String key, byte[] value) {
        properties.put(key, value);
    }

    /**
     * The returned payload is in the PROP_ADD form that setProperty() parses on the receiving
     * side.
     */
    public byte[][] set(String key, byte[] value) {
        put(key, value);

        byte[][] payload = new byte[3][0];
        payload[0] = HEADER_ADD_PROPERTY.getBytes();
        payload[1] = key.getBytes();
        payload[2] = value;
        return payload;
    }

    /**
     * Returns null when the key is absent.
     */
    public byte[] get(String key) {
        return properties.get(key);
    }

    public int size() {
        return properties.size();
    }
}
