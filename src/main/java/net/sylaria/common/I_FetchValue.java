/*
 * Returns the string value looked up for a named variable.
 */
package net.sylaria.common;

public interface I_FetchValue {
	public String getVariableValue(String variable);
}
