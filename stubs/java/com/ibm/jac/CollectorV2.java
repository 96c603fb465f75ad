// Stand-in for the collector host's API: only the members that the collectors here call.
package com.ibm.jac;

import java.util.Vector;

/**
 * Base class of a collector that the host loads: the host asks for its tables, parameters,
 * release and operating systems, then runs it with executeV2.
 */
public abstract class CollectorV2 {

	public abstract CollectorTable[] getTables();

	public abstract Vector getParameters();

	public abstract int getReleaseNumber();

	public abstract String[] getCompatibleOS();

	public abstract Message[] executeV2();

	/**
	 * Message holding one error table: the header row, then a row with the given text.
	 */
	public Message errorMessage(String text) {
		Message message = new Message("ERROR");
		message.getDataVector().add(new String[] { "ERROR" });
		message.getDataVector().add(new String[] { text });
		return message;
	}

	/**
	 * Definition of a table that a collector fills: its name and its columns.
	 */
	public static class CollectorTable {
		private String name;

		private Vector columns = new Vector();

		public CollectorTable(String name) {
			this.name = name;
		}

		/**
		 * Columns keep the order in which they were added.
		 */
		public void addColumn(Column column) {
			columns.add(column);
		}

		public Vector getColumns() {
			return columns;
		}

		/**
		 * Column of a table: its name, SQL type (java.sql.Types) and length.
		 */
		public static class Column {
			private String name;

			private int sqlType;

			private int length;

			public Column(String name, int sqlType, int length) {
				this.name = name;
				this.sqlType = sqlType;
				this.length = length;
			}

			public String getName() {
				return name;
			}
		}
	}
}
