package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.handler.EditDataHandler;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.esn.MemberActivityManager;
import com.daldator.util.Util;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Handler editing the member activity filters
 */
public class EditMemberActivityFilterHandler extends EditDataHandler {

  private static final String EXCLUDE_WS = "excludeWS";

  private static final String FILTER_WS = "filterWS";

  // activity Filter
  private static final String ACTIVITY_PARAM_PREFIX = "activity_";

  // Form steps
  static final int STEP_1 = 0;

  static final int STEP_2 = 1;

  // Properties stuff
  private static final String MODAL_PREFIX_PROP = "jcmsplugin.esn.activity.filter.editor.steps.";

  // Workspaces used for filtering
  private Set<Workspace> filterWSSet = new HashSet<Workspace>();

  private Set<MemberActivityFilter> filterActivitySet = new HashSet<MemberActivityFilter>();

  private String filtersFormId;

  private String filters;

  private boolean excludeWS;

  // =========================================
  // EditDataHandler main
  // =========================================

  public Class<? extends Data> getDataClass() {
    // No data class: performFinish does nothing and nothing is stored.
    return null;
  }

  public String getFormStepPrefixProp() {
    return MODAL_PREFIX_PROP;
  }

  public int getFormStepCount() {
    return 2;
  }

  @Override
  public boolean processAction() throws IOException {
    // Filters are parsed before the parent runs, so step validation and the hidden fields see
    // them.
    parseActivityFilter();

    if (!super.processAction()) {
      return false;
    }

    return op;
  }

  /**
   * Read the param activity filters and populate filterActivity or filterWSSet. <br/>
   * - filters passed directly as param <br/>
   * - otherwise activity parameters passed by the form
   */
  private void parseActivityFilter() {
    // A non-empty filters string wins; the form's activity parameters are then ignored.
    if (Util.notEmpty(filters)) {
      // Update Filters from the passed filters
      parseActivityFilter_withFilters();
    }
    else {
      // filter according to filter parameters passed by form
      parseActivityFilter_withRadio();
    }
  }

  /**
   * Read the param activity filters and populate filterActivity or filterWSSet from
   * filters passed directly as param.
   */
  private void parseActivityFilter_withFilters() {
    MemberActivityFilterConfig parseActivityFilter = MemberActivityManager.getInstance().parseActivityFilter(filters);
    this.filterWSSet = parseActivityFilter.getFilterWSSet();
    this.filterActivitySet = parseActivityFilter.getFilterActivitySet();
    this.excludeWS = parseActivityFilter.isExcludeWS();
  }

  /**
   * Populate filterActivity from the activity parameters passed by the form.
   */
  private void parseActivityFilter_withRadio() {
    // filterActivitySet
    this.filterActivitySet = new HashSet<MemberActivityFilter>();
    for (MemberActivityFilter activityFilter : MemberActivityFilter.values()) {
      String activityName = activityFilter.getName();
      // A missing parameter counts as included. Only activities explicitly set to false go into
      // the set, which holds the activities left out.
      boolean included = HttpUtil.getBooleanParameter(request, ACTIVITY_PARAM_PREFIX + activityName, true);
      if (!included) {
        filterActivitySet.add(activityFilter);
      }
    }
  }

  /**
   * Override to check on back we are logged and to validate the fields of the current step
   *
   * @return <code>true</code> if validations succeed for the slides
   * @throws IOException
   */
  @Override
  protected boolean validateNext() throws IOException {
    // A member who is not logged in cannot move to the next step.
    if (!isLogged) {
      return false;
    }

    if (!super.validateNext()) {
      return false;
    }

    return validateFields(formStep);
  }

  /**
   * The next button is shown on every step but the last one
   */
  public boolean showNextButton() {
    // With two steps, Next shows only on step 0.
    return formStep != getFormStepCount() - 1;
  }

  /**
   * The finish button is shown on every step
   */
  public boolean showFinishButton() {
    return true;
  }

  /**
   * Override to check on back we are logged
   *
   * @return <code>true</code> if validations succeed
   * @throws IOException
   */
  @Override
  protected boolean validateFinish() throws IOException {
    if (!isLogged) {
      return false;
    }

    if (!super.validateFinish()) {
      return false;
    }
    return true;
  }

  protected boolean performFinish() throws IOException {
    //DO nothing in this kind of modal wizard
    return true;
  }

  /**
   * Validate slide action on user interaction with next button
   *
   * @param formStep
   * @return <code>true</code> if validations succeed for the slide
   * @throws IOException
   */
  private boolean validateFields(int formStep) throws IOException {
    return true;
  }

  /**
   * Keep somes fields values among steps
   *
   * @return the hidden fields html
   */
  public String getFormStepHiddenFields() {
    StringBuilder sb = new StringBuilder();

    // STEP_2 - add activity filter
    if (formStep != STEP_1) {
      for (MemberActivityFilter activityFilter : MemberActivityFilter.values()) {
        // True here means the activity is not in filterActivitySet, so it is kept. This matches
        // the parameter read by parseActivityFilter_withRadio.
        boolean activityIsFiltered = !filterActivitySet.contains(activityFilter);
        sb.append(getHiddenField(ACTIVITY_PARAM_PREFIX + activityFilter.getName(), activityIsFiltered));
      }
    }

    // STEP_1 - add workspace filter
    if (formStep != STEP_2) {
      for (Workspace ws : filterWSSet) {
        // One hidden field per workspace, all with the same name, read back as the array given to
        // setFilterWS.
        sb.append(getHiddenField(FILTER_WS, ws.getId()));
      }
      sb.append(getHiddenField(EXCLUDE_WS, excludeWS));
    }
    return sb.toString();
  }

  /**
   * Returns the filterActivity
   *
   * @return Set of MemberActivityFilter
   */
  public Set<MemberActivityFilter> getAvailableFilterActivitySet() {
    return filterActivitySet;
  }

  public void setFilters(String filters) {
    this.filters = filters;
  }

  public String getAvailableFilters() {
    // Space-separated with a trailing space: activity names, then "ws_<id>" per workspace. Two
    // workspaces with the exclude flag give "ws_<a> ws_<b> exclude-ws ". The workspace order
    // follows the HashSet and is not stable.
    StringBuilder sb = new StringBuilder();

    for (MemberActivityFilter activity : MemberActivityFilter.values()) {
      if (filterActivitySet.contains(activity)) {
        sb.append(activity.getName()).append(" ");
      }
    }

    for (Workspace workspace : filterWSSet) {
      sb.append("ws_").append(workspace.getId()).append(" ");
    }
    // The exclude flag is written only when at least one workspace is set, since it means nothing
    // alone.
    if (excludeWS && Util.notEmpty(filterWSSet)) {
      sb.append("exclude-ws").append(" ");
    }
    return sb.toString();
  }

  public void setFiltersFormId(String filtersFormId) {
    this.filtersFormId = filtersFormId;
  }

  /**
   * @return the unique Form id used for specifying filters attribut <form filters:formId
   */
  public String getAvailableFiltersFormId() {
    return filtersFormId;
  }


  public void setFilterWS(String[] wsIdArray) {
    this.filterWSSet = new HashSet<Workspace>();
    // The array must not be null; ids resolving to no workspace are dropped.
    for (String wsId : wsIdArray) {
      Workspace ws = channel.getWorkspace(wsId);

      if (ws != null) {
        filterWSSet.add(ws);
      }
    }
  }

  /**
   * @return the filterWSSet
   */
  public Set<Workspace> getAvailableFilterWSSet() {
    return filterWSSet;
  }

  /**
   * @param excludeWS the flag excludeWS to set
   */
  public void setExcludeWS(boolean excludeWS) {
    this.excludeWS = excludeWS;
  }

  /**
   * @return the flag excludeWS
   */
  public boolean getAvailableExcludeWS() {
    return excludeWS;
  }

}
