/*
 * Stand-in for the Facebook Android SDK 3.x HttpMethod: the HTTP method of a Graph Request.
 */
package com.facebook;

public enum HttpMethod {
    GET
}
