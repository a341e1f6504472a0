// Stand-in for the host's BasicWikiPolicyFilter (not in the repo): a wiki policy filter, handed the wiki text
// before the host renders it and the HTML after (PolicyManager.renderWiki).
package com.daldator.jcms.policy;

import com.daldator.jcms.wiki.WikiRenderingHints;

import java.util.Locale;

public class BasicWikiPolicyFilter {

  public String beforeRendering(String content, Locale locale, WikiRenderingHints hints) {
    return content;
  }

  public String afterRendering(String content, Locale locale, WikiRenderingHints hints) {
    return content;
  }
}
