/*
 * A plain mutable record of a Name, an Address and an Rssi value, with no behavior.
 */
package com.caldatix.robotics2;

class Result_Item {
    public String Name;
    public String Address;
    public int Rssi;
}
