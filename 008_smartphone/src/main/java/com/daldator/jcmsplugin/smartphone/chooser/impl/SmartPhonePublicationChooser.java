/*
 * Runs a text search for publications for a smartphone chooser and returns one page sorted by
 * title. The constructor narrows the requested types through SmartPhoneManager before storing
 * them. getPageResult runs a QueryHandler limited to the current workspace, with publication
 * status checking on. It then slices the page from the whole result set in memory.
 */
package com.daldator.jcmsplugin.smartphone.chooser.impl;

import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.db.PageResult;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.jcmsplugin.smartphone.chooser.AbstractSmartPhoneChooser;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.List;

public class SmartPhonePublicationChooser extends AbstractSmartPhoneChooser<Publication> {

	private static final String QUERY_HANDLER_SORT_TITLE = "title";

	/**
	 * Holds the types kept by SmartPhoneManager.filterSearcheableTypes, not the raw constructor
	 * argument.
	 */
	String[] types;

	String[] searchedFields;

	public SmartPhonePublicationChooser(String query, Workspace workspace, Member loggedMember, String userLang, String[] types, String[] searchedFields) {
		super(query, workspace, loggedMember, userLang);
		this.types = SmartPhoneManager.getInstance().filterSearcheableTypes(types);
		this.searchedFields = searchedFields;
	}

	@Override
	public PageResult<Publication> getPageResult(int start, int pageSize) {
		PageResult result = new PageResult();
		if (Util.isEmpty(getQuery())) {
			return result;
		}
		QueryHandler searchEngine = new QueryHandler();
		searchEngine.setText(getQuery());
		searchEngine.setTypes(types);
		searchEngine.setSearchedFields(searchedFields);
		searchEngine.setWorkspace(getCurrentWorkspace());
		searchEngine.setCheckPstatus(true);
		searchEngine.setSort(QUERY_HANDLER_SORT_TITLE);
		searchEngine.setAttribute(SMARTPHONE_CHOOSER_QUERY, true);
		searchEngine.setLoggedMember(getLoggedMember());
		QueryResultSet resultSet = searchEngine.getResultSet();
		if (Util.isEmpty(resultSet)) {
			return result;
		}
		int totalSize = Util.getSize(resultSet);
		// Clamps the page end: start 10, pageSize 10, total 13 gives items 10 to 12.
		int maxPos = (pageSize + start) > totalSize ? totalSize : pageSize + start;
		List<Publication> pubList = new ArrayList<>(resultSet);
		result.setResultList(pubList.subList(start, maxPos));
		result.setTotalSize(Util.getSize(resultSet));
		return result;
	}
}
