package com.privelia.android.model.googleapis;

import java.util.List;

/**
 * DTO of a geocoding response. Public fields keep the JSON key names, such as address_components,
 * so they bind by name.
 */
public class Geocode {

    public List<Result> results;

    public String status;

    public Geocode(){}

    // DTO of the results field in the response.
    public class Result {

        public List<AddressComponent> address_components;

        // DTO of the list of address_component items.
       public class AddressComponent {
            public String long_name;

            public String short_name;

            public List<String> types;

        }
    }
}
