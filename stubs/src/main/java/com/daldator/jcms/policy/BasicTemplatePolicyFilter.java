// Stand-in for the host's BasicTemplatePolicyFilter (not in the repo): a template policy filter, asked which
// template usage displays a type; it keeps the usage asked.
package com.daldator.jcms.policy;

public class BasicTemplatePolicyFilter {

  public String getTemplateUsage(Class<?> clazz, String usage) {
    return usage;
  }

  /** The template usage that displays the data (the one asked here). */
  public String getTemplateUsage(com.daldator.jcms.Data data, String usage) {
    return usage;
  }

  /** The usage of the skin template for the data; unchanged by default. */
  public String getSkinTemplateUsage(com.daldator.jcms.Data data, String usage) {
    return usage;
  }

  /** The template entry of the data; unchanged by default. */
  public com.daldator.jcms.TypeTemplateEntry getTemplateEntry(String templateId, com.daldator.jcms.Data data, com.daldator.jcms.TypeTemplateEntry entry) {
    return entry;
  }
}
