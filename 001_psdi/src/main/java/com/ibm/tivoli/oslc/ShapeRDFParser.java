/*
 * Parses a shape resource in one pass in the constructor. First each oslc:property node becomes a
 * PropertyInfo keyed by its propertyDefinition. Then each spi:identificationRule becomes a list of
 * those PropertyInfo entries, looked up by the rule's spi:ruleProperty values. Properties must be
 * read before rules, since a rule may only name a definition already collected. The getters return
 * the built collections themselves.
 */
package com.ibm.tivoli.oslc;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.hp.hpl.jena.rdf.model.Property;
import com.hp.hpl.jena.rdf.model.RDFNode;
import com.hp.hpl.jena.rdf.model.Resource;
import com.hp.hpl.jena.rdf.model.Statement;
import com.hp.hpl.jena.rdf.model.StmtIterator;
import com.hp.hpl.jena.rdf.model.impl.PropertyImpl;

/**
 * Reads a resource shape: its oslc:property nodes, and its identification rules
 * (spi:identificationRule nodes, each naming by spi:ruleProperty the property definitions that
 * together identify a resource).
 */
public class ShapeRDFParser {

	/**
	 * Keyed by definition in shape order; a second property with the same definition replaces the
	 * first one's info but keeps its position.
	 */
	private Map<String, PropertyInfo> properties = new LinkedHashMap<String, PropertyInfo>();
	/**
	 * One list per rule; a rule without any ruleProperty yields an empty list.
	 */
	private List<List<RulePropertyInfo>> identificationRules = new ArrayList<List<RulePropertyInfo>>();

	public ShapeRDFParser(Resource shape) throws InvalidRulePropertyException {
		String oslc = Constants.OSLC_NS.getURI();
		String spi = Constants.SPI_NS.getURI();
		StmtIterator it = shape.listProperties(new PropertyImpl(oslc, "property"));
		while (it.hasNext()) {
			Resource prop = it.next().getResource();
			String definition = uri(prop, new PropertyImpl(oslc, "propertyDefinition"));
			properties.put(definition, new PropertyInfo(definition, literal(prop, new PropertyImpl(oslc, "name")),
					uri(prop, new PropertyImpl(oslc, "valueType")), uri(prop, new PropertyImpl(oslc, "occurs"))));
		}
		it = shape.listProperties(new PropertyImpl(spi, "identificationRule"));
		while (it.hasNext()) {
			Resource rule = it.next().getResource();
			List<RulePropertyInfo> ruleProps = new ArrayList<RulePropertyInfo>();
			StmtIterator rp = rule.listProperties(new PropertyImpl(spi, "ruleProperty"));
			while (rp.hasNext()) {
				RDFNode node = rp.next().getObject();
				String definition = node.isURIResource() ? node.asResource().getURI() : node.toString();
				PropertyInfo info = properties.get(definition);
				// A rule property naming a definition that no oslc:property declared aborts the
				// whole parse.
				if (info == null) {
					throw new InvalidRulePropertyException(definition);
				}
				ruleProps.add(new RulePropertyInfo(info));
			}
			identificationRules.add(ruleProps);
		}
	}

	/**
	 * Object of res's p statement: the URI for a URI resource, otherwise the node's string form
	 * (so rule and property values match by that text); null when res lacks p.
	 */
	private static String uri(Resource res, Property p) {
		Statement s = res.getProperty(p);
		return s == null ? null : s.getObject().isURIResource() ? s.getResource().getURI() : s.getObject().toString();
	}

	/**
	 * The lexical string of res's p value, or null when res has no p statement.
	 */
	private static String literal(Resource res, Property p) {
		Statement s = res.getProperty(p);
		return s == null ? null : s.getString();
	}

	public Map<String, PropertyInfo> getProperties() {
		return properties;
	}

	public List<List<RulePropertyInfo>> getIdentificationRules() {
		return identificationRules;
	}
}
