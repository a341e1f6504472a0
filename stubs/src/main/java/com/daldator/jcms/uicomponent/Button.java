// Stand-in for the host's Button (not in the repo): a button's markup, made with its builder.
package com.daldator.jcms.uicomponent;

public class Button {

  private final String html;

  private Button(String html) {
    this.html = html;
  }

  public String getHtml() {
    return html;
  }

  public static class ButtonBuilder {

    private DataAttribute dataAttribute;
    private String css;
    private String label;

    public ButtonBuilder dataAttribute(DataAttribute dataAttribute) {
      this.dataAttribute = dataAttribute;
      return this;
    }

    public ButtonBuilder css(String css) {
      this.css = css;
      return this;
    }

    public ButtonBuilder label(String label) {
      this.label = label;
      return this;
    }

    public Button build() {
      return new Button("<button type=\"button\"" + (css == null ? "" : " class=\"" + css + "\"")
          + (dataAttribute == null ? "" : dataAttribute.toString()) + ">" + (label == null ? "" : label) + "</button>");
    }
  }
}
