package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.Member;
import com.daldator.jcms.workspace.Workspace;

import generated.CollaborativeSpace;

import org.apache.log4j.Logger;

/**
 * {@link DataSelector} implementation that selects {@link CollaborativeSpace}
 * regarding read rights of a {@link #member Member}.
 * 
 */
public class CSCollaborativeSpaceSelector implements DataSelector {
  
  private static final Logger LOGGER = Logger.getLogger(CSCollaborativeSpaceSelector.class);

  /**
   * Resolved once, when the class is initialized.
   */
  protected static final CSManager CS_MGR = CSManager.getInstance();

  /**
   * The referent {@link Member} of this selector
   */
  protected Member member;
  
  /**
   * Whether or not model workspaces should be included (default false)
   */
  private boolean includeModel = false;  
  

  /**
   * Whether or not closed workspaces should be included (default false)
   */
  private boolean includeClosed = false;
  
  /**
   * Whether or not a space is selected only if its read rights are satisfied (default true)
   */
  private boolean checkReadRights = true;  
  
  /**
   * Construct an empty {@link #CSCollaborativeSpaceSelector()}
   */
  public CSCollaborativeSpaceSelector() {
    // With no member, canBeReadBy receives null whenever read rights are checked.
    this(null);
  }

  /**
   * Constructs a new {@link #CSCollaborativeSpaceSelector(Member)}
   * @param member the referent Member of this selector.
   */
  public CSCollaborativeSpaceSelector(Member member) {
    super();
    this.member = member;
  }

  @Override
  public boolean isSelected(Data data) {
    // Accepts a CollaborativeSpace, or a Workspace that resolves to one. Everything else is
    // rejected here.
    if (!isValid(data)) {
      return false;  
    }
    
    CollaborativeSpace cs = getCollaborativeSpace(data);
    Workspace ws = cs.getWorkspace();
    
    // Closed and model workspaces are filtered out before the rights check. By default both are
    // excluded and rights are checked.
    if (!isIncludeClosed() && ws.isClosed()) {
      return false;
    }
    if (!isIncludeModel() && ws.isModel()) {
      return false;
    }

    // When the check is disabled, the member plays no part in selection.
    if (isCheckReadRights()) {
      return cs.canBeReadBy(member);
    }
    
    return true;
  }

  protected boolean isValid(Data data) {
    return getCollaborativeSpace(data) != null;
  }
  
  protected CollaborativeSpace getCollaborativeSpace(Data data) {
    CollaborativeSpace cs = null;
	  // Any other data type yields null, which isValid treats as not selectable.
	  if (data instanceof CollaborativeSpace) {
	    cs = (CollaborativeSpace) data;
	  } else if (data instanceof Workspace) {
	    cs = CS_MGR.getCollaborativeSpace((Workspace) data);
	  }
	  return cs;
	}
  
  protected Workspace getWorkspace(Data data) {
    if (data instanceof Workspace) {
      return (Workspace) data;
    }
    else if (data instanceof CollaborativeSpace) {
      // For a collaborative space this is its own workspace. Types other than these two give null.
      return getCollaborativeSpace(data).getWorkspace();
    }
    return null;
  }
  
  /**
   * @return whether or not model workspaces should be included (default false)
   */
  public boolean isIncludeModel() {
    return includeModel;
  }
  
  /**
   * Includes or exclude model workspace.
   * @param includeModel whether or not model workspaces should be included
   */
  public void setIncludeModel(boolean includeModel) {
    this.includeModel = includeModel;
  }

  /**
   * @return whether or not closed workspaces should be included (default false)
   */
  public boolean isIncludeClosed() {
    return includeClosed;
  }

  /**
   * Includes or exclude closed workspace.
   * @param includeClosed whether or not closed should be included 
   */
  public void setIncludeClosed(boolean includeClosed) {
    this.includeClosed = includeClosed;
  }

  /**
   * @return whether or not member's read rights are checked (default true)
   */
  public boolean isCheckReadRights() {
    return checkReadRights;
  }

  /**
   * Enable or disable the check of the {@link #member}'s read rights on the collaborative space. 
   * @param checkReadRights whether or not member's read rights are checked
   */
  public void setCheckReadRights(boolean checkReadRights) {
    this.checkReadRights = checkReadRights;
  }
  
}
