// Stand-in for the host's DefaultQueryParser (not in the repo): parses a search text (Lucene syntax) on the
// catch-all field _allfields_, every word required.
package com.daldator.jcms.search.queryparser;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.queryparser.classic.QueryParser;
import org.apache.lucene.search.Query;

public class DefaultQueryParser {

  public static final String ALL_FIELDS = "_allfields_";

  public static Query parse(String text, ParseOptions options, Analyzer analyzer) throws ParseException {
    QueryParser parser = new QueryParser(ALL_FIELDS, analyzer);
    parser.setDefaultOperator(QueryParser.Operator.AND);
    return parser.parse(text);
  }
}
