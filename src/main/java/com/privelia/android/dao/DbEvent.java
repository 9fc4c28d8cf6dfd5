/*
 * Holds one DB_EVENT row, its key and its date text, behind read-only accessors.
 */
package com.privelia.android.dao;

/**
 * Entity mapped to table "DB_EVENT".
 */
public class DbEvent {

    private Long id;
    private String date;

    public DbEvent(Long id, String date) {
        this.id = id;
        this.date = date;
    }

    public Long getId() {
        return id;
    }

    public String getDate() {
        return date;
    }

}
