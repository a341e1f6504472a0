/*
 * A wiki policy filter that acts only when the smartphone hint attribute is true, and otherwise
 * returns the text unchanged. Before rendering it rewrites the wiki source in a fixed order: the
 * first [abstract] block, then [fig] blocks, then [[title]] links that match no publication. After
 * rendering it numbers and anchors h1 to h6 headings and builds a nested list from them, which
 * replaces the first [toc] tag. The channel field is set in beforeRendering and read later by the
 * link step, so that step relies on beforeRendering having run first.
 */
package com.daldator.jcmsplugin.smartphone;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.policy.BasicWikiPolicyFilter;
import com.daldator.jcms.wiki.WikiRenderingHints;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;

import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.oro.text.regex.MalformedPatternException;
import org.apache.oro.text.regex.MatchResult;
import org.apache.oro.text.regex.Pattern;
import org.apache.oro.text.regex.PatternMatcherInput;
import org.apache.oro.text.regex.Perl5Compiler;
import org.apache.oro.text.regex.Perl5Matcher;

public class SmartPhoneWikiPageWikiPolicyFilter extends BasicWikiPolicyFilter {

  public static final String REVISION = "$Revision: 39353 $";

  private static Logger logger = Logger
      .getLogger(SmartPhoneWikiPageWikiPolicyFilter.class);

  /**
   * Matches [[...]] with no closing bracket inside; group 1 is the link title.
   */
  private static String NEW_LINK_RE = "\\[\\[([^\\]]+)\\]\\]";

  /**
   * Lazy body, so each match stops at the first closing [/abstract].
   */
  private static String ABSTRACT_RE = "\\[abstract](.*?)\\[/abstract]";

  /**
   * Group 1 is the raw attribute text after "fig" and group 2 is the figure body.
   */
  private static String FIGURE_RE = "\\[fig([^\\]]*)](.*?)\\[/fig]";

  /**
   * Groups: 1 opening tag, 2 level digit, 3 inner content, 4 closing tag.
   */
  private static String HEADINGS_RE = "(<h([1-6])[^>]*>)(.*?)(</h[1-6]>)";

  /**
   * Accepts [toc], [toc /] and [toc level="3"]; group 2 is the single level digit when present.
   */
  private static String TOC_RE = "\\[toc(\\s+level=['\"](\\d)['\"])?\\s*/?\\]";
	
  public static final String SMARTPHONE_HINTS_TOC = "jcmsplugin.smartphone.wiki.toc";

  public static final String SMARTPHONE_HINTS_AUTO_NUMBER_HEADINGS = "jcmsplugin.smartphone.autoNumberHeadings";

  public static final String SMARTPHONE_HINTS = "jcmsplugin.smartphone.wiki.hints";

  private static Pattern newLinkPattern;

  private static Pattern abstractPattern;

  private static Pattern figurePattern;

  private static Pattern headingsPattern;

  private static Pattern tocPattern;

  /**
   * Level used when a [toc] tag gives no level, so headings of every depth are listed.
   */
  private int TOC_NO_LIMIT = Integer.MAX_VALUE;

  /**
   * Set on each beforeRendering call and read by processNewLink to look up publications by title.
   */
  Channel channel;

  static {
    // If compiling fails, the failure is only logged and the affected patterns stay unset.
    try {
      Perl5Compiler compiler = new Perl5Compiler();
      newLinkPattern = compiler.compile(NEW_LINK_RE);
      abstractPattern = compiler.compile(ABSTRACT_RE, 48);
      figurePattern = compiler.compile(FIGURE_RE, 48);
      headingsPattern = compiler.compile(HEADINGS_RE);
      tocPattern = compiler.compile(TOC_RE, 48);
    } catch (MalformedPatternException e) {
      logger.warn("An exception occured while compiling wiki perl5 pattern", e);
    }
  }

  public String beforeRendering(String content, Locale loc, WikiRenderingHints hints) {

    if (Util.isEmpty(content)) {
      return content;
    }

    // Special hints for smartPhone
    if (!Util.toBoolean(hints.getAttribute(SMARTPHONE_HINTS), false)) {
      return content;
    }

    // Must be assigned before processNewLink runs, because that method reads this field.
    channel = Channel.getChannel();
    JcmsContext jctx = channel.getCurrentJcmsContext();

    // Doesn't handle toc
    content = processFigure(processAbstract(content));

    // Links are handled last, after abstract and figure markup has been replaced.
    return processNewLink(content, jctx, hints);
  }

  /**
   * The TOC step runs here because its heading pattern matches HTML tags, which exist only in
   * rendered output.
   */
  public String afterRendering(String content, Locale loc, WikiRenderingHints hints) {

    if (!Util.toBoolean(hints.getAttribute(SMARTPHONE_HINTS), false)) {
      return content;
    }

    return processTOC(content, loc, hints);
  }

  private String processAbstract(String content) {
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(content);

    // Only the first [abstract] block is replaced; any later ones stay as written.
    if (matcher.contains(input, abstractPattern)) {

      MatchResult mr = matcher.getMatch();
      String abstractContent = mr.group(1);

      // Closes the surrounding paragraph, puts the abstract in its own styled paragraph, then
      // reopens a plain one.
      StringBuffer sb = new StringBuffer(content.length());
      sb.append(input.preMatch())
          .append("</p><p class='abstract'>")
          .append(abstractContent)
          .append("</p><p>")
          .append(input.postMatch());
      return sb.toString();
    }

    return content;
  }

  private String processFigure(String content) {
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(content);

    StringBuffer sb = new StringBuffer(content.length());
    int lastIndex = 0;
    while (matcher.contains(input, figurePattern)) {
      sb.append(input.preMatch());
      MatchResult mr = matcher.getMatch();
      String attr = mr.group(1);
      String match = mr.group(2);
      // Caption and align are read only when their word appears in the attributes, else "". For
      // example, align="right" gives align "right" and the class "figure right".
      String caption = attr.indexOf("caption") < 0 ? ""
          : attr.replaceAll(".*caption=[\"']([^\"]+)[\"'].*", "$1");
      String align = attr.indexOf("align") < 0 ? ""
          : attr.replaceAll(".*align=[\"']([^\"]+)[\"'].*", "$1");
      String alignClass = Util.isEmpty(align) ? "" : " " + align;
      sb.append("</p><table class='figure")
          .append(alignClass)
          .append("'><tr><td> ")
          .append(match);
      if (Util.notEmpty(caption)) {
        sb.append(" <p class='caption'>")
            .append(caption)
            .append("</p>");
      }
      sb.append(" </td></tr></table><p>");

      // lastIndex marks where the unmatched tail starts, and moving the begin offset makes the
      // next search start after this figure.
      lastIndex = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }

    sb.append(content.substring(lastIndex));
    return sb.toString();
  }

  /**
   * Returns the content unchanged when there is no context or no "currentCategory" request
   * attribute, since new links are built from that category id.
   */
  private String processNewLink(String content, JcmsContext jctx,
      WikiRenderingHints hints) {

    if (jctx == null) {
      return content;
    }

    String baseUrl = Util.getString(hints.getBaseUrl(), "");
    Category cat = (Category) jctx.getRequest().getAttribute("currentCategory");
    if (cat == null) {
      return content;
    }

    String catId = cat.getId();
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(content);

    StringBuffer sb = new StringBuffer(content.length());
    int lastIndex = 0;
    while (matcher.contains(input, newLinkPattern)) {
      sb.append(input.preMatch());

      MatchResult mr = matcher.getMatch();
      String title = mr.group(1);
      // A title counts as new only if it matches no publication set by title, no publication by
      // that id, and is not an http or https address.
      boolean isNew = Util.isEmpty(channel.getPublicationSetFromTitle(title))
          && Util.isEmpty(channel.getPublication(title)) && !title.startsWith("http:")
          && !title.startsWith("https:");

      if (isNew) {
        sb.append("<a class=\"newWikiLink\" href=\"")
            .append(baseUrl)
            .append(JcmsUtil.getDisplayUrl())
            .append(catId
                + "?jsp=types/WikiPage/editFOWikiPage.jsp&amp;popupedition=true&amp;title=")
            .append(ServletUtil.encodeURL(title))
            .append("&amp;cid=")
            .append(catId)
            .append("\" >")
            .append(escapeHtml(title))
            .append("</a>");
      } else {
        // Known titles and URLs are kept exactly as written, brackets included, for the normal
        // wiki renderer to resolve.
        sb.append(mr.group(0));
      }

      lastIndex = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }

    sb.append(content.substring(lastIndex));
    return sb.toString();
  }

  /**
   * Escapes the five HTML-significant characters. For example, a<b"c becomes a&lt;b&quot;c.
   */
  private static String escapeHtml(String text) {
    StringBuffer sb = new StringBuffer(text.length());
    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);
      switch (c) {
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  /**
   * With no [toc] tag the level is 0, so no heading gets an anchor and step 2 leaves the content
   * as it is.
   */
  private String processTOC(String content, Locale loc, WikiRenderingHints hints) {
    StringBuffer tocSb = new StringBuffer(1024);
    boolean autoNumberHeadings = Util.toBoolean(
        hints.getAttribute(SmartPhoneWikiPageWikiPolicyFilter.SMARTPHONE_HINTS_AUTO_NUMBER_HEADINGS),
        false);
    boolean showTOC = Util.toBoolean(
        hints.getAttribute(SmartPhoneWikiPageWikiPolicyFilter.SMARTPHONE_HINTS_TOC),
        false);
    int tocLevel = getTOCLevel(content);

    String newContent = processTOC_step1(content, tocSb, showTOC, tocLevel,
        autoNumberHeadings);
    // The table is inserted only when the hint asks for it and the content has a [toc] tag.
    boolean isTocShown = showTOC && tocLevel > 0;
    return processTOC_step2(newContent, tocSb.toString(), isTocShown, loc);
  }

  /**
   * Walks every heading in order, rewriting it into sb and adding TOC entries to tocSb, then
   * closes the open list tags.
   */
  private String processTOC_step1(String content, StringBuffer tocSb, boolean showTOC,
      int tocLevel, boolean autoNumberHeadings) {
    StringBuffer sb = new StringBuffer(content.length());
    Perl5Matcher matcher = new Perl5Matcher();
    PatternMatcherInput input = new PatternMatcherInput(content);
    // Running counters for h1 to h6: index 0 counts h1, and so on.
    int[] headingNumber = new int[6];
    int[] previousHeadingNumber = new int[headingNumber.length];
    JcmsContext jctx = Channel.getChannel().getCurrentJcmsContext();
    // TOC links point to the current request URL plus a fragment, or to the bare fragment when
    // there is no context.
    String baseUrl = jctx == null ? "" : ServletUtil.getUrl(jctx.getRequest());

    int lastIndex = 0;
    while (matcher.contains(input, headingsPattern)) {
      MatchResult mr = matcher.getMatch();

      sb.append(input.preMatch());
      previousHeadingNumber = processTOCHeading(tocSb, autoNumberHeadings, sb, headingNumber,
          previousHeadingNumber, showTOC, tocLevel, baseUrl, mr);

      lastIndex = input.getMatchEndOffset();
      input.setBeginOffset(input.getMatchEndOffset());
    }
    // Runs even when no entry was added, appending closing tags; tocSb is only inserted when the
    // TOC is shown.
    closeTOCBuffer(tocSb, tocLevel, headingNumber);
    sb.append(content.substring(lastIndex));
    return sb.toString();
  }

  /**
   * Returns a copy of the counters after this heading, to be passed back in as
   * previousHeadingNumber for the next heading.
   */
  private int[] processTOCHeading(StringBuffer tocSb, boolean autoNumberHeadings, StringBuffer sb,
      int[] headingNumber, int[] previousHeadingNumber, boolean showTOC,
      int tocLevel, String baseUrl, MatchResult mr) {
    String oTag = mr.group(1);
    int tagLevel = Util.toInt(mr.group(2), 0);
    boolean hasAnchor = showTOC && tagLevel <= tocLevel;
    String headingContent = mr.group(3).trim();
    String cTag = mr.group(4);

    // Counters move before the anchor is built, so the anchor reflects this heading. For example,
    // h1, h2, h2 leaves [1,2,0,0,0,0] and the anchor toc_1_2.
    updateTOCCounter(tagLevel, headingNumber);

    String anchorName = null;
    if (hasAnchor) {
      anchorName = getTOCAnchor(headingNumber);
      sb.append("<a name='" + anchorName + "' class='toc-anchor'></a>");
    }

    // When numbering, the trimmed content with its prefix is written and also used as the TOC
    // label; otherwise the heading is copied as matched.
    if (autoNumberHeadings) {
      // Add heading number
      headingContent = getHeaderNumber(headingNumber) + " " + headingContent;
      sb.append(oTag).append(headingContent).append(cTag);
    } else {
      sb.append(mr.group(0));
    }

    if (hasAnchor) {
      updateTOCBuffer(tocSb, baseUrl, anchorName, headingContent, tocLevel,
          headingNumber, previousHeadingNumber);
    }
    // Previous heading number
    int[] newPreviousHeadingNumber = new int[headingNumber.length];
    // A copy is needed because the next heading changes headingNumber in place; sharing one array
    // would make previous and current always equal, so no nesting would be detected.
    System.arraycopy(headingNumber, 0, newPreviousHeadingNumber, 0,
        headingNumber.length);
    previousHeadingNumber = newPreviousHeadingNumber;
    return previousHeadingNumber;
  }

  private void updateTOCBuffer(StringBuffer tocSb, String baseUrl, String anchorName,
      String headingContent, int tocLevel, int[] anchor, int[] previousHeadingNumber) {
    int[] cleanPreviousAnchor = cleanCounter(previousHeadingNumber, tocLevel);
    int[] cleanAnchor = cleanCounter(anchor, tocLevel);

    // Whether we need to open/close ul balise
    // Level up
    int balanceLvl = cleanAnchor.length - cleanPreviousAnchor.length;
    // The depth change between the previous and current cleaned counters decides the tags. For
    // example, [1] then [1,1] gives +1 and opens one nested list, while [1,2,1] then [2] gives -2
    // and closes two.
    if (balanceLvl > 0) {
      // Open ul tags
      if (cleanPreviousAnchor.length > 0) {
        // Last two element are on the same line
        tocSb.append("\n");
      }
      // For the first entry the previous counter is empty, so this opens the outermost list with
      // no leading newline.
      for (int i = 0; i < balanceLvl; i++) {
        tocSb.append("<ul>\n");
      }
    }

    // Level down
    if (balanceLvl < 0) {
      // Close ul tags
      tocSb.append("</li>\n");
      for (int i = 0; i < -balanceLvl; i++) {
        tocSb.append("</ul></li>\n");
      }
    }

    // Same level
    if (balanceLvl == 0) {
      // Each entry leaves its li open so a nested list can go inside it; the next entry or
      // closeTOCBuffer closes it.
      tocSb.append("</li>\n");
    }

    tocSb.append("<li><a data-ajax=\"false\" href='" + baseUrl + "#" + anchorName + "'>"
        + headingContent + "</a>");
  }

  /**
   * Close toc list
   * 
   * @param tocSb
   * @param headingNumber
   */
  private void closeTOCBuffer(StringBuffer tocSb, int tocLevel, int[] headingNumber) {
    // Closes the last open entry, then one nested list per extra depth of the final counters, then
    // the outermost list. For example, final [1,2] gives one "</ul></li>" then "</ul>".
    tocSb.append("</li>\n");
    int[] cleanAnchor = cleanCounter(headingNumber, tocLevel);
    for (int i = 0; i < cleanAnchor.length - 1; i++) {
      tocSb.append("</ul></li>\n");
    }
    tocSb.append("</ul>\n");
  }

  /**
   * Clean counter and filter for any upper level<br>
   * e.g. &#91;0,0,0] will be returned as &#91;]<br>
   * &#91;1,1,0] will be &#91;1,1]
   * 
   * @param anchor
   * @param tocLevel
   * @return
   */
  private int[] cleanCounter(int[] anchor, int tocLevel) {
    int start = 0;
    while (start < anchor.length && anchor[start] == 0) {
      start++;
    }
    // Nothing to do
    if (start == anchor.length) {
      return new int[0];
    }

    // Skips leading zeros, then cuts at the next zero or at tocLevel, whichever comes first. For
    // example, [1,2,3,0,0,0] with tocLevel 2 gives [1,2]. If neither applies, the counters from
    // the first nonzero one on are returned.
    int[] newAnchor = anchor;
    // The bound includes anchor.length so a counter with no trailing zero is still cut. tocLevel
    // is compared with the absolute index, so [0,1,2,0,0,0] with tocLevel 2 gives [1].
    for (int i = start; i <= anchor.length; i++) {
      if (i == anchor.length || anchor[i] == 0 || i >= tocLevel) {
        newAnchor = new int[i - start];
        System.arraycopy(anchor, start, newAnchor, 0, i - start);
        break;
      }
    }
    return newAnchor;
  }

  /**
   * Update header number and reinitialize its its sub-levels
   * 
   * @param level heading level (e.g. h2 => l=2)
   * @param hn hn[0]= Number for h1, hn[1] = Number for h2, etc
   */
  private void updateTOCCounter(int level, int[] hn) {
    int l = level - 1;

    // Invalid or high level
    if (l < 0) {
      // A level of 0 comes from a heading digit that did not parse; it leaves all counters as they
      // are.
      return;
    }

    // For example, [1,2,3,0,0,0] followed by an h2 becomes [1,3,0,0,0,0].
    hn[l]++;
    // Reset counter for upper level
    for (int i = l + 1; i < hn.length; i++) {
      hn[i] = 0;
    }
  }

  /**
   * Returns a unique TOC anchor e.g. <code>anchor</code>={1,2,3} => toc_1_2_3
   * 
   * @param anchor anchor[0] is for h1, anchor[1] is for h2...
   */
  private String getTOCAnchor(int anchor[]) {
    StringBuffer sb = new StringBuffer(16);
    sb.append("toc");
    boolean started = false;
    // Leading zeros are kept in the name, so an h2 with no h1 before it gives toc_0_1. The name
    // stops at the first zero after a nonzero counter.
    for (int i = 0; i < anchor.length; i++) {
      if (anchor[i] == 0 && started) {
        break;
      }
      started = started || anchor[i] != 0;
      sb.append("_" + anchor[i]);
    }
    return sb.toString();
  }

  /**
   * Get the heading number to display e.g. [1,2,3] will return "1.2.3"
   * 
   * @param headingNumber
   * @return
   */
  private String getHeaderNumber(int[] headingNumber) {
    // [1,2,0..] gives "1.2", while [1,0..] gives "1." because a zero right after the first number
    // adds a trailing dot. Leading zeros are skipped, and all zeros give "".
    StringBuffer sb = new StringBuffer(16);
    // Stopping one short of the end keeps start inside the array even when every counter is zero.
    int start = 0;
    while (start < headingNumber.length - 1 && headingNumber[start] == 0) {
      start++;
    }
    for (int i = start; i < headingNumber.length; i++) {
      if (headingNumber[i] != 0) {
        if (i > start) {
          sb.append(".");
        }
        sb.append(headingNumber[i]);
      }
      else if (i == start + 1) {
        sb.append(".");
        break;
      }
      else {
        break;
      }
    }
    return sb.toString();
  }

  private String processTOC_step2(String content, String tocContent,
      boolean isTocShow, Locale loc) {
    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    PatternMatcherInput input = new PatternMatcherInput(content);

    // Only the first [toc] tag is handled. When the table is not shown, the tag is still removed.
    if (matcher.contains(input, tocPattern)) {
      StringBuffer sb = new StringBuffer(content.length());
      sb.append(input.preMatch());
      // Closes the current paragraph around the table and reopens one after it; the header label
      // is localized by the locale's language.
      if (isTocShow) {
        sb.append("</p>\n")
            .append("<table class='toc'>\n")
            .append("<tr><th>")
            .append(JcmsUtil.glp(loc.getLanguage(), "jcmsplugin.wiki.lbl.toc"))
            .append("</th></tr>\n")
            .append("<tr><td>\n")
            .append(tocContent)
            .append("</td></tr>\n")
            .append("</table>\n<p>\n");
      }
      sb.append(input.postMatch());
      return sb.toString();
    }

    return content;
  }

  /**
   * Returns the tocLevel
   */
  private int getTOCLevel(String content) {

    Perl5Matcher matcher = new Perl5Matcher();
    matcher.setMultiline(true);
    if (!matcher.contains(new PatternMatcherInput(content), tocPattern)) {
      return 0;
    }

    MatchResult mr = matcher.getMatch();
    // A tag without a level attribute gives TOC_NO_LIMIT; for example, [toc level="2"] gives 2.
    int level = Util.toInt(mr.group(2), TOC_NO_LIMIT);
    return level;
  }
}
