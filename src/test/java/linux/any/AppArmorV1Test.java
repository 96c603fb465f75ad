/*
 * Runs the AppArmor collector end to end against policy lines written to the file named by
 * APPARMOR_STATE, then checks its two returned tables: the status first, then the objects. The
 * tests share that one file, so each test rewrites or deletes it before calling executeV2.
 */
package linux.any;

import static org.junit.Assert.assertEquals;

import com.ibm.jac.Message;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * Runs the collector as the host does, on the stand-in apparmor_status that the build puts first
 * on PATH, with the policy written to the file named by APPARMOR_STATE.
 */
public class AppArmorV1Test {

	/**
	 * Read once when the class loads, and shared by every test.
	 */
	private static final Path STATE = Paths.get(System.getenv("APPARMOR_STATE"));

	@Test
	public void loadedModuleListsProfilesAndProcessesWithTheirModes() throws IOException {
		// Lines that start with a number are expected as processes. The others are profiles,
		// grouped enforce before complain. "(2)" stays in the object name because only the final
		// mode is split off.
		Files.write(STATE, Arrays.asList("/usr/bin/man (enforce)", "/opt/app (2) (complain)",
				"/usr/sbin/cupsd (enforce)", "812 /usr/sbin/cupsd (enforce)", "77 /usr/sbin/ntpd (complain)"));

		Message[] messages = new AppArmorV1().executeV2();

		assertEquals(2, messages.length);
		assertEquals(Arrays.asList(Arrays.asList("STATUS"), Arrays.asList("loaded")), rows(messages[0]));
		assertEquals(Arrays.asList(Arrays.asList("OBJECT", "TYPE", "MODE"), //
				Arrays.asList("/usr/bin/man", "profiles", "enforce"), //
				Arrays.asList("/usr/sbin/cupsd", "profiles", "enforce"), //
				Arrays.asList("/opt/app (2)", "profiles", "complain"), //
				Arrays.asList("/usr/sbin/cupsd", "processes", "enforce"), //
				Arrays.asList("/usr/sbin/ntpd", "processes", "complain")), rows(messages[1]));
	}

	/**
	 * The timeout turns a hang into a failure if the output is not read to the end.
	 */
	@Test(timeout = 30000)
	public void outputLargerThanThePipeBufferIsReadInFull() throws IOException {
		List<String> policy = new ArrayList<>();
		// 3000 lines of about 48 bytes give over 140 KB of output.
		for (int i = 0; i < 3000; i++) {
			policy.add("/usr/lib/some/long/path/to/program" + i + " (enforce)");
		}
		Files.write(STATE, policy);

		Message[] messages = new AppArmorV1().executeV2();

		// 3000 profile rows plus the header row.
		assertEquals(3001, messages[1].getDataVector().size());
	}

	@Test
	public void moduleNotLoadedLeavesObjectsTableWithNullRow() throws IOException {
		// The objects table still has its header and one all-null row.
		Files.deleteIfExists(STATE);

		Message[] messages = new AppArmorV1().executeV2();

		assertEquals(2, messages.length);
		assertEquals(Arrays.asList(Arrays.asList("STATUS"), Arrays.asList("not loaded")), rows(messages[0]));
		assertEquals(Arrays.asList(Arrays.asList("OBJECT", "TYPE", "MODE"), Arrays.asList(null, null, null)),
				rows(messages[1]));
	}

	/**
	 * Rows of a table as lists, the header row first.
	 */
	private static List<List<Object>> rows(Message message) {
		List<List<Object>> rows = new ArrayList<>();
		for (Object row : message.getDataVector()) {
			// Each row is an Object[], so it is wrapped as a list to let assertEquals compare
			// elements.
			rows.add(Arrays.asList((Object[]) row));
		}
		return rows;
	}
}
