/*
 * Stand-in for LuaJava's JavaFunction: a Java function that Lua calls (see LuaState).
 */
package org.keplerproject.luajava;

public abstract class JavaFunction {
	protected LuaState L;

	public JavaFunction(LuaState L) {
		this.L = L;
	}

	/** Reads its arguments from index 2 on, pushes its results and returns their count. */
	public abstract int execute() throws LuaException;

	/** Makes this function the Lua global of that name. */
	public void register(String name) throws LuaException {
		L.pushJavaFunction(this);
		L.setGlobal(name);
	}
}
