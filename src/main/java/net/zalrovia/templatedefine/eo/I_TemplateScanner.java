/*
 * Supplies template content as raw bytes; implementations may throw any exception.
 */
package net.zalrovia.templatedefine.eo;

public interface I_TemplateScanner
{
  public byte[] getContent() throws Exception;
}
