/*
 * Acts only for live searches by a logged member: it fetches that member's bookmarks matching the
 * search text, keeps those pointing to publications, removes them from the result set and then
 * applies the standard filtering. Other searches go straight to the standard filtering.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryFilter;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Overloads {@link QueryFilter} in order to exclude publications already bookmarked
 * by the logged member from the results set, in context jcms.live-search.
 */
public class BookmarksQueryFilter extends QueryFilter {

  @Override
  public QueryResultSet filterResultSet(final QueryHandler queryHandler, final QueryResultSet rset, final Map extraParams) {
    if (!Util.toBoolean(queryHandler.getAttribute("jcms.live-search"), false)) {
      return super.filterResultSet(queryHandler, rset, extraParams);
    }
    
    if (Util.isEmpty(queryHandler.getLoggedMember())) {
      return super.filterResultSet(queryHandler, rset, extraParams);
    }
    
    final List<BookmarkItem> list = BookmarkManager.getInstance().getBookmarkListFromQuery(queryHandler.getLoggedMember(), queryHandler.getText());
    final List<Publication> pubList = new ArrayList<Publication>();
    for (BookmarkItem bkmItem : list) {
      
      // Folders report isTreeNode true and carry no data, so only bookmarks reach the cast below.
      if (bkmItem.isTreeNode()) {
        continue;
      }
      final Bookmark bkm = (Bookmark) bkmItem;
      if (bkm.isData() && bkm.getData() instanceof Publication) {
        pubList.add((Publication) bkm.getData());
      } 
    }
    
    // Modifies the passed result set in place before the parent filter runs.
    rset.removeAll(pubList);

    return super.filterResultSet(queryHandler, rset, extraParams);
  }

}
