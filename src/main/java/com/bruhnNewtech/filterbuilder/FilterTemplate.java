package com.bruhnNewtech.filterbuilder;

import org.w3c.dom.Element;

/**
 * A template: a chain of filters declared under Templates, instantiated by filters that reference it.
 */
public class FilterTemplate {

	private final TemplateType templateType;
	private final Element templateNode;

	/**
	 * @param templateType the type of the template
	 * @param templateNode the Filter element of the template
	 */
	public FilterTemplate(TemplateType templateType, Element templateNode) {
		this.templateType = templateType;
		this.templateNode = templateNode;
	}

	/**
	 * @return the type of the template
	 */
	public TemplateType getTemplateType() {
		return templateType;
	}

	/**
	 * @return the Filter element of the template
	 */
	public Element getTemplateNode() {
		return templateNode;
	}
}
