/*
 * Shared constants for the RPA integration: the separator used in combined process ids, the
 * group-key prefixes, and status and file-type enums, each of which carries a string code.
 */
package kd.epm.eb.business.rpa;

public interface RpaConstants {

	/**
	 * Used as a regex by String.split in RpaService, where '#' matches literally.
	 */
	public static final String STR_SPLIT = "#";

	/**
	 * These are the prefixes for the group keys built in CellMappingService.getOrderData:
	 * "g_"+index for ordinary cells and "f_"+index+"_"+floatIndex for float cells.
	 */
	public static final String G_PRE = "g_";
	public static final String F_PRE = "f_";

	/**
	 * Pairs the stored string code with its boolean meaning.
	 */
	public enum Status {
		DISABLE("0", false),
		ENABLE("1", true);

		String value;
		boolean boolVal;

		Status(String value, boolean boolVal) {
			this.value = value;
			this.boolVal = boolVal;
		}

		public String getValue() {
			return value;
		}

		public boolean getBoolVal() {
			return boolVal;
		}
	}

	public enum EffectStatus {
		NONEFFECTIVE("0"),
		EFFECTIVE("1");

		String value;

        EffectStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum MappingStatus {
		NO_MAPPING("0"),
		MAPPING("1");

		String value;

        MappingStatus(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum FileType {
		XLS("1"),
		XLSX("2");

		String value;

        FileType(String value) {
			this.value = value;
		}

		public String getValue() {
			return value;
		}
	}

	public enum RpaLogType {
		RPA, MANUAL
	}

}
