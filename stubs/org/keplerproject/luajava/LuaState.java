/*
 * Stand-in for LuaJava's LuaState (no LuaJava artifact is served): the C API's value stack over
 * LuaJ, which does all of the Lua work. Only the members that the app calls are here.
 */
package org.keplerproject.luajava;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LoadState;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaThread;
import org.luaj.vm2.LuaUserdata;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.compiler.LuaC;
import org.luaj.vm2.lib.Bit32Lib;
import org.luaj.vm2.lib.CoroutineLib;
import org.luaj.vm2.lib.DebugLib;
import org.luaj.vm2.lib.PackageLib;
import org.luaj.vm2.lib.StringLib;
import org.luaj.vm2.lib.TableLib;
import org.luaj.vm2.lib.VarArgFunction;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;
import org.luaj.vm2.lib.jse.JseBaseLib;
import org.luaj.vm2.lib.jse.JseIoLib;
import org.luaj.vm2.lib.jse.JseMathLib;
import org.luaj.vm2.lib.jse.JseOsLib;
import org.luaj.vm2.lib.jse.LuajavaLib;

/**
 * One value stack per state. A JavaFunction called from Lua gets a frame of its own: index 1 is
 * the function, 2.. its arguments; negative indices count from the frame's top.
 */
public class LuaState {
	/** LuaJ's luajava library, loading classes with this class's loader, not the system's. */
	public static class Luajava extends LuajavaLib {
		@Override
		protected Class classForName(String name) throws ClassNotFoundException {
			return Class.forName(name, true, LuaState.class.getClassLoader());
		}
	}

	private final Globals g = new Globals();
	private final LuaTable registry = new LuaTable();
	private final LuaTable functionMeta = new LuaTable();
	private LuaValue[] stack = new LuaValue[64];
	private int top;	// first free slot
	private int base;	// slot of index 1 in the current frame

	LuaState() {
		LoadState.install(g);
		LuaC.install(g);
		g.load(new PackageLib());
		g.load(new Luajava());
		functionMeta.set(LuaValue.CALL, new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs args) {
				return callJava((JavaFunction) args.arg1().touserdata(), args);
			}
		});
	}

	/** Runs f.execute() in a new frame holding args; its top n values are the results. */
	private Varargs callJava(JavaFunction f, Varargs args) {
		int savedBase = base, savedTop = top;
		base = top;
		for (int i = 1; i <= args.narg(); i++)
			push(args.arg(i));
		try {
			int n = f.execute();
			return LuaValue.varargsOf(Arrays.copyOfRange(stack, top - n, top));
		} catch (LuaError e) {
			throw e;
		} catch (Exception e) {
			throw new LuaError(e);
		} finally {
			setAbsTop(savedTop);
			base = savedBase;
		}
	}

	public void openLibs() {
		g.load(new JseBaseLib());
		g.load(new Bit32Lib());
		g.load(new TableLib());
		g.load(new StringLib());
		g.load(new CoroutineLib());
		g.load(new JseMathLib());
		g.load(new JseIoLib());
		g.load(new JseOsLib());
		g.load(new DebugLib());
	}

	private int abs(int idx) {
		return idx > 0 ? base + idx - 1 : top + idx;
	}

	private LuaValue value(int idx) {
		int i = abs(idx);
		return i >= base && i < top ? stack[i] : LuaValue.NONE;
	}

	private void push(LuaValue v) {
		if (top == stack.length)
			stack = Arrays.copyOf(stack, top * 2);
		stack[top++] = v;
	}

	private LuaValue popValue() {
		LuaValue v = stack[--top];
		stack[top] = null;
		return v;
	}

	private void setAbsTop(int t) {
		while (top < t)
			push(LuaValue.NIL);
		while (top > t)
			popValue();
	}

	public int getTop() {
		return top - base;
	}

	public void setTop(int idx) {
		setAbsTop(idx >= 0 ? base + idx : top + idx + 1);
	}

	public void pop(int n) {
		setTop(-n - 1);
	}

	public void pushValue(int idx) {
		push(value(idx));
	}

	public void insert(int idx) {
		int i = abs(idx);
		LuaValue v = stack[top - 1];
		System.arraycopy(stack, i, stack, i + 1, top - 1 - i);
		stack[i] = v;
	}

	public void remove(int idx) {
		int i = abs(idx);
		System.arraycopy(stack, i + 1, stack, i, top - 1 - i);
		popValue();
	}

	public int type(int idx) {
		int i = abs(idx);
		return i >= base && i < top ? stack[i].type() : LuaValue.TNONE;
	}

	public String typeName(int type) {
		return type == LuaValue.TNONE ? "no value" : LuaValue.TYPE_NAMES[type];
	}

	public void newTable() {
		push(new LuaTable());
	}

	public void getGlobal(String name) {
		push(g.get(name));
	}

	public void setGlobal(String name) {
		g.set(name, popValue());
	}

	public void getField(int idx, String k) {
		push(value(idx).get(k));
	}

	public void setField(int idx, String k) {
		LuaValue t = value(idx);
		t.set(k, popValue());
	}

	public void pushNumber(double d) {
		push(LuaValue.valueOf(d));
	}

	public void pushString(String s) {
		push(LuaValue.valueOf(s));
	}

	public void pushString(byte[] bytes) {
		push(LuaValue.valueOf(bytes));
	}

	public void pushBoolean(boolean b) {
		push(LuaValue.valueOf(b));
	}

	public void pushNil() {
		push(LuaValue.NIL);
	}

	public void pushJavaObject(Object obj) {
		push(CoerceJavaToLua.coerce(obj));
	}

	public void pushJavaFunction(JavaFunction f) throws LuaException {
		push(new LuaUserdata(f, functionMeta));
	}

	public Object toJavaObject(int idx) {
		LuaValue v = value(idx);
		return v.isuserdata() ? v.touserdata() : null;
	}

	public boolean isString(int idx) {
		return value(idx).isstring();
	}

	public String toString(int idx) {
		LuaValue v = value(idx);
		return v.isstring() ? v.tojstring() : null;
	}

	public boolean toBoolean(int idx) {
		return value(idx).toboolean();
	}

	public int toInteger(int idx) {
		return value(idx).toint();
	}

	public byte[] toByteArray(int idx) {
		LuaValue v = value(idx);
		if (!v.isstring())
			return null;
		LuaString s = v.strvalue();
		byte[] b = new byte[s.m_length];
		s.copyInto(0, b, 0, b.length);
		return b;
	}

	public String LcheckString(int idx) {
		return value(idx).checkjstring();
	}

	public double LcheckNumber(int idx) {
		return value(idx).checkdouble();
	}

	public int LcheckInteger(int idx) {
		return value(idx).checkint();
	}

	/** Pushes the registry's metatable of that name, creating it when new (then returns 1). */
	public int LnewMetatable(String name) {
		LuaValue mt = registry.get(name);
		if (!mt.isnil()) {
			push(mt);
			return 0;
		}
		mt = new LuaTable();
		registry.set(name, mt);
		push(mt);
		return 1;
	}

	public void LgetMetatable(String name) {
		push(registry.get(name));
	}

	public void setMetaTable(int idx) {
		LuaValue v = value(idx);
		v.setmetatable(popValue());
	}

	public int LloadString(String s) {
		try {
			push(g.load(s));
			return 0;
		} catch (LuaError e) {
			push(LuaValue.valueOf(e.getMessage()));
			return 3;
		}
	}

	public int LloadBuffer(byte[] buff, String name) {
		try {
			push(g.load(new ByteArrayInputStream(buff), name, "bt", g));
			return 0;
		} catch (LuaError e) {
			push(LuaValue.valueOf(e.getMessage()));
			return 3;
		}
	}

	/**
	 * Calls the function under its nargs arguments. On an error the handler at errfunc (0: none)
	 * gets the error value and its result is left on the stack, and 2 is returned.
	 */
	public int pcall(int nargs, int nresults, int errfunc) {
		final LuaValue handler = errfunc == 0 ? null : value(errfunc);
		int f = top - nargs - 1;
		LuaValue fn = stack[f];
		Varargs args = LuaValue.varargsOf(Arrays.copyOfRange(stack, f + 1, top));
		setAbsTop(f);
		final LuaValue[] handled = new LuaValue[1];
		LuaThread t = g.running;
		LuaValue saved = t.errorfunc;
		// LuaJ runs the thread's error function where a Lua function fails, as lua_pcall does
		t.errorfunc = handler == null ? null : new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs a) {
				return handled[0] = handler.call(a.arg1());
			}
		};
		try {
			Varargs r = fn.invoke(args);
			for (int i = 1; i <= (nresults < 0 ? r.narg() : nresults); i++)
				push(r.arg(i));
			return 0;
		} catch (RuntimeException x) {
			LuaError e = x instanceof LuaError ? (LuaError) x : new LuaError(x);
			setAbsTop(f);
			if (handler == null)
				push(e.getMessageObject());
			else if (handled[0] != null && handled[0].tojstring().equals(e.getMessage()))
				push(handled[0]);
			else
				push(handler.call(e.getMessageObject()));
			return 2;
		} finally {
			t.errorfunc = saved;
		}
	}
}
