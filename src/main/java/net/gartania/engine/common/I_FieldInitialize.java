/*
 * Supplies a field's initial value as a string, computed from the template context.
 */
package net.gartania.engine.common;

public interface I_FieldInitialize {

	/**
	 * @param context
	 * @return
	 */
	public String getInitValue(final TemplateContext context);
}
