/*
 * Calls a method by reflection: child 0 gives the target object and the remaining children give
 * the arguments. The Method is resolved on the first call from the runtime types of that call's
 * arguments and cached on the node. Later calls reuse it even if the argument types differ.
 */
package net.gartania.engine.node.el;

import java.lang.reflect.Method;

import net.gartania.engine.node.Parser;
import net.gartania.engine.node.context.Context;
import net.sylaria.util.Configuration;

/**
 * 
 * 方法节点
 * 
 */
public class ASTMethod extends SimpleNode {

	// 方法名
	private String methodName = null;

	/**
	 * Cached Method, stays null until the first doMethod call.
	 */
	private Method method = null;

	public ASTMethod(int id) {

		super(id);

	}

	public ASTMethod(Parser p, int id) {

		super(p, id);

	}

	public void setMethodName(String methodName) {

		this.methodName = methodName;

	}

	/**
	 * Resolution runs while holding this node's lock; the caller checks method == null outside the
	 * lock.
	 */
	private void init(Object target, Object[] params, int paramCount)
			throws Exception {

		synchronized (this) {

			Class[] classes = null;
			// 有参数时按参数值确定参数类型
			if (paramCount > 0) {
				classes = new Class[paramCount];
				for (int j = 0; j < paramCount; j++) {
					// Boxed numbers, booleans and characters map to primitive classes. For
					// example, Integer 5 maps to int.class, so only a method declared with an int
					// parameter is found in that position.
					if (params[j] instanceof java.lang.Byte) {

						classes[j] = Byte.TYPE;

					} else if (params[j] instanceof java.lang.Boolean) {

						classes[j] = Boolean.TYPE;

					} else if (params[j] instanceof java.lang.Short) {

						classes[j] = Short.TYPE;

					} else if (params[j] instanceof java.lang.Character) {

						classes[j] = Character.TYPE;

					} else if (params[j] instanceof java.lang.Integer) {

						classes[j] = Integer.TYPE;

					} else if (params[j] instanceof java.lang.Long) {

						classes[j] = Long.TYPE;

					} else if (params[j] instanceof java.lang.Float) {

						classes[j] = Float.TYPE;

					} else if (params[j] instanceof java.lang.Double) {

						classes[j] = Double.TYPE;

					} else if (params[j] != null) {

						classes[j] = params[j].getClass();

					}

				}

			}

			// With no arguments, or when every argument type is known, the method is looked up
			// exactly by getMethod, which throws NoSuchMethodException if it is not found.
			if (classes == null || !java.util.Arrays.asList(classes).contains(null)) {
				method = target.getClass().getMethod(methodName, classes);
				return;
			}
			// 参数值为null时类型未知：取同名、参数个数相同、其余参数类型一致且该参数不是基本类型的公共方法
			Method[] methods = target.getClass().getMethods();
			for (int i = 0; i < methods.length; i++) {
				Class[] types = methods[i].getParameterTypes();
				boolean match = methods[i].getName().equals(methodName) && types.length == paramCount;
				for (int j = 0; match && j < paramCount; j++) {
					// A null argument matches any non-primitive parameter, and known types must
					// match exactly. The first public method in getMethods order that passes wins.
					match = classes[j] == null ? !types[j].isPrimitive() : types[j] == classes[j];
				}
				if (match) {
					method = methods[i];
					return;
				}
			}
			throw new NoSuchMethodException(target.getClass().getName() + "." + methodName);

		}
	}

	public boolean evaluate(Context context) throws Exception {

		// True only when the method returns Boolean.TRUE.
		return doMethod(context).equals(Boolean.TRUE);

	}

	public Object value(Context context) throws Exception {

		return doMethod(context);

	}

	public boolean render(Context context, Object writer, String encoding)
			throws java.lang.Exception {

		// The return value is discarded and nothing is written, so this serves only for side
		// effects.
		doMethod(context, encoding);

		return true;

	}

	private Object doMethod(Context context) throws Exception {

		return doMethod(context, Configuration.getInstance().getContentEncoding());

	}

	private Object doMethod(Context context, String encoding) throws Exception {

		Object[] params = null;

		// 获得参数数量
		int paramCount = jjtGetNumChildren() - 1;

		// The target is re-evaluated on every call, but the method cached from the first target's
		// class is used for it.
		Object target = jjtGetChild(0).value(context);

		if (paramCount > 0) {

			params = new Object[paramCount];

			for (int j = 1; j < jjtGetNumChildren(); j++) {

				params[j - 1] = jjtGetChild(j).value(context);

			}

		}

		if (method == null) {

			init(target, params, paramCount);

		}

		return method.invoke(target, params);

	}
}
