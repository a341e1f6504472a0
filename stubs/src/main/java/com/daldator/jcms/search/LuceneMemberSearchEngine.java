// Stand-in for the host's LuceneMemberSearchEngine (not in the repo): an in-memory Lucene index of the
// members. A member's document holds its id, its usage and, in _allfields_, its name, login and e-mail, then
// what each search-engine policy filter adds; a search parses the text, lets each filter change the query and
// answers the ids found. It follows the stored members (a store listener the channel adds on Member); a search
// reads the writer's changes as they are (near-real-time reader), so nothing is committed.
package com.daldator.jcms.search;

import com.daldator.jcms.Member;
import com.daldator.jcms.policy.BasicLuceneSearchEnginePolicyFilter;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.search.queryparser.DefaultQueryParser;
import com.daldator.jcms.search.queryparser.ParseOptions;
import com.daldator.jstore.Storable;
import com.daldator.jstore.StoreListener;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.StringField;
import org.apache.lucene.document.TextField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.queryparser.classic.ParseException;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.store.ByteBuffersDirectory;

public class LuceneMemberSearchEngine implements StoreListener {

  private static final LuceneMemberSearchEngine instance = new LuceneMemberSearchEngine();

  private final Analyzer analyzer = new StandardAnalyzer();
  private final IndexWriter writer;

  private LuceneMemberSearchEngine() {
    try {
      writer = new IndexWriter(new ByteBuffersDirectory(), new IndexWriterConfig(analyzer));
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public static LuceneMemberSearchEngine getInstance() {
    return instance;
  }

  /** (Re)indexes the member. */
  public synchronized void update(Member member) throws IOException {
    Document doc = new Document();
    doc.add(new StringField("id", member.getId(), Field.Store.YES));
    doc.add(new StringField("usage", String.valueOf(member.getUsage()), Field.Store.NO));
    for (String text : new String[] { member.getFirstName(), member.getName(), member.getLogin(), member.getEmail() }) {
      if (Util.notEmpty(text)) {
        doc.add(new TextField(DefaultQueryParser.ALL_FIELDS, text, Field.Store.NO));
      }
    }
    for (BasicLuceneSearchEnginePolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicLuceneSearchEnginePolicyFilter.class)) {
      f.filterMemberDocument(doc, member);
    }
    writer.updateDocument(new Term("id", member.getId()), doc);
  }

  public void handleCreate(Storable storable, boolean isLocal) {
    handleCommitUpdate(storable, null, isLocal);
  }

  public void handleCommitUpdate(Storable newStorable, Storable oldStorable, boolean isLocal) {
    try {
      update((Member) newStorable);
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException(ex);
    }
  }

  public synchronized void handleDelete(Storable storable, boolean isLocal) {
    try {
      writer.deleteDocuments(new Term("id", storable.getId()));
    } catch (IOException ex) {
      throw new java.io.UncheckedIOException(ex);
    }
  }

  /** The ids of the members the text finds, for the query handler of the options. */
  public synchronized Set<String> search(String text, ParseOptions options) throws IOException, ParseException {
    Query query = Util.isEmpty(text) ? null : DefaultQueryParser.parse(text, options, analyzer);
    for (BasicLuceneSearchEnginePolicyFilter f : PolicyManager.getInstance().getPolicyFilters(BasicLuceneSearchEnginePolicyFilter.class)) {
      query = f.parseQuery(text, options, analyzer, query);
    }
    Set<String> ids = new LinkedHashSet<String>();
    if (query == null) {
      return ids;
    }
    try (DirectoryReader reader = DirectoryReader.open(writer)) {
      IndexSearcher searcher = new IndexSearcher(reader);
      for (ScoreDoc sd : searcher.search(query, Math.max(1, reader.maxDoc())).scoreDocs) {
        ids.add(searcher.storedFields().document(sd.doc).get("id"));
      }
    }
    return ids;
  }
}
