/*
 * Declares one store method for Resource subtypes that may throw SQLException.
 */
package com.privelia.android.model;

import java.sql.SQLException;

public interface Persistable<T extends Resource> {
	
	public void updateOrCreate(T resource) throws SQLException;

}
