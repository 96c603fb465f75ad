// Stand-in for the collector host's API: only the members that the collectors here call.
package com.ibm.jac;

import java.util.Arrays;
import java.util.Vector;

/**
 * One table that a collector returns to the host: its name and its rows, each an array of
 * values, the header row first.
 */
public class Message {
	private String tableName;

	private Vector dataVector = new Vector();

	public Message(String tableName) {
		this.tableName = tableName;
	}

	public Vector getDataVector() {
		return dataVector;
	}

	/**
	 * The table name, then each row, one a line.
	 */
	@Override
	public String toString() {
		StringBuilder text = new StringBuilder(tableName);
		for (Object row : dataVector) {
			text.append(System.lineSeparator()).append(Arrays.toString((Object[]) row));
		}
		return text.toString();
	}
}
