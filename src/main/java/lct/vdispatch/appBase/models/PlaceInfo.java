/*
 * A serializable location: an address text, latitude and longitude, and an optional place id. It
 * can be filled from a Places result or a geocoder Address, and converted to AddressDetails. Both
 * update methods return false and leave every field unchanged when the input lacks what they need.
 */
package lct.vdispatch.appBase.models;

import android.location.Address;
import android.text.TextUtils;

import com.google.android.gms.location.places.Place;

import java.io.Serializable;

import lct.vdispatch.appBase.busServices.plexsuss.models.AddressDetails;
import lct.vdispatch.appBase.utils.AddressUtil;

public class PlaceInfo implements Serializable
{
    public String address;
    public double lat, lon;
    public String googlePlaceId;

    public boolean updateFromPlace(Place place)
    {
        if ((place.getAddress() == null) || (place.getLatLng() == null))
            return false;

        CharSequence name = place.getName(), address = place.getAddress();

        if (!TextUtils.isEmpty(name))
        {
            String s = name.toString();
            char c = s.charAt(0);
            // A name starting with '-', or with a digit and containing '°', is taken as coordinate
            // text and dropped. For example, "12°30'N" gives an empty name, so the address is used
            // alone.
            if ((c == '-') || (Character.isDigit(c) && s.contains("°"))) // Lat Lng
                name = "";
        }

        if (TextUtils.isEmpty(name) && TextUtils.isEmpty(address))
            this.address = "";
        else if (TextUtils.isEmpty(name))
            this.address = address.toString();
        else if (TextUtils.isEmpty(address))
            this.address = name.toString();
        else
        {
            String addr = address.toString();
            String nameText = name.toString();
            
            // Avoids repeating the name. With name "Cafe" and address "Cafe, 1 Main St", the
            // address stays as is; with address "1 Main St", the result is "Cafe, 1 Main St".
            if (addr.startsWith(nameText))
                this.address = addr;
            else
                this.address = nameText + ", " + addr; 
        }

        lat = place.getLatLng().latitude;
        lon = place.getLatLng().longitude;
        googlePlaceId = place.getId();
        return true;
    }

    public boolean updateFromAddress(Address a)
    {
        if (a.hasLatitude() && a.hasLongitude())
        {
            lat = a.getLatitude();
            lon = a.getLongitude();
            this.address = AddressUtil.createFormattedAddressFromAddress(a);
            // Cleared because the location now comes from a geocoder result, so a place id from an
            // earlier Place would no longer match it.
            googlePlaceId = null;
            return true;
        }

        return false;
    }

    /**
     * Only the address text and coordinates are carried over; the place id is not.
     */
    public AddressDetails toAddressDetails()
    {
        AddressDetails a = new AddressDetails();
        a.location = address;
        a.lat = lat;
        a.lon = lon;
        return a;
    }

} // class
