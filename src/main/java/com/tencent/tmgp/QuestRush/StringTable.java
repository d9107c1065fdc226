package com.tencent.tmgp.QuestRush;

/**
 * The strings that CDT_ServiceStartup asks for. They are kept out of the code as the product keeps
 * them, and are not part of this source: each getter says so.
 */
public class StringTable {
	public static String getServiceStartup0() { return missing(0); }
	public static String getServiceStartup1() { return missing(1); }
	public static String getServiceStartup2() { return missing(2); }
	public static String getServiceStartup3() { return missing(3); }
	public static String getServiceStartup4() { return missing(4); }
	public static String getServiceStartup5() { return missing(5); }
	public static String getServiceStartup6() { return missing(6); }
	public static String getServiceStartup7() { return missing(7); }

	private static String missing(int i_iIndex) {
		throw new UnsupportedOperationException("service startup string " + i_iIndex + " is not part of this source");
	}
}
