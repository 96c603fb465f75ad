package linux.any;

import java.util.ArrayList;
import java.util.List;

/**
 * Class which represents AppArmor status info.
 */
public class AppArmorStatus {

	/**
	 * AppArmor status flag: loaded or not
	 */
	private String status;

	/**
	 * List of AppArmor profiles and processes
	 */
	private List<AppArmorEntry> objects = new ArrayList<>();

	/**
	 * Represents AppArmor profile or process
	 */
	public static class AppArmorEntry {
		/**
		 * Type is "profiles" or "processes" and mode is "enforce" or "complain", as read from the
		 * count line preceding the entry.
		 */
		public String type;
		public String mode;
		public String object;

		public AppArmorEntry(String type, String mode, String object) {
			this.object = object;
			this.type = type;
			this.mode = mode;
		}

		@Override
		public String toString() {
			return new StringBuilder("AppArmorEntry [type=").append(type).append(", mode=").append(mode)
					.append(", object=").append(object).append("]").toString();
		}

	}

	public AppArmorStatus() {
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public List<AppArmorEntry> getObjects() {
		return objects;
	}

	/**
	 * The list is used as given, so a null list makes addAppArmorEntry fail.
	 */
	public void setObjects(List<AppArmorEntry> objects) {
		this.objects = objects;
	}

	/**
	 * Entries keep the order in which they were added.
	 */
	public void addAppArmorEntry(AppArmorEntry entry) {
		this.objects.add(entry);
	}

}
