// Stand-in for the host's BasicLuceneSearchEnginePolicyFilter (not in the repo): a policy filter of the member
// search engine: it adds to a member's document what it indexes, and may change a parsed query.
package com.daldator.jcms.policy;

import com.daldator.jcms.Member;
import com.daldator.jcms.search.queryparser.ParseOptions;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.Query;

public class BasicLuceneSearchEnginePolicyFilter {

  /** Adds fields to the member's document (nothing here). */
  public void filterMemberDocument(Document doc, Member member) {
  }

  /** The query to run for the text (the query parsed so far, unchanged here). */
  public Query parseQuery(String text, ParseOptions options, Analyzer analyzer, Query query) throws ParseException {
    return query;
  }
}
