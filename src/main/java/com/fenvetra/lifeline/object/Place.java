/*
 * Wraps an Android Address and renders it as one line of text through toString.
 */
package com.fenvetra.lifeline.object;

import android.location.Address;

public class Place
{
    private Address mAddress;

    public Place(Address address)
    {
        mAddress = address;
    }

    public Address getAddress()
    {
        return mAddress;
    }

    public void setAddress(Address address)
    {
        mAddress = address;
    }

    @Override
    public String toString()
    {
        // Joins the first address line and the locality with ", ", dropping whichever is null;
        // both null give an empty string, and a null mAddress throws NullPointerException.
        String location = mAddress.getAddressLine(0);
        String locality = mAddress.getLocality();
        String address = "";

        if (location != null)
        {
            address += location;
        }

        if (locality != null)
        {
            if (address.length() > 0)
            {
                address += ", ";
            }
            address += locality;
        }

        return address;
    }
}
