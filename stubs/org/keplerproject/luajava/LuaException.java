/*
 * Stand-in for LuaJava's LuaException: thrown by a JavaFunction, it becomes a Lua error.
 */
package org.keplerproject.luajava;

public class LuaException extends Exception {
}
