package com.privinor.luascript;

import org.luaj.vm2.Globals;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.VarArgFunction;

/**
 * Lua state on LuaJ: a caller makes the globals (e.g. JsePlatform.standardGlobals()),
 * wraps them here, registers its JavaFunctions and loads its Lua code through the globals.
 */
public class LuaState {

	private final Globals globals;

	/**
	 * Value pushed by pushJavaFunction, taken by setGlobal
	 */
	private LuaValue pushed;

	/**
	 * Arguments of the JavaFunction call being executed
	 */
	private Varargs args = LuaValue.NONE;

	public LuaState(Globals globals) {
		this.globals = globals;
	}

	/**
	 * Pushes a Lua function that runs func.execute() when called
	 */
	public void pushJavaFunction(final JavaFunction func) {
		pushed = new VarArgFunction() {
			@Override
			public Varargs invoke(Varargs a) {
				Varargs prev = args;
				args = a;
				try {
					func.execute();
				} catch (LuaException e) {
					throw new LuaError(e);
				} finally {
					args = prev;
				}
				return LuaValue.NONE;
			}
		};
	}

	/**
	 * Sets the pushed value as the global of that name
	 */
	public void setGlobal(String name) {
		globals.set(name, pushed);
		pushed = null;
	}

	/**
	 * @param idx Index of the argument, from 1
	 * @return the idx-th argument of the JavaFunction call being executed
	 */
	public LuaObject getLuaObject(int idx) {
		return new LuaObject(this, args.arg(idx));
	}

	/**
	 * Converts a Lua number to the given number type, or null for other types
	 */
	public static Number convertLuaNumber(Double db, Class<?> retType) {
		if (retType == Integer.TYPE || retType == Integer.class)
			return db.intValue();
		if (retType == Long.TYPE || retType == Long.class)
			return db.longValue();
		if (retType == Float.TYPE || retType == Float.class)
			return db.floatValue();
		if (retType == Double.TYPE || retType == Double.class)
			return db;
		if (retType == Short.TYPE || retType == Short.class)
			return db.shortValue();
		if (retType == Byte.TYPE || retType == Byte.class)
			return db.byteValue();
		return null;
	}
}
