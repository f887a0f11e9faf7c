/*
 * Carries the outcome of a reverse lookup from LookupAddressTask: the Address on success, or the
 * exception describing the failure, which otherwise stays null.
 */
package com.lanvenix.location;

import android.location.Address;

public class AddressResult {

    private Address address;

    private Exception exception = null;

    public void setException(Exception e) {
        exception = e;
    }

    public Exception getException() {
        return exception;
    }

    public Address getAddress() {
        return address;
    }

    public void setAddress(Address address) {
        this.address = address;
    }
}
