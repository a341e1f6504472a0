package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.BasicMemberQueryFilter;
import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.handler.AllMemberQueryHandler;
import com.daldator.jcms.handler.MemberQueryHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * The ESN plugin needs to be more permissive concerning a filter query on
 * members.
 * 
 * This filter adds matching members from expertise categories or from the
 * search engine if the text is matching.
 * 
 * The extended search is only performed in the directory
 * (jcmsplugin.directory.search), in a simple "query" search
 * (searchInMembers=true) or in a live search (jcms.live-search), and only if
 * the result size does not exceed the member extended search limit. It can be
 * cancelled using the `jcmsplugin.esn.extend-search' request attribute.
 */
public class ESNMemberQueryFilter extends BasicMemberQueryFilter {

  public static final String REVISION   = "$Revision$";

  /**
   * Attribute added in request scope to indicate that the ESN filter has been
   * performed.
   */
  private static final String ESNMEMBER_QUERY_FILTER_FLAG = "ESNMemberQueryFilter";

  /**
   * Attribute added in request scope to detect if the ESN filter is in a
   * stack overflow.
   */
  private static final String ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG = "ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG";

  private static final Logger logger     = Logger.getLogger(ESNMemberQueryFilter.class);

  /**
   * Adds matches to mbrSet in place and returns the same set.
   */
  @Override
  public Set<Member> filterResultSet(MemberQueryHandler handler, Set<Member> mbrSet, Map<String, Object> prop) {

    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    // Without a current request there are no flags to read, so the result is left as is.
    if(request == null) {
      return mbrSet;
    }

    // Do extend search
    if(!extendSearch(mbrSet, request)) {
      return mbrSet;
    }

    ESNManager manager = ESNManager.getInstance();

    // Add all member that match query text
    Workspace wksp = handler.getRefinedWorkspace();
    String text = handler.getText();
    if (Util.notEmpty(text)) {
      Set matchesMembers = manager.searchMembers(text);

      // If workspace filter is on with live search
      if (wksp == null) {
        mbrSet.addAll(matchesMembers);
      } else {
        // With a workspace, only text matches that are members of it are added.
        mbrSet.addAll(Util.interSet(matchesMembers, wksp.getMemberSet()));
      }
    }
    
    // Add all member that match expertise category
    String[] cids = request.getParameterValues("expertiseCids");
    // Expertise matching runs only when the request carries expertiseCids.
    if (cids != null) {
      Set mbrSetMatchExpertise = manager.searchMembersByCategories(cids);
      
      // If workspace filter is on with live search
      if (wksp == null) {
        mbrSet.addAll(mbrSetMatchExpertise);
      } else {
        // Do not use logged member as it could exclude members not
        // restricted to the workspace !
        for (Member mbr : (Set<Member>) mbrSetMatchExpertise) {
          if (mbr == null) {
            continue;
          }
          
          if (mbr.belongsToWorkspace(wksp)) {
            mbrSet.add(mbr);
          }
        }
      }
    }
    
    // Indicate that a first filter request has been done
    request.setAttribute(ESNMEMBER_QUERY_FILTER_FLAG, Boolean.TRUE);
    // The reentrancy flag set by extendSearch is cleared so that a later member query in the same
    // request can be extended again.
    request.removeAttribute(ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG);
    return mbrSet;
  }

  @Override
  public List<String> filterResultList(AllMemberQueryHandler handler, List<String> mbrList, Map<String, Object> prop) {
    HttpServletRequest request = Channel.getChannel().getCurrentServletRequest();
    if(request == null) {
      return mbrList;
    }

    // Do extend search
    if(!extendSearch(mbrList, request)) {
      return mbrList;
    }

    ESNManager manager = ESNManager.getInstance();
    // A set mirrors mbrList for quick duplicate checks; the list keeps its order and new ids are
    // appended at its end.
    Set mbrIdSet = new HashSet();
    mbrIdSet.addAll(mbrList);

    // Add all member that match query text
    Workspace wksp = handler.getRefinedWorkspace();
    String text = handler.getText();
    if (Util.notEmpty(text)) {
      Set matchesMembers = manager.searchMembers(text);
      if (Util.notEmpty(matchesMembers)) {
        for (Member mbr : (Set<Member>) matchesMembers) {
          
          // If there is a workspace, member has to match it before been added
          // to the result
          String id = mbr.getId();
          if (wksp == null || mbr.belongsToWorkspace(wksp)) {
            if (!mbrIdSet.contains(id)) {
              mbrList.add(id);
              // Also recorded so that the expertise pass below does not append the same id twice.
              mbrIdSet.add(id);
            }
          }
        }
      }
    }
    
    // Add all member that match expertise category
    String[] cids = request.getParameterValues("expertiseCids");
    if (cids != null) {
      Set mbrSetMatchExpertise = manager.searchMembersByCategories(cids);
      if (Util.notEmpty(mbrSetMatchExpertise)) {
        for (Member mbr : (Set<Member>) mbrSetMatchExpertise) {
          String id = mbr.getId();
          
          // If there is a workspace, member has to match it before been added
          // to the result
          if (wksp == null || mbr.belongsToWorkspace(wksp)) {
            if (!mbrIdSet.contains(id)) {
              mbrList.add(id);
            }
          }
        }
      }
    }

    // Indicate that a first filter request has been done
    request.setAttribute(ESNMEMBER_QUERY_FILTER_FLAG, Boolean.TRUE);
    request.removeAttribute(ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG);
    return mbrList;
  }
  
  /**
   * True only when the call is not nested, the result is within the size limit, the request is a
   * directory, query or live search, and the request attribute does not disable it.
   */
  private boolean extendSearch(Collection result, HttpServletRequest request) {
    
    // Detect Stack Overflow
    if (request.getAttribute(ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG) != null) {
      return false;
    }

    logger.debug("ESN extended search");

    // Limit test
    if (Util.getSize(result) > ESNManager.getInstance().getMemberExtendedSearchLimit()) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search cancelled. Limit is reached : " + Util.getSize(result) + " / " + ESNManager.getInstance().getMemberExtendedSearchLimit());
      }
      return false;
    }
      
    // Only execute search for directory view, query, quick-search or live search (advanced search)
    boolean directorySearch   = Util.toBoolean(request.getAttribute("jcmsplugin.directory.search"), false);
    // searchInMembers comes from the request parameters; the two other markers are request
    // attributes.
    boolean simpleSearch      = HttpUtil.getBooleanParameter(request, "searchInMembers", false);
    boolean liveSearch        = Util.toBoolean(request.getAttribute("jcms.live-search"), false);
    
    if (!directorySearch && !simpleSearch && !liveSearch) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search cancelled. Only performed in directory, query or live search");
      }
      return false;
    }
    
    // Most important test: a flag can be added in request scope to cancel this filter
    // You'll probably always want this filter. That is why the default value is true
    if (!Util.toBoolean(request.getAttribute("jcmsplugin.esn.extend-search"), true)) {
      if (logger.isDebugEnabled()) {
        logger.debug("ESN extended search cancelled. It has been blocked by request attribute");
      }
      return false;
    }

    // Set only once the search is extended, so a query left as is does not block the next ones
    request.setAttribute(ESN_MEMBER_QUERY_FILTER_STACKOVERFLOW_FLAG, Boolean.TRUE);
    return true;
  }

}
