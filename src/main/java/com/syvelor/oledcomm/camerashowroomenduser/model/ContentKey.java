/*
 * Key pairing a lamp's MAC address with a user group name; two keys are equal when both strings
 * are equal.
 */
package com.syvelor.oledcomm.camerashowroomenduser.model;

public class ContentKey {

    // all fields used in equals & hashcode
    private String macAddress;
    private String userGroupName;

    public ContentKey(String macAddress, String userGroupName) {
        this.macAddress = macAddress;
        this.userGroupName = userGroupName;
    }

    @Override
    public int hashCode() {
        // Hashes the concatenation, so ("AB","C") and ("A","BC") share a hash, yet equals still
        // tells them apart.
        String hashIn = macAddress + userGroupName;
        return hashIn.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }

        ContentKey key = (ContentKey) obj;

        // Calls equals on this key's own fields, so both must be non-null.
        if (!macAddress.equals(key.macAddress) || !userGroupName.equals(key.userGroupName)) {
            return false;
        } else {
            return true;
        }
    }
}
