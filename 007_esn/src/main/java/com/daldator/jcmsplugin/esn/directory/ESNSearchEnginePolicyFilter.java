/*
 * Extends the base Lucene member indexing and query parsing with ESN profile data. At index time,
 * filterMemberDocument writes each member category id as one exact term, and routes category names
 * and profile texts through index into a shared full-text field, with each profile type switched
 * on or off by a channel property. reindexMemberInLucene lets a change to profile data queue a
 * member update. At search time, a caller stores a category set on an AllMemberQueryHandler with
 * setFilteredCategory, and parseQuery reads it back and requires a zero-boost category clause
 * alongside the text query.
 */
package com.daldator.jcmsplugin.esn.directory;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.policy.BasicLuceneSearchEnginePolicyFilter;
import com.daldator.jcms.search.LuceneMemberSearchEngine;
import com.daldator.jcms.search.queryparser.DefaultQueryParser;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.jcms.wiki.WikiRenderer;
import com.daldator.jcms.wysiwyg.JHTMLUtils;
import com.daldator.jcmsplugin.esn.MemberInfo;
import com.daldator.jcmsplugin.esn.ESNManager;
import com.daldator.jcmsplugin.esn.MemberLink;
import com.daldator.jcmsplugin.esn.MemberNote;
import com.daldator.util.HtmlUtil;
import com.daldator.util.Util;

import generated.MemberCategories;
import generated.MemberEducation;
import generated.MemberJob;

import java.util.List;
import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.BooleanClause;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.BoostQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.TermQuery;

public class ESNSearchEnginePolicyFilter extends BasicLuceneSearchEnginePolicyFilter {

    /**
     * Used only to log failed reindex requests, at debug level.
     */
    private static final Logger LOGGER = Logger.getLogger(ESNSearchEnginePolicyFilter.class);

    /**
     * Fetched once when the class loads; every property lookup below reads through this instance.
     */
    private static final Channel CHANNEL = Channel.getChannel();

    /**
     * The same field name is written in filterMemberDocument and matched in buildEsnCategoryQuery,
     * so the two must agree for category filtering to find anything.
     */
    public static final String ESN_CATEGORIES_FIELD = "esn_categories";

    /**
     * Key of the handler attribute that holds the Set of categories to filter on.
     */
    static final String SEARCHED_CATEGORIES = "amqh.esn.categories";

    /**
     * When the handler text equals this exact value, parseQuery replaces the incoming query with a
     * match on usage 0 or 1.
     */
    static final String FORCE_MEMBER_SEARCH = "FORCE_MEMBER_SEARCH";

    /**
     * Adds the member's ESN categories and, depending on the
     * jcmsplugin.esn.mbr-index.* properties, its profile information
     * (education, jobs, links, notes) to the member document.
     */
    @Override
    public void filterMemberDocument(Document doc, Member m) {
        // Base class fields are added first, and the ESN fields go into the same document.
        super.filterMemberDocument(doc, m);

        MemberCategories categories = ESNManager.getInstance().getMemberCategories(m);
        if (categories != null && Util.notEmpty(categories.getCategories())) {
            for (Category category : categories.getCategories()) {
                if (category != null) {
                    String cid = category.getId();
                    // StringField is not tokenized, so the id stays a single term that a TermQuery
                    // matches exactly. Store.NO makes it searchable but not retrievable.
                    doc.add(new StringField(ESN_CATEGORIES_FIELD, cid, Field.Store.NO));
                    // The id above is indexed whatever this property says, so category filtering
                    // still works when category names are left out of the text index.
                    if (CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberCategories", true)) {
                        index(doc, category.getName(m.getLanguage()), false);
                    }

                }
            }
        }

        if (CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberEducation", true)) {
            List<MemberEducation> list = ESNManager.getInstance().getMemberEducationList(m);
            if (Util.notEmpty(list)) {
                for (MemberEducation mbrEducation : list) {
                    if (mbrEducation != null) {
                        index(doc, mbrEducation.getTitle(m.getLanguage()), false);
                        index(doc, mbrEducation.getTrainingCenter(), false);
                        index(doc, mbrEducation.getDegree(), false);
                        // Descriptions may hold markup, so fullText is true here and the markup is
                        // reduced to plain text before indexing.
                        index(doc, mbrEducation.getDescription(), true);
                        index(doc, mbrEducation.getPlace(), false);
                        index(doc, mbrEducation.getSite(), false);
                    }
                }
            }
        }

        if (CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberJob", true)) {
            List<MemberJob> list = ESNManager.getInstance().getMemberJobList(m);
            if (Util.notEmpty(list)) {
                for (MemberJob mbrJob : list) {
                    if (mbrJob != null) {
                        index(doc, mbrJob.getTitle(m.getLanguage()), false);
                        index(doc, mbrJob.getOrganization(), false);
                        index(doc, mbrJob.getDescription(), true);
                        index(doc, mbrJob.getPlace(), false);
                        index(doc, mbrJob.getSite(), false);
                    }
                }
            }
        }

        // Links and notes default to false, while education and jobs default to true.
        if (CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberLink", false)) {
            List<MemberLink> list = ESNManager.getInstance().getMemberLinkList(m);
            if (Util.notEmpty(list)) {
                for (MemberLink mbrLink : list) {
                    if (mbrLink != null) {
                        index(doc, mbrLink.getTitle(), false);
                        index(doc, mbrLink.getDescription(), true);
                        index(doc, mbrLink.getUrl(), false);
                    }
                }
            }
        }

        if (CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index.MemberNote", false)) {
            List<MemberNote> list = ESNManager.getInstance().getMemberNoteList(m);
            if (Util.notEmpty(list)) {
                for (MemberNote mbrNote : list) {
                    if (mbrNote != null) {
                        index(doc, mbrNote.getText(), true);
                    }
                }
            }
        }
    }

    /**
     * Null or empty text adds nothing. Repeated TextFields with the same name all feed one
     * searchable field, so every call adds more terms to _allfields_.
     */
    private void index(Document doc, String text, boolean fullText) {
        if (Util.isEmpty(text)) {
            return;
        }
        if (fullText) {
            text = getRawText(text);
        }
        doc.add(new TextField("_allfields_", text, Field.Store.NO));
    }

    private String getRawText(String text) {
        // JHTML is checked first and converted from HTML. Otherwise wiki syntax is stripped only
        // while lucene.extract-raw-text-from-wiki is true, which is its default, and in any other
        // case the text is returned unchanged.
        if (JHTMLUtils.isJHTML(null, text)) {
            return HtmlUtil.html2text(text);
        } else if (CHANNEL.getBooleanProperty("lucene.extract-raw-text-from-wiki", true)) {
            return WikiRenderer.wiki2RawText(text, CHANNEL.getLocale(), null);
        }
        return text;
    }

    public static void reindexMemberInLucene(Data data) {
        if (!CHANNEL.isAvailable() || (data == null)) {
            return;
        }

        // MemberCategories always triggers a reindex because category ids are always indexed.
        // Other types reindex only when their jcmsplugin.esn.mbr-index property, keyed by class
        // short name, is set; it defaults to true for MemberEducation and MemberJob and to false
        // otherwise, as in filterMemberDocument.
        if ((data instanceof MemberCategories)
                || CHANNEL.getBooleanProperty("jcmsplugin.esn.mbr-index." + Util.getClassShortName(data),
                        (data instanceof MemberEducation) || (data instanceof MemberJob))) {
            // Members are found through the author for MemberInfo and MemberLink, and through
            // getMember for MemberNote. Any other type leaves member null, and the overload below
            // then does nothing.
            Member member = null;
            if (data instanceof MemberInfo) {
                member = data.getAuthor();
            } else if (data instanceof MemberNote) {
                member = ((MemberNote) data).getMember();
            } else if (data instanceof MemberLink) {
                member = data.getAuthor();
            }
            reindexMemberInLucene(member);
        }
    }

    public static void reindexMemberInLucene(Member member) {
        if (member == null) {
            return;
        }
        try {
            // Any exception is caught and logged at debug, so a failed reindex request never
            // reaches the caller that saved the data.
            LuceneMemberSearchEngine.getInstance().update(member);
        } catch (Exception e) {
            LOGGER.debug("Could not request lucene reindexing for member " + JcmsUtil.dataToString(member), e);
        }
    }

    /**
     * Acts only when the options carry an AllMemberQueryHandler. Null options or any other handler
     * return the given query untouched. The query may be null when nothing has been parsed yet.
     */
    public Query parseQuery(String subjectQueryPhrase, ParseOptions options, Analyzer analyzer, Query query)
            throws ParseException {
        // Check if we can filter by categories
        if (options != null && options.getQueryHandler() instanceof AllMemberQueryHandler) {
            AllMemberQueryHandler qh = (AllMemberQueryHandler) options.getQueryHandler();
            if (FORCE_MEMBER_SEARCH.equals(qh.getText())) {
                // Special text forcing a search on all members
                query = new BooleanQuery.Builder()
                        .add(new TermQuery(new Term("usage", String.valueOf(0))),
                                BooleanClause.Occur.SHOULD)
                        .add(new TermQuery(new Term("usage", String.valueOf(1))),
                                BooleanClause.Occur.SHOULD)
                        .build();
            }
            Set<Category> categories = getFilteredCategory(qh);
            Query esnCategoriesQuery = buildEsnCategoryQuery(categories);
            // With no categories set, the query is returned as is, including the forced usage
            // query built above.
            if (esnCategoriesQuery == null) {
                return query;
            }
            // The phrase is parsed here only if no query was passed in or forced, so that the
            // category clause has something to be combined with.
            if (query == null) {
                query = DefaultQueryParser.parse(subjectQueryPhrase, options, analyzer);
            }
            BooleanQuery.Builder bqb = new BooleanQuery.Builder();
            // Both clauses are MUST, so a member must match the text and the categories.
            bqb.add(esnCategoriesQuery, Occur.MUST).add(query, Occur.MUST);
            return bqb.build();
        }
        return query;
    }

    /**
     * Create a query using the given categories ids and its descendants
     */
    private static Query buildEsnCategoryQuery(Set<Category> categories) {
        // A null or empty set yields null, which parseQuery reads as no category filter.
        if (Util.isEmpty(categories)) {
            return null;
        }
        BooleanQuery.Builder mainBqb = new BooleanQuery.Builder();
        for (Category category : categories) {
            if (category == null) {
                continue;
            }
            String catId = category.getId();
            // For categories A, with descendants A1 and A2, and B, with none, the result is (A or
            // A1 or A2) and (B). A member needs at least one id from each selected category's
            // subtree.
            BooleanQuery.Builder bqb = new BooleanQuery.Builder();
            bqb.add(new TermQuery(new Term(ESN_CATEGORIES_FIELD, catId)), Occur.SHOULD);
            for (Category childCategory : category.getDescendantSet()) {
                if (childCategory == null) {
                    continue;
                }
                String childCatId = childCategory.getId();
                bqb.add(new TermQuery(new Term(ESN_CATEGORIES_FIELD, childCatId)), Occur.SHOULD);
            }
            mainBqb.add(bqb.build(), Occur.MUST);
        }
        BooleanQuery categoriesQuery = mainBqb.build();
        // Exclude Categories field query from the SCORE
        return new BoostQuery(categoriesQuery, 0);
    }

    public static void setFilteredCategory(AllMemberQueryHandler qh, Set<Category> categories)
            throws NullPointerException {
        // Either argument being null throws NullPointerException before anything is stored.
        Objects.requireNonNull(qh);
        Objects.requireNonNull(categories);

        // parseQuery later reads this attribute back through getFilteredCategory when the same
        // handler is used for the search.
        qh.setAttribute(SEARCHED_CATEGORIES, categories);
    }

    @SuppressWarnings("unchecked")
    public static Set<Category> getFilteredCategory(AllMemberQueryHandler qh) throws NullPointerException {
        Objects.requireNonNull(qh);

        // Returns null if no set was ever stored, which leaves queries unfiltered.
        return (Set<Category>) qh.getAttribute(SEARCHED_CATEGORIES);
    }

}
