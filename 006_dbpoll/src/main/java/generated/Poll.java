/*
 * Holds a poll's description and options in the channel's language, plus maps from other languages
 * to their values. For a given language, the readers return the main value when the language is
 * null or is the channel's language. For any other language they look in the map, and when the
 * entry is null and fallback is set they return the main value instead.
 */
package generated;

import com.daldator.jcmsplugin.dbpoll.AbstractPoll;

import java.util.HashMap;

/**
 * The poll type: multilingual description and options over AbstractPoll.
 */
public class Poll extends AbstractPoll {

    protected String description;
    protected HashMap<String, String> descriptionML;
    protected String[] options;
    protected HashMap<String, String[]> optionsML;

    public Poll() {
        super();
    }

    public Poll(Poll other) {
        super(other);
        this.description = other.description;
        // New maps and a cloned options array mean that later puts on one poll's maps, or writes
        // into its options array, don't show in the copy.
        this.descriptionML = other.descriptionML == null ? null : new HashMap<String, String>(other.descriptionML);
        this.options = other.options == null ? null : other.options.clone();
        this.optionsML = other.optionsML == null ? null : new HashMap<String, String[]>(other.optionsML);
    }

    @Override
    public String getDescription() {
        return description;
    }

    @Override
    public String getDescription(String lang) {
        return getDescription(lang, true);
    }

    @Override
    public String getDescription(String lang, boolean fallback) {
        // This test runs before the map lookup, so an entry stored in descriptionML under the
        // channel's language is never returned.
        if (lang == null || lang.equals(channel.getLanguage())) {
            return description;
        }
        String value = descriptionML == null ? null : descriptionML.get(lang);
        // With no "fr" entry, getDescription("fr", true) returns description, while
        // getDescription("fr", false) returns null.
        return value == null && fallback ? description : value;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public HashMap<String, String> getDescriptionML() {
        return descriptionML;
    }

    public void setDescriptionML(HashMap<String, String> descriptionML) {
        this.descriptionML = descriptionML;
    }

    @Override
    public String[] getOptions() {
        return options;
    }

    @Override
    public String[] getOptions(String lang) {
        // The one-argument form always falls back to the main options.
        return getOptions(lang, true);
    }

    @Override
    public String[] getOptions(String lang, boolean fallback) {
        if (lang == null || lang.equals(channel.getLanguage())) {
            return options;
        }
        String[] value = optionsML == null ? null : optionsML.get(lang);
        // Only null triggers the fallback, so an empty array stored for a language is returned as
        // it is.
        return value == null && fallback ? options : value;
    }

    @Override
    public HashMap<String, String[]> getOptionsML() {
        return optionsML;
    }

    public void setOptionsML(HashMap<String, String[]> optionsML) {
        this.optionsML = optionsML;
    }

    @Override
    public void setOptions(String[] options) {
        this.options = options;
    }
}
