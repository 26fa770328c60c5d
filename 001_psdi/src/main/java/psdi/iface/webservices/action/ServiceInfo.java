package psdi.iface.webservices.action;

import java.lang.reflect.Method;
import java.util.Map;
import java.util.TreeMap;

import javax.jws.WebMethod;

/**
 * The methods of a service class that are marked WebMethod, by operation name.
 */
public class ServiceInfo
{
	private Map<String, MethodInfo> operations = new TreeMap<String, MethodInfo>(String.CASE_INSENSITIVE_ORDER);

	public ServiceInfo(Class serviceClass)
	{
		// getMethods includes inherited public methods; overloads share a name, so only the last
		// one seen is kept.
		for (Method method : serviceClass.getMethods())
		{
			if (method.getAnnotation(WebMethod.class) != null)
				operations.put(method.getName(), new MethodInfo(method));
		}
	}

	public Map<String, MethodInfo> getOperationInfoMap()
	{
		return operations;
	}
}
