package psdi.webclient.beans.linear;

import java.util.Map;

/**
 * The definition of a data set of the linear visual control: where its records come from (a data bean
 * of the application or a relationship of the parent record), which attributes it maps and shows,
 * its label and its child data sets.
 */
public class DataSetInfo
{
	/** Id of the data set, also its default label. */
	public String id;

	/** DataSet class to create, DataSet itself when null. */
	public String className;

	/** Data bean of the application whose records make the set. */
	public String beanId;

	/** Relationship of the parent record that gives the set when there is no bean. */
	public String relationship;

	/** Roles (id, labelAttr, description, startM, endM, startM2, endM2) mapped to attribute names. */
	public Map<String, String> attributes;

	/** Attributes copied into each element. */
	public String[] elementAttributes;

	/** Further attributes whose titles are sent with the set. */
	public String[] extraAttributeLabels;

	/** Attribute shown as the label of each element. */
	public String elementLabelAttribute;

	/** Control, property and application whose label names the set. */
	public String labelControlId;
	public String labelControlProperty;
	public String labelAppId;

	/** When true the set is loaded only when asked for. */
	public boolean deferLoading;

	/** Child data sets. */
	public DataSetInfo[] children;
}
