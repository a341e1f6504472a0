/*
 * Drives the poll catalog and detail app. init sets up the parent query for Poll publications
 * sorted by publication date, filtered by workspace and by an opened, closed or all status. The
 * setters, fed from the request, must fill these filters before init and before the first read.
 * After the first query the result set is cached, so later filter changes do not rerun it.
 * Selecting a poll through setPoll switches the view from catalog to detail, and the status is
 * then taken from that poll. The settings methods build the filter widgets, and each one reloads
 * the page by ajax when it changes.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.QueryResultSet;
import com.daldator.jcms.comparator.ComparatorManager;
import com.daldator.jcms.handler.QueryHandler;
import com.daldator.jcms.taglib.settings.impl.DateSettings;
import com.daldator.jcms.taglib.settings.impl.EnumerateSettings;
import com.daldator.jcms.taglib.settings.impl.MemberSettings;
import com.daldator.jcms.taglib.settings.impl.WorkspaceSettings;
import com.daldator.jcms.ui.IconManager;
import com.daldator.jcms.uicomponent.BreadcrumbItem;
import com.daldator.jcms.uicomponent.DataAttribute;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.Poll;
import generated.PortletPoll;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.SortedSet;

import org.apache.commons.lang.time.DateUtils;

/**
 * Class which can be used to manage Polls search results in catalog portlet.
 * 
 */
public class DBPollAppHandler extends QueryHandler {

	/**
	 * These values travel as strings in the status parameter and are turned back into the enum
	 * with valueOf.
	 */
	public enum PollStatus {
		OPENED, CLOSED, ALL;
	}

	/**
	 * Filled by the first getResultSet call and reused afterwards.
	 */
	protected QueryResultSet resultSet;
	protected Poll poll;
	protected String status = PollStatus.OPENED.toString();
	protected boolean showPollResult;
	protected Workspace workspaceFilter;
	protected boolean refineWorkspace;
	
	public void init() {
		setTypes(new String[] { "generated.Poll" });
		setIgnoreDefaultTypes(true);
		setDateType("pdate");
		setSort("pdate");
		
		
		if(workspaceFilter != null) {
			setWorkspace(workspaceFilter);
		}
		
		// This runs after the workspaceFilter step, so when both are set the handler's current
		// workspace wins.
		if (refineWorkspace) {
			setWorkspace(workspace);
		}
		
		
		// publication status 0 is published, 10 is archived
		if (PollStatus.valueOf(getStatus()).equals(PollStatus.ALL)) {
			setPstatus(new String[] { String.valueOf(0), String.valueOf(10) });
		} else if (PollStatus.valueOf(getStatus()).equals(PollStatus.CLOSED)) {
			setPstatus(new String[] { String.valueOf(10) });
		}
	}


	public boolean canAccessApp() {
		return isLogged; 
	}
	
	public String getAppTitle() {
		return glp("jcmsplugin.dbpoll.app.catalog.title");
	}
	
	public String getPageTitle() {
		if (poll != null) {
			// title for Detail view
			return poll.getTitle(userLang);
		}
		
		// With no poll selected, the title depends on whether this workspace's poll portlet is a
		// collaborative-space application.
		PortletPoll pollPlugin = PollManager.getInstance().getPortletPoll(workspace);
		if (pollPlugin != null && pollPlugin.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application")) {
			// portlet in CollabSpace - title for List view
			return pollPlugin.getTitle(userLang);
		} else {
			// back office app - title for  List view
			return getAppTitle(); 
		}
	}
	
	@Override
	public QueryResultSet getResultSet() {
		if (resultSet == null) {
			resultSet = super.getResultSet();
		}
		return resultSet;
	}
	

	public SortedSet<Publication> getSortedResultSet() {
		// The sort order follows the comparator registered for Publication under the current sort
		// key, which init sets to "pdate".
		return getResultSet().getAsSortedSet(ComparatorManager.getComparator(Publication.class, getSort()));
	}

	public boolean showNoResults() {
		return Util.isEmpty(getResultSet());
	}

	public String getAppUrl() {
		return "plugins/DBPollPlugin/jsp/app/dbpoll.jsp";
	}
	
	public String getAppDisplayUrl() {
		return PollManager.getInstance().getAppDisplayUrl(workspace);
	}

	public boolean showAddPoll() {
		if (!isLogged) {
			return false;
		} else {
			// A logged member sees the add button only if they may publish at least one Poll.
			return loggedMember.canPublishSome(Poll.class);
		}
	}

	public String getAddPollUrl() {
		return "types/Poll/editPollModal.jsp";
	}

	public String getEditPollModalUrl() {
		// Used for the detail view only, where poll must already be set.
		return  new StringBuilder(getAddPollUrl() + "?id=" + poll.getId() + "&update=true").toString();
	}

	public boolean showCatalog() {
		return ! showPoll();
	}
	
	public boolean showPoll() {
		return getSelectedPoll() != null;
	}
	
	public Poll getSelectedPoll() {
		return poll;
	}
	
	public void setPoll(String idPoll) {
		poll = (Poll)channel.getData(Poll.class, idPoll);
	}

	public String getStatus() {
		// A selected poll overrides the requested status: an archived poll reports CLOSED, and any
		// other poll reports OPENED.
		if (poll != null) {
			return poll.isClosed() ? PollStatus.CLOSED.toString() : PollStatus.OPENED.toString();
		}
		
		if (status != null && (status == null || PollStatus.valueOf(status) != null)) {
			return status;
		}
		// A null requested status falls back to ALL.
		return PollStatus.ALL.toString();
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public boolean showPollResult() {
		return showPollResult;
	}

	public void setShowPollResult(boolean showPollResult) {
		this.showPollResult = showPollResult;
	}
	
	public void setWorkspaceFilter(String wid) {
		this.workspaceFilter = channel.getWorkspace(wid);
	}

	public boolean getRefineWorkspaceOption() {
		return refineWorkspace;
	}

	public void setRefineWorkspace(String refineWorkspace) {
		this.refineWorkspace = Util.toBoolean(refineWorkspace, false);
	}

	/**
	 * @return settings for Status dropdown list
	 */
	public EnumerateSettings getPollsStatusSettings() {
		// Labels and values are listed in the same order, so each label matches the enum value at
		// the same position.
		return new EnumerateSettings()
				.name("status")
				.value(getStatus())
				.enumLabels(
						glp("jcmsplugin.dbpoll.app.filter.status.opened"),
						glp("jcmsplugin.dbpoll.app.filter.status.closed"),
						glp("jcmsplugin.dbpoll.app.filter.status.all")
				)
				.enumValues(
						PollStatus.OPENED.toString(),
						PollStatus.CLOSED.toString(),
						PollStatus.ALL.toString()
				)
				.dataAttribute("daldator-action", "ajax-refresh")
				.required();
	}

	public MemberSettings getMemberSettings() {
		// The member filter shows only the first id in the mids list.
		Member author = channel.getMember((String) Util.getFirst(getMids()));
		MemberSettings settings = new MemberSettings()
			.name("mids")
			.value(author)
			.placeholder("jcmsplugin.dbpoll.app.filter.mbr")
			.aria("label", glp("jcmsplugin.dbpoll.app.filter.mbr"))
			.onChange("ajax-refresh");
		
		// With no value selected the clear button is hidden; the date and workspace widgets follow
		// the same rule.
		if (author == null) {
			settings.addOption("hideClearButton", Boolean.TRUE);
		}
		
		return settings;
	}
	

	public  DateSettings getBeginDateSettings() {
		// The widget shows the date as entered while the query begin date moves to the start of that
		// day, so day D is included.
		Date beginDate =  getBeginDate();
		// for including this date in the filter between the begning date and the ending date.
		if (beginDate != null) {
			// Example: a begin date of 14:30 on day D becomes midnight of day D for the query,
			// while the widget still shows the value read before truncation.
			setBeginDate(DateUtils.truncate(beginDate, Calendar.DATE));
		}
		DateSettings settings= new DateSettings()
			.name("beginDateStr")
			.value(beginDate)
			.placeholder("jcmsplugin.dbpoll.app.filter.begin-date")
			.aria("label", glp("jcmsplugin.dbpoll.app.filter.begin-date"))
			.onChange("ajax-refresh");

		if (beginDate == null) {
			settings.addOption("hideClearButton", Boolean.TRUE);
		}

		return settings;
	}	
	
	public DateSettings getEndDateSettings() {
		Date endDate =  getEndDate();
		// for including this date in the filter between the begning date and the ending date.
		if (endDate != null) {
			// The widget shows the date as entered while the query end date moves one day later,
			// so day D becomes D+1.
			setEndDate(DateUtils.addDays(endDate, 1));
		}
		
		DateSettings settings = new DateSettings()
			.name("endDateStr")
			.value(endDate)
			.placeholder("jcmsplugin.dbpoll.app.filter.end-date")
			.aria("label", glp("jcmsplugin.dbpoll.app.filter.end-date"))
			.onChange("ajax-refresh");
		
		if (endDate == null) {
			settings.addOption("hideClearButton", Boolean.TRUE);
		}
		
		return settings;
	}
	
	public WorkspaceSettings getWorkspaceSettings() {
		WorkspaceSettings settings = new WorkspaceSettings()
			.name("workspaceFilter")
			.value(workspaceFilter)
			.placeholder("jcmsplugin.dbpoll.app.filter.workspace")
			.aria("label", glp("jcmsplugin.dbpoll.app.filter.workspace"))
			.onChange("ajax-refresh");
		
		if (workspaceFilter == null) {
			settings.addOption("hideClearButton", Boolean.TRUE);
		}
		
		return settings;
	}

	
	/**
	 * @return items for JcmsTaglib:faceted-search-breadcrumb
	 */
	public List<BreadcrumbItem> getBreadcrumbItems() {
		List<BreadcrumbItem> list = new ArrayList<>();
		
		// The label key is built from the lower-cased status; for example, CLOSED gives
		// "jcmsplugin.dbpoll.app.filter.status.closed".
		String status = "jcmsplugin.dbpoll.app.filter.status." + getStatus().toLowerCase();
		BreadcrumbItem item = new BreadcrumbItem()
				.prepend(IconManager.getInstance().getHtmlIcon("prev"))
				.label(JcmsUtil.glp(channel.getCurrentUserLang(), status))
				.url(getAppUrl() + "?status=" + getStatus())
				.attributes(new DataAttribute().addData("daldator-action", "ajax-refresh"));
		list.add(item);
		
		return list;
	}
	
	public  boolean isClosedPollsView()  {
		// Reads the raw requested status rather than getStatus, so a selected poll does not change
		// the result.
		return status != null && PollStatus.valueOf(status) == PollStatus.CLOSED;
	}
	
	
	/**
	 * Returns true as soon as any one of these is set: text, the first member, the begin date, the
	 * end date or the workspace filter. The status dropdown is not counted as a filter.
	 */
	public boolean hasFilter() {
		if (Util.notEmpty(getText())) {return true;}
		if (Util.notEmpty(channel.getMember((String) Util.getFirst(getMids())))) {return true;}
		if (Util.notEmpty(getBeginDate())){return true;}
		if (Util.notEmpty(getEndDate())){return true;}
		if (Util.notEmpty(workspaceFilter)) {return true;}
		return false;
	}
}
