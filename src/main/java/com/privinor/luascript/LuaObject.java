package com.privinor.luascript;

import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.Varargs;
import org.luaj.vm2.lib.jse.CoerceJavaToLua;

/**
 * A Lua value seen from Java
 */
public class LuaObject {

	/**
	 * Luastate
	 */
	protected LuaState L;

	private final LuaValue value;

	LuaObject(LuaState luaState, LuaValue value) {
		L = luaState;
		this.value = value;
	}

	/**
	 * @return the field of this table with that name
	 */
	public LuaObject getField(String field) {
		return new LuaObject(L, value.get(field));
	}

	public boolean isNil() {
		return value.isnil();
	}

	/**
	 * Calls this function
	 * @param args Arguments (may be null)
	 * @param nres Number of results wanted
	 * @return the results as Java values: numbers as Double, strings, booleans, nil as null,
	 *         other values as LuaObject
	 * @throws LuaException on a Lua error
	 */
	public Object[] call(Object[] args, int nres) throws LuaException {
		LuaValue[] largs = new LuaValue[args == null ? 0 : args.length];
		for (int i = 0; i < largs.length; i++)
			largs[i] = CoerceJavaToLua.coerce(args[i]);
		Varargs r;
		try {
			r = value.invoke(largs);
		} catch (LuaError e) {
			throw new LuaException(e);
		}
		Object[] res = new Object[nres];
		for (int i = 0; i < nres; i++) {
			LuaValue v = r.arg(i + 1);
			switch (v.type()) {
			case LuaValue.TNIL:
				res[i] = null;
				break;
			case LuaValue.TBOOLEAN:
				res[i] = v.toboolean();
				break;
			case LuaValue.TNUMBER:
				res[i] = v.todouble();
				break;
			case LuaValue.TSTRING:
				res[i] = v.tojstring();
				break;
			default:
				res[i] = new LuaObject(L, v);
			}
		}
		return res;
	}
}
