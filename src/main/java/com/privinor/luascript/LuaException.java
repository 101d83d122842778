/*
 * Checked exception for Lua script failures; the wrapping constructor keeps the inner cause when
 * there is one, otherwise the given exception itself.
 */
package com.privinor.luascript;

/**
 * Lua script exception
 */
public class LuaException extends Exception {

	/**
	 * Serial Version ID
	 */
	private static final long serialVersionUID = 1L;

	public LuaException( String str ) {
		super(str);
	}
	
	public LuaException(final Exception e){
		super(e.getCause() != null ? e.getCause() : e);
	}
}
