/*
 * Filters data by a search on collaborative spaces that ignores case and accents. The constructor
 * normalizes the search text once and sets the language. isSelected then normalizes each
 * collaborative space's title, description and introduction the same way and looks for the text in
 * each. Only CollaborativeSpace instances can be selected.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

/**
 * This DataSelector allows filtering through collaborative space in list editors
 * to only collaborative space that contains given string (not casse sensitive)
 * in their name (title), summary or description.
 */
public class CollaborativeSpaceTextSelector implements DataSelector {

  /**
   * Shared by all instances; used only to give the default language when none is passed.
   */
  private static final Channel channel = Channel.getChannel();

  protected String            text     = null;
  protected String            lang     = null;

  public CollaborativeSpaceTextSelector(String text) {
    this(text, null);
  }

  /**
   * Empty text is stored as null, which makes isSelected reject every data. Otherwise the text is
   * lowercased, then unaccentuated, the same order the static helper applies to field values so
   * both sides compare alike. An empty or null lang falls back to the channel language.
   */
  public CollaborativeSpaceTextSelector(String text, String lang) {
    if (Util.isEmpty(text)) {
      this.text = null;
    } else {
      this.text = Util.unaccentuate(text.toLowerCase());
    }
    this.lang = lang;
    if (Util.isEmpty(lang)) {
      this.lang = channel.getLanguage();
    }
  }

  @Override
  public boolean isSelected(Data data) {
    // An empty search text selects nothing rather than everything.
    if (Util.isEmpty(text)) {
      return false;
    }

    if (!(data instanceof CollaborativeSpace)) {
      return false;
    }

    CollaborativeSpace cs = (CollaborativeSpace) data;
    boolean nameMatch = isSelected(cs.getTitle(lang), cs.getTitle(), text);
    boolean descMatch = isSelected(cs.getDescription(lang), cs.getDescription(), text);
    boolean summaryMatch = isSelected(cs.getIntroduction(lang), cs.getIntroduction(), text);

    // A match in any one of the three fields is enough.
    return nameMatch || descMatch || summaryMatch;
  }

  /**
   * The field value comes from Util.getString of the language value and the second value. Any
   * occurrence of the normalized text counts, e.g. "eq" matches "equipe".
   */
  private static boolean isSelected(String valueLang, String valueML, String textLower) {
    String metaData = Util.getString(valueLang, valueML);
    metaData = metaData.toLowerCase();
    metaData = Util.unaccentuate(metaData);
    return metaData.indexOf(textLower) != -1;
  }

}
