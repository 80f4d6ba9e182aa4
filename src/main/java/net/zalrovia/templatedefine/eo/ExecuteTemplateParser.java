/*
 * Adds nothing to ViewTemplateParser and inherits its behaviour unchanged.
 */
package net.zalrovia.templatedefine.eo;

public class ExecuteTemplateParser extends ViewTemplateParser
{
  public ExecuteTemplateParser()
  {
  }
}
