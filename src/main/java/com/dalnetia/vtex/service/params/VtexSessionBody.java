package com.dalnetia.vtex.service.params;

/**
 * Location a guest session is created for: the country and either a postal code or
 * "longitude,latitude" coordinates. Unset values are left out of the request.
 */
public class VtexSessionBody {
    private String country;
    private String postalCode;
    private String geoCoordinates;

    public void setCountry(String country) {
        this.country = country;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public void setGeoCoordinates(String geoCoordinates) {
        this.geoCoordinates = geoCoordinates;
    }
}
