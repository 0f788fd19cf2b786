/*
 * Holds this node's own properties plus one MagnetProperties per remote node name. A full
 * PROP_LIST payload from a node creates or replaces that node's entry, while single
 * PROP_ADD/PROP_DEL payloads apply only to a node that already has an entry. A node's full list
 * must therefore arrive before its single updates, or those updates are dropped.
 */
package com.samsung.magnet.service.properties;

import android.util.Log;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MagnetSharedProperties {

    private static final String TAG = "MagnetSharedProperties";

    private Map<String, MagnetProperties> mRemoteProperties;
    private MagnetProperties mLocalProperties;

    public MagnetSharedProperties() {
        mLocalProperties = new MagnetProperties();
        mRemoteProperties = new ConcurrentHashMap<String, MagnetProperties>();
    }

    public byte[][] payloadFromLocalProperties() {
        return mLocalProperties.toPayload();
    }

    public void parseRemoteProperties(String nodename, byte[][] payload) {
        Log.d(TAG, "Received a remote properties from: " + nodename);
        MagnetProperties userProperties = new MagnetProperties(payload);
        // Replaces any earlier entry, so keys absent from the new list are lost.
        mRemoteProperties.put(nodename, userProperties);
        Log.d(TAG, "Current " + nodename + " properties size is: " + userProperties.size());
    }

    public void parseRemoteProperty(String nodename, byte[][] payload) {
        Log.d(TAG, "Received a remote property from: " + nodename);
        MagnetProperties remoteProperties = mRemoteProperties.get(nodename);
        if ( remoteProperties != null ) {
            remoteProperties.setProperty(payload);
            Log.d(TAG, "Current " + nodename + " properties size is: " + remoteProperties.size());
        } else {
            // The update is dropped, not kept for later.
            Log.e(TAG, "Receiving a PROPERTY from a NODE without PROPERTIES");
        }
    }

    /**
     * Returns the PROP_ADD payload so the caller can send the change to other nodes.
     */
    public byte[][] setProperty(String key, byte[] value) {
        Log.d(TAG, "Setting a local property: " + key);
        return mLocalProperties.set(key, value);
    }

    public byte[] getProperty(String key, String nodename) {
        Log.d(TAG, "Getting a property: " + key +" from: "+nodename);
        // A null node name means the local properties; an unknown node or key yields null.
        if ( nodename != null ) {
            MagnetProperties nodeProperties = mRemoteProperties.get(nodename);
            return nodeProperties == null ? null : nodeProperties.get(key);
        } else {
            return mLocalProperties.get(key);
        }
    }
}
