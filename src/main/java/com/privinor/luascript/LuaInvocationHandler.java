/*
 * Routes each Java proxy method call to the Lua function stored under the method's name in a Lua
 * object, holding that object's Lua state lock for the whole call.
 */
package com.privinor.luascript;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;

public class LuaInvocationHandler implements InvocationHandler {

	private LuaObject  obj;
	
	public LuaInvocationHandler(LuaObject o) {
		obj = o;
	}
	
	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
			throws LuaException {	
		synchronized(obj.L)
		{
			Object ret;
			String   name = method.getName();
			LuaObject func = obj.getField( name );
			
			// A missing Lua field makes the call return null without calling anything.
			if (func.isNil()) {
				ret = null;
			}
			else
			{
				Class<?> retType = method.getReturnType();
		
				if ( (retType.equals( Void.class )) || (retType.equals( Void.TYPE )) )
				{
					func.call( args, 0 );
					ret = null;
				}
				else
				{
					ret = func.call( args, 1 )[0];
					
					// A Lua number comes back as a Double, so it goes through
					// LuaState.convertLuaNumber with the declared return type before being
					// returned.
					if ((ret!=null) && (ret instanceof Double)) {
						ret = LuaState.convertLuaNumber( (Double) ret, retType );
					}
				}
			}
			
			return ret;
		}
	}
}
