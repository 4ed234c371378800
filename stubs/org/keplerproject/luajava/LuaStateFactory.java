/*
 * Stand-in for LuaJava's LuaStateFactory (see LuaState).
 */
package org.keplerproject.luajava;

public class LuaStateFactory {
	/** A new state with the luajava library; openLibs adds the standard ones. */
	public static LuaState newLuaState() {
		return new LuaState();
	}
}
