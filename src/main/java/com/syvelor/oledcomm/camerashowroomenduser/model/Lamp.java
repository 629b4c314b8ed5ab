/*
 * Holds a lamp's MAC address and name, set once in the constructor.
 */
package com.syvelor.oledcomm.camerashowroomenduser.model;

public class Lamp {

    private String macAddress;
    private String name;

    public Lamp(String macAddress, String name) {
        this.macAddress = macAddress;
        this.name = name;
    }
}
