/*
 * Holds the status, title and detail strings of one JSON:API error, as fromJson builds it.
 */
package com.lantaren.jsonapi.Models;

/**
 * One entry of a JSON:API "errors" array.
 */
public class ErrorModel {
    private String status;
    private String title;
    private String detail;

    public ErrorModel(String status, String title, String detail) {
        this.status = status;
        this.title = title;
        this.detail = detail;
    }

    public String getStatus() {
        return status;
    }

    public String getDetail() {
        return detail;
    }

    @Override
    public String toString() {
        // For "404", "Not Found" and "x" this gives "404 Not Found: x"; a null part prints as
        // "null".
        return status + " " + title + ": " + detail;
    }
}
