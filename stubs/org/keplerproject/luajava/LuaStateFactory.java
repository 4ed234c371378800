/*
 * Stand-in for LuaJava's LuaStateFactory (see LuaState).
 */
package org.keplerproject.luajava;

public class LuaStateFactory {
	/** A new state with the package and luajava libraries; openLibs adds the standard ones. */
	public static LuaState newLuaState() {
		return new LuaState();
	}
}
