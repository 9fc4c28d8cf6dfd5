/*
 * Stand-in for the Facebook Android SDK 3.x model.GraphUser: a Graph user object; other fields
 * (gender, email, birthday "MM/dd/yyyy", locale, verified) are read with getProperty.
 */
package com.facebook.model;

public interface GraphUser extends GraphObject {

    String getId();

    String getFirstName();

    String getLastName();

    String getLink();
}
