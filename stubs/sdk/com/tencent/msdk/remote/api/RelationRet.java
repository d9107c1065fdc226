// Stand-in for Tencent's MSDK sign-in library (not the real SDK): the result of a friends / relation query.
package com.tencent.msdk.remote.api;

public class RelationRet {
	public int flag;
	public String desc = "";

	@Override
	public String toString() {
		return "RelationRet flag=" + flag + " desc=" + desc;
	}
}
