package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.BasicDataController;
import com.daldator.jcms.Data;
import com.daldator.jcms.Member;

import java.util.Map;

/**
 * The Controller for delete all bookmarks related to a data when this data is deleted by user
 */
public class BookmarkDataController extends BasicDataController {

	/**
	 * Called after every write. Only deletions remove the bookmarks pointing at the deleted data.
	 */
	@Override
	public void afterWrite(final Data data, final int status, final Member loggedMember, final Map parameters) {
	  // Do nothing if not delete operation (2)
		if (status != 2) {
			return;
		}
		BookmarkManager.getInstance().deleteAllBookmarks(data);
	}
}
