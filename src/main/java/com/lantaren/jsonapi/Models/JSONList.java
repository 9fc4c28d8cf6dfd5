package com.lantaren.jsonapi.Models;

import java.util.ArrayList;

/**
 * The resources of a to-many relationship.
 */
public class JSONList<T> extends ArrayList<T> {
}
