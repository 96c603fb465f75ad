/*
 * Runs the apparmor_status command, parses its text output into an AppArmorStatus, and turns that
 * into two message tables: one status row, and one row for each listed profile or process.
 * executeV2 drives the steps in a fixed order: set up logging, build header-only tables, collect,
 * then fill. Any exception replaces the tables with a single error message. The messages field is
 * the shared state: initMessages creates it, and fillDataTables, insertNullRowInEmptyTables and
 * logMessages read it. For that reason initMessages must run before those three.
 */
package linux.any;

import com.ibm.jac.CollectorV2;
import com.ibm.jac.Message;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Types;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import linux.any.AppArmorStatus.AppArmorEntry;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

public class AppArmorV1 extends CollectorV2 {
	private static final int RELEASE = 1;

	private static final Logger log = Logger.getLogger(AppArmorV1.class);

	protected Message[] messages = null;

	private AppArmorStatus appArmorStatus = null;

	public static final String DESCRIPTION = "Collector gathering information about AppArmor status";

	public static final String[] COMPATIBLE_OS = { "LINUX" };

	@Override
	public CollectorV2.CollectorTable[] getTables() {
		// Table i gets its name from TABLENAME[i] and its columns from TABLE_DEFINITION[i], so the
		// two arrays must stay the same length and in the same order.
		CollectorV2.CollectorTable[] tables = new CollectorV2.CollectorTable[TABLENAME.length];
		for (int i = 0; i < TABLENAME.length; i++) {
			tables[i] = new CollectorV2.CollectorTable(TABLENAME[i]);
			for (int j = 0; j < TABLE_DEFINITION[i].length; j++) {
				tables[i].addColumn(TABLE_DEFINITION[i][j]);
			}
		}
		return tables;
	}

	@Override
	public Vector getParameters() {
		// The collector takes no parameters, so an empty vector is returned.
		Vector params = new Vector();
		return params;
	}

	@Override
	public int getReleaseNumber() {
		return RELEASE;
	}

	@Override
	public String[] getCompatibleOS() {
		return COMPATIBLE_OS;
	}

	@Override
	public Message[] executeV2() {
		try {
			// Logging is set up first so later steps can log, and the tables must exist with their
			// header rows before fillDataTables writes into them.
			initLogging();
			initMessages();
			collectAppArmorInfo();
			fillDataTables();
		} catch (Exception e) {
			// The error message replaces the whole messages array, so rows already added to the
			// data tables are discarded.
			fillErrorTable(e);
		} finally {
			// This runs after both success and failure, so every table with only a header row
			// still ends up with one row.
			insertNullRowInEmptyTables();
			logMessages();
		}
		return messages;
	}

	/**
	 * If AppArmor status information is collected then fill message data tables
	 * with the status and the list of profiles and processes
	 * 
	 */
	private void fillDataTables() {
		// A null status means the command gave no usable output, for example empty stdout or
		// neither loaded phrase. The tables then keep only their headers and later receive null
		// rows.
		if (appArmorStatus == null) {
			log.debug("No data gathered");
			return;
		}

		// Index 0 is APPARMOR_STATUS_V1 and index 1 is APPARMOR_OBJECTS_V1, following the order of
		// TABLENAME.
		Vector dataVector = messages[0].getDataVector();
		dataVector.add(new Object[] { appArmorStatus.getStatus() });

		List<AppArmorEntry> objects = appArmorStatus.getObjects();
		if (!objects.isEmpty()) {
			Vector objectsVector = messages[1].getDataVector();
			for (AppArmorEntry appArmorEntry : objects) {
				// Values are written as object, type, mode to match the OBJECT, TYPE, MODE column
				// order. This differs from the field order of AppArmorEntry.
				objectsVector.add(new Object[] { appArmorEntry.object, appArmorEntry.type, appArmorEntry.mode });
			}
		}

	}

	private void fillErrorTable(Exception e) {
		log.debug("Fill error table with error information.");
		log.debug(new StringBuilder("Error: ").append(e.getMessage()).toString(), e);
		messages = new Message[] { errorMessage(new StringBuilder("Error ").append(e.getMessage()).toString()) };
	}

	/**
	 * collect AppArmor status information
	 * 
	 * @throws IOException
	 */
	private void collectAppArmorInfo() throws IOException {
		// getAppArmorStatus catches its own exceptions, so a failed command shows up here as null
		// or a partially filled status rather than as an exception.
		appArmorStatus = getAppArmorStatus();

		if (appArmorStatus != null) {
			appArmorStatus.getObjects().forEach(log::debug);
		}
	}

	/**
	 * Check is AppArmor and check status. If AppArmor is loaded then gathering
	 * all loaded AppArmor profiles and processes with their modes.
	 * 
	 * @return object with AppArmor status information or null if no status could
	 *         be determined
	 */
	private AppArmorStatus getAppArmorStatus() {
		AppArmorStatus appArmorStatus = null;
		Process appArmorProcess = null;
		BufferedReader errorBufferedReader = null;
		BufferedReader inputBufferedReader = null;

		try {
			ProcessBuilder processBuilder = new ProcessBuilder("apparmor_status");

			appArmorProcess = processBuilder.start();
			// The output is read before the process exits, so output large enough to fill the
			// pipe buffer does not block the command before it finishes.
			inputBufferedReader = new BufferedReader(new InputStreamReader(appArmorProcess.getInputStream()));
			List<String> outMessage = inputBufferedReader.lines().collect(Collectors.toList());

			// Stderr is read only after stdout has been fully consumed, and it is only logged; it
			// never affects the parsed result.
			errorBufferedReader = new BufferedReader(new InputStreamReader(appArmorProcess.getErrorStream()));
			List<String> errorMessage = errorBufferedReader.lines().collect(Collectors.toList());
			log.debug("Error message if any: ");
			errorMessage.forEach(log::debug);

			// The exit code is logged but not checked, so parsing depends only on the output text.
			int exitCode = appArmorProcess.waitFor();
			log.debug(new StringBuilder("sestatus exist code: ").append(exitCode).toString());

			// With no stdout lines, the method returns null because no status object has been
			// created yet.
			if (outMessage.isEmpty()) {
				log.debug("Command output stream is empty");
				return appArmorStatus;
			}

			log.debug("Command output: ");
			outMessage.forEach(log::debug);
			log.debug("----------------------");

			log.debug("Remove all empty lines, trim and replace sequance of spaces with single space");
			// Runs of whitespace collapse to one space, so "   3 profiles are in enforce mode."
			// becomes "3 profiles are in enforce mode.", which the header pattern below can match.
			List<String> outputLines = outMessage//
					.stream()//
					.filter(line -> !line.isEmpty()).map(line -> line.trim().replaceAll("\\s+", " "))
					.collect(Collectors.toList());

			// Lines are joined without a separator, only for the phrase checks that follow. If
			// neither phrase is found, the method falls through and returns null.
			String oneLineOutput = outputLines.stream().collect(Collectors.joining());

			if (oneLineOutput.contains("apparmor module is not loaded")) {
				log.debug("AppArmor module is not loaded");

				appArmorStatus = new AppArmorStatus();
				appArmorStatus.setStatus("not loaded");

				return appArmorStatus;
			}

			if (oneLineOutput.contains("apparmor module is loaded")) {
				log.debug("AppArmor module is loaded");
				appArmorStatus = new AppArmorStatus();
				appArmorStatus.setStatus("loaded");

				// matches() needs the whole line to fit. For example, "2 processes are in complain
				// mode." gives count 2, type "processes" and mode "complain". A line such as "12
				// profiles are loaded." has no enforce or complain, so it does not count as a
				// header.
				Pattern pattern = Pattern.compile("(\\d+)\\s+(profiles|processes).*(enforce|complain).*");
				int numberOfObjects = 0;
				String type = "";
				String mode = "";

				for (String line : outputLines) {
					log.debug(new StringBuilder("processing line: ").append(line).toString());
					Matcher matcher = pattern.matcher(line);
					if (matcher.matches()) {
						numberOfObjects = Integer.parseInt(matcher.group(1));
						type = matcher.group(2);
						mode = matcher.group(3);
						continue;
					}

					// After a header, the next numberOfObjects lines become entries of that
					// header's type and mode. Lines that arrive while the counter is zero are
					// ignored.
					if (numberOfObjects != 0) {
						// Process lines end with a parenthesised id. "/usr/bin/app (1234)" is cut
						// at the last '(' and trimmed to "/usr/bin/app".
						if (type.equals("processes") && line.matches(".*\\(\\d+\\)")) {
							line = line.substring(0, line.lastIndexOf('(')).trim();
						}

						log.debug(new StringBuilder("type: ").append(type)//
								.append(", mode: ").append(mode)//
								.append(", object: ").append(line).toString());

						appArmorStatus.addAppArmorEntry(new AppArmorEntry(type, mode, line));
						// Once the counter reaches zero, further lines are skipped until the next
						// header line resets the counter.
						numberOfObjects--;
					}
				}
			}
		} catch (Exception e) {
			// Exceptions are only logged. The method then returns whatever status was built so
			// far, which may be null.
			log.debug(e);
		} finally {
			// Each cleanup step has its own try block, so a null process or reader (for example
			// when start failed) or a failed close does not skip the remaining steps.
			try {
				appArmorProcess.destroy();
			} catch (Exception e) {
			}
			try {
				errorBufferedReader.close();
			} catch (Exception e) {
			}

			try {
				inputBufferedReader.close();
			} catch (Exception e) {
			}
		}

		return appArmorStatus;
	}

	/**
	 * Insert a null row in each table which contains only its header row.
	 */
	private void insertNullRowInEmptyTables() {
		log.debug("Insert null rows for empty tables");
		// A size of 1 means only the header row is present. The added row holds one null for each
		// header column.
		for (int i = 0; i < messages.length; i++) {
			Vector tableData = messages[i].getDataVector();
			if (tableData.size() == 1) {
				String[] header = (String[]) tableData.get(0);
				String[] nullRow = new String[header.length];
				tableData.add(nullRow);
			}
		}
	}

	/**
	 * Init message tables
	 * 
	 */
	private void initMessages() {
		log.debug("Init messages...");
		// The messages array is rebuilt on every call, one Message per entry in TABLENAME.
		messages = new Message[TABLENAME.length];
		// first dimension for each table, second dimension for all
		// columns in each table
		Vector columns[] = new Vector[TABLENAME.length];
		CollectorV2.CollectorTable[] tables = getTables();
		for (int i = 0; i < TABLENAME.length; i++) {
			messages[i] = new Message(TABLENAME[i]);
			columns[i] = tables[i].getColumns();
			// build title row array (first row of each 2 dimensional
			// array)
			// and add header row of table
			String[] headers = new String[columns[i].size()];
			for (int j = 0; j < columns[i].size(); j++) {
				headers[j] = ((CollectorV2.CollectorTable.Column) columns[i].elementAt(j)).getName();
			}
			// add header row with title strings to message object
			// (this is your table)
			messages[i].getDataVector().addElement(headers);
		}
	}

	protected void logMessages() {
		for (Message message : messages) {
			log.debug(message);
		}
	}

	private void initLogging() {
		// The path resolves to <user.dir>/scripts/linux.any.AppArmorV1/config/Log4j.properties,
		// because getClass().getName() gives the fully qualified class name.
		Path log4jConfigPath = Paths.get(System.getProperty("user.dir"), //
				"scripts", getClass().getName(), "config", "Log4j.properties");

		try {
			if (Files.exists(log4jConfigPath)) {
				PropertyConfigurator.configure(log4jConfigPath.toString());
				log.info(new StringBuilder("Logging initialized with use of log4j properties file: ")
						.append(log4jConfigPath).toString());
			} else {
				initDefaultLogging();
				log.info(new StringBuilder(
						"Logging initialized with default setting as log4j properties file is missing or can't be read. Logging information will be written to the console. log4j config file: ")
								.append(log4jConfigPath).toString());
			}
		} catch (Exception e) {
			// A configuration failure becomes an IllegalStateException, which executeV2 catches
			// and reports as the error message.
			throw new IllegalStateException(
					new StringBuilder("Logging init fail. log4j config file: ").append(log4jConfigPath).toString(), e);
		}

		log.info(new StringBuilder("Log priority level: ").append(log.getEffectiveLevel()).toString());
	}

	private void initDefaultLogging() {
		ConsoleAppender console = new ConsoleAppender();

		String PATTERN = "%d{dd.MMM.yyyy HH:mm:ss} [%-5p] %c %x - %m%n";

		console.setLayout(new PatternLayout(PATTERN));
		// Threshold ALL lets the appender print every event that reaches it. Which events reach it
		// is still decided by the loggers' effective levels.
		console.setThreshold(Level.ALL);
		console.activateOptions();

		// The console appender is attached to the root logger, so this class's logger reaches it
		// through appender inheritance.
		LogManager.getRootLogger().addAppender(console);
	}

	// *************************************************************

	public static final String[] TABLENAME = new String[] { "APPARMOR_STATUS_V1", "APPARMOR_OBJECTS_V1" };

	// column definitions for each table
	public static final CollectorV2.CollectorTable.Column[][] TABLE_DEFINITION = {
			{ new CollectorV2.CollectorTable.Column("STATUS", Types.VARCHAR, 256) },
			{ new CollectorV2.CollectorTable.Column("OBJECT", Types.VARCHAR, 2048),
					new CollectorV2.CollectorTable.Column("TYPE", Types.VARCHAR, 256),
					new CollectorV2.CollectorTable.Column("MODE", Types.VARCHAR, 256) } };

	public static void main(String[] args) {
		AppArmorV1 collector = new AppArmorV1();
		Message[] result = collector.executeV2();
		// Runs the collector outside any caller and prints each resulting message, including the
		// error message when one is produced.
		Arrays.asList(result).forEach(System.out::println);
	}
}
