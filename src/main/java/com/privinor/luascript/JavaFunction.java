package com.privinor.luascript;

public abstract class JavaFunction {
	
	/**
	 * Luastate
	 */
	protected LuaState  L;	
	
	/**
	 * Constructor
	 * @param luaState Luastate
	 */
	public JavaFunction(LuaState luaState) {
		L = luaState;
	}
	
	/**
	 * call this from Java to get a reference of a param
	 * @param idx Index of param
	 * @return the param as a LuaObject
	 */
	public LuaObject getParam(int idx) {
		return L.getLuaObject(idx);
	}
	
	/**
	 * This function is called from Java when the Lua function is called
	 * @return Number of return values
	 * @throws LuaException
	 */
	public abstract int  execute() throws LuaException;
	
	/**
	 * Registers this function as a Lua global.
	 * @param field Name of the global
	 * @throws LuaException
	 */
	public void register(String field) throws LuaException {
		// Holding the state lock keeps the push and setGlobal pair together, so another thread
		// using the same LuaState cannot change the stack between them.
		synchronized(L)
		{
			L.pushJavaFunction( this );
			L.setGlobal( field );
		}
	}
}
