package com.bruhnNewtech.filterbuilder;

/**
 * The kinds of filter templates, the type attribute of a template.
 */
public enum TemplateType {
	/** A sensor of the older kind: the sensor filter and its parser. */
	LEGACYSENSORTEMPLATE,
	/** A sensor: the sensor filter and its connection. */
	SENSORTEMPLATE
}
