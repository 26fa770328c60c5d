package psdi.iface.webservices.action;

import java.lang.reflect.Method;
import java.lang.reflect.Parameter;

/**
 * A service method that can be called as an action: its operation name (the method name), its
 * parameters, whether HTTP GET may call it (GET annotation) and the object it acts on.
 */
public class MethodInfo
{
	private Method method;
	private ParamInfo[] parameters;

	public MethodInfo(Method method)
	{
		this.method = method;
		Parameter[] params = method.getParameters();
		parameters = new ParamInfo[params.length];
		for (int i = 0; i < params.length; i++)
			parameters[i] = new ParamInfo(params[i]);
	}

	public Method getMethod()
	{
		return method;
	}

	public String getOperationName()
	{
		return method.getName();
	}

	public ParamInfo[] getParameters()
	{
		return parameters;
	}

	/**
	 * The service methods carry no description of their own.
	 */
	public String getDescription()
	{
		return null;
	}

	public boolean isHttpGET()
	{
		// Only methods carrying GET may be called by HTTP GET.
		return method.getAnnotation(GET.class) != null;
	}

	/**
	 * The object of the record or set the method acts on, or null.
	 */
	public String getTag()
	{
		// WSMbo is used when a method carries both annotations.
		if (method.getAnnotation(WSMbo.class) != null)
			return method.getAnnotation(WSMbo.class).name();
		// A method with neither annotation has no tag.
		if (method.getAnnotation(WSMboSet.class) != null)
			return method.getAnnotation(WSMboSet.class).name();
		return null;
	}
}
