/*
 * Builds a city with one district, writes it into a Parcel and reads a copy back through CREATOR,
 * checking that both the city's name and its district's name survive the round trip.
 */
package com.privelia.android.model;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CityTest {

    @Test
    public void aCityWithDistrictsPassesThroughAParcel() {
        City city = new City();
        city.id = "5";
        city.cityName = "Stockholm";
        city.districts.add(new Gson().fromJson("{\"localized_name\":\"Södermalm\",\"id\":\"51\"}", City.District.class));

        Parcel parcel = Parcel.obtain();
        city.writeToParcel(parcel, 0);
        // Writing leaves the position at the end of the data; without rewinding, createFromParcel
        // would read nothing that was written.
        parcel.setDataPosition(0);
        City copy = City.CREATOR.createFromParcel(parcel);
        assertEquals("Stockholm", copy.cityName);
        assertEquals("Södermalm", copy.getDistrict(0).disrtName);
    }
}
