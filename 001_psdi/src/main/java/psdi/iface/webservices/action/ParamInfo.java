package psdi.iface.webservices.action;

import java.lang.reflect.Parameter;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.txn.MXTransaction;

/**
 * One parameter of a service method that can be called as an action: its name, its type (and the
 * type of its elements for an array or list) and the object its record or set belongs to, from
 * its WSMboKey or WSMboSetQbe annotation. A value "OWNER.RELATION" names the set reached by the
 * relationship from a record of the owner object.
 */
public class ParamInfo
{
	private String paramName;
	private Class paramType;
	private Class paramCompType;
	private String mboName;
	private String ownerName;
	private String relation;

	public ParamInfo(Parameter parameter)
	{
		// Without parameter names in the class file, reflection gives "arg0", "arg1", and so on.
		paramName = parameter.getName();
		paramType = parameter.getType();
		if (paramType.isArray())
			paramCompType = paramType.getComponentType();
		else if (List.class.isAssignableFrom(paramType))
		{
			Type generic = parameter.getParameterizedType();
			// A raw List, or one whose element type is a wildcard or is itself generic, is taken
			// as a list of strings.
			if (generic instanceof ParameterizedType && ((ParameterizedType) generic).getActualTypeArguments()[0] instanceof Class)
				paramCompType = (Class) ((ParameterizedType) generic).getActualTypeArguments()[0];
			else
				paramCompType = String.class;
		}
		String objectName = null;
		// WSMboKey is used when a parameter carries both annotations.
		if (parameter.getAnnotation(WSMboKey.class) != null)
			objectName = parameter.getAnnotation(WSMboKey.class).value();
		else if (parameter.getAnnotation(WSMboSetQbe.class) != null)
			objectName = parameter.getAnnotation(WSMboSetQbe.class).value();
		if (objectName != null)
		{
			int dot = objectName.indexOf('.');
			// A dot at index 0 is not split, so ".X" gives no owner or relation.
			if (dot > 0)
			{
				ownerName = objectName.substring(0, dot).toUpperCase();
				relation = objectName.substring(dot + 1).toUpperCase();
			}
			// The whole value, dot included: "ASSET.OPENWO" gives mboName "ASSET.OPENWO", owner
			// "ASSET", relation "OPENWO".
			mboName = objectName.toUpperCase();
		}
	}

	public String getParamName()
	{
		return paramName;
	}

	public Class getParamType()
	{
		return paramType;
	}

	/**
	 * The type of the elements of an array or list parameter.
	 */
	public Class getParamCompType()
	{
		return paramCompType;
	}

	public String getMboName()
	{
		return mboName;
	}

	public String getOwnerName()
	{
		return ownerName;
	}

	public String getRelation()
	{
		return relation;
	}

	public boolean isParamArray()
	{
		// A byte[] counts as one binary value, not as an array.
		return paramType.isArray() && !isParamByteArray();
	}

	public boolean isParamByteArray()
	{
		return paramType == byte[].class;
	}

	public boolean isParamList()
	{
		return List.class.isAssignableFrom(paramType);
	}

	public boolean isParamMap()
	{
		return Map.class.isAssignableFrom(paramType);
	}

	/**
	 * A record, or an array or list of records.
	 */
	public boolean isParamMbo()
	{
		// For an array or list the element type decides. A map has no element type here, so the
		// map type itself is tested.
		Class type = paramCompType != null ? paramCompType : paramType;
		return MboRemote.class.isAssignableFrom(type);
	}

	public boolean isParamMboSet()
	{
		return MboSetRemote.class.isAssignableFrom(paramType);
	}

	public boolean isParamUserInfo()
	{
		return UserInfo.class.isAssignableFrom(paramType);
	}

	public boolean isParamMXTransaction()
	{
		return MXTransaction.class.isAssignableFrom(paramType);
	}

	public boolean isParamHttpRequest()
	{
		return HttpServletRequest.class.isAssignableFrom(paramType);
	}
}
