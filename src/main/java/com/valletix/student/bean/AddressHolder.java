/*
 * Immutable wrapper that carries one InetAddress, fixed at construction and read back through its
 * getter.
 */
package com.valletix.student.bean;

import java.net.InetAddress;

public class AddressHolder {
    private InetAddress address;

    public AddressHolder(InetAddress address){
        this.address = address;
    }

    public InetAddress getAddress() {
        return address;
    }
}
