/*
 * Registers a Java function named run in a LuaState over standard globals, then runs a Lua chunk
 * that calls run with a table of Lua functions. The Java side wraps that table in a Calc proxy
 * through LuaInvocationHandler and calls all three methods.
 */
package com.privinor.luascript;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.luaj.vm2.Globals;
import org.luaj.vm2.lib.jse.JsePlatform;

public class LuaScriptTest {

	public interface Calc {
		int add(int a, int b);
		void hello(String s);
		Integer missing();
	}

	private int sum;
	/**
	 * Starts at -1 so the assertNull shows the proxy returned null for a key the table lacks.
	 */
	private Integer missing = -1;

	@Test
	public void luaCallsJavaFunctionWhichCallsLuaTable() throws Exception {
		Globals g = JsePlatform.standardGlobals();
		LuaState L = new LuaState(g);
		new JavaFunction(L) {
			@Override
			public int execute() throws LuaException {
				Calc c = (Calc) Proxy.newProxyInstance(Calc.class.getClassLoader(),
						new Class<?>[] { Calc.class }, new LuaInvocationHandler(getParam(1)));
				sum = c.add(2, 3);
				c.hello("hi");
				missing = c.missing();
				return 0;
			}
		}.register("run");

		g.load("run({ add = function(a, b) return a + b end,"
				+ " hello = function(s) said = s; return 'ignored' end })").call();

		assertEquals(5, sum);
		assertEquals("hi", g.get("said").tojstring());
		assertNull(missing);
	}
}
