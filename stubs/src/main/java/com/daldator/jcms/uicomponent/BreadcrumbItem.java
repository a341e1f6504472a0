// Stand-in for the host's BreadcrumbItem (not in the repo): one link of a breadcrumb.
package com.daldator.jcms.uicomponent;

public class BreadcrumbItem {

  private String prepend;
  private String label;
  private String url;
  private DataAttribute attributes;

  public BreadcrumbItem prepend(String prepend) {
    this.prepend = prepend;
    return this;
  }

  public BreadcrumbItem label(String label) {
    this.label = label;
    return this;
  }

  public BreadcrumbItem url(String url) {
    this.url = url;
    return this;
  }

  public BreadcrumbItem attributes(DataAttribute attributes) {
    this.attributes = attributes;
    return this;
  }

  public String getLabel() {
    return label;
  }

  public String getUrl() {
    return url;
  }
}
