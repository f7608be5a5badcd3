package com.velvelio;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.Buffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

/**
 * Stand-in for the phone's GPU (no GL is rebuilt here): a GL10 that is also a GL11, which draws
 * nothing and records each call as "name(arg, ...)". glGenTextures hands out the names 1, 2, ...
 */
public class GLStandIn implements InvocationHandler
{
	public final List<String> calls = new ArrayList<String>();
	private int nextTexture = 1;

	public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class, GL11.class }, this);

	@Override
	public Object invoke(Object proxy, Method method, Object[] args)
	{
		if (method.getName().equals("glGenTextures"))
			for (int i = 0; i < (Integer) args[0]; i++)
				((int[]) args[1])[(Integer) args[2] + i] = nextTexture++;
		StringBuilder call = new StringBuilder(method.getName()).append('(');
		for (int i = 0; args != null && i < args.length; i++)
		{
			Object arg = args[i];
			call.append(i > 0 ? ", " : "").append(arg instanceof Buffer ? "buffer" : arg instanceof float[] || arg instanceof int[] ? "array" : arg);
		}
		calls.add(call.append(')').toString());
		Class<?> type = method.getReturnType();
		return type == int.class ? (Object) 0 : type == boolean.class ? (Object) false : null;
	}

	/** The calls whose text starts with one of the prefixes. */
	public static List<String> find(List<String> calls, String... prefixes)
	{
		List<String> found = new ArrayList<String>();
		for (String call : calls)
			for (String prefix : prefixes)
				if (call.startsWith(prefix))
				{
					found.add(call);
					break;
				}
		return found;
	}
}
