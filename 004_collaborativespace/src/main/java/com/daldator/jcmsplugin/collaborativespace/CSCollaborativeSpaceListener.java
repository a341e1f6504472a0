/*
 * Keeps each collaborative space's root category tagged with a "CollaborativeSpaceID" extra-info
 * entry that points back to the space. The tag is set when the space is created, moved when an
 * update changes the root category, and removed on delete. Root categories are looked up through
 * the manager at each event.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.BasicStoreListener;
import com.daldator.jcms.Category;
import com.daldator.jstore.Storable;

import generated.CollaborativeSpace;

/**
 * The Class <code>CSCollaborativeSpaceListener</code> listen to {@link CollaborativeSpace} 
 */
public class CSCollaborativeSpaceListener extends BasicStoreListener {

  //
  // Handle all events - Write / Extra Info Collaborative Space - 
  //

  public void handleCreate(Storable data, boolean checkConflict) { 
    CollaborativeSpace cs = (CollaborativeSpace) data;
    addExtraInfo(CSManager.getInstance().getRootCategory(cs), cs);
  }

  public void handleCommitUpdate(Storable newData, Storable oldData, boolean checkConflict) {
    CollaborativeSpace newCs = (CollaborativeSpace) newData;
    CollaborativeSpace oldCs = (CollaborativeSpace) oldData;
    
    Category newCatRoot = CSManager.getInstance().getRootCategory(newCs);
    Category oldCatRoot = CSManager.getInstance().getRootCategory(oldCs);

    // When the root category is unchanged there is nothing to move, and returning here also stops
    // removeExtraInfo from erasing the tag that addExtraInfo would have just set on that same
    // category.
    if (newCatRoot == oldCatRoot) {
      return;
    }
    
    addExtraInfo(newCatRoot, newCs);
    removeExtraInfo(oldCatRoot);
  }
  
  public void handleDelete(Storable data, boolean calledInCommit) {
    CollaborativeSpace cs = (CollaborativeSpace) data;
    removeExtraInfo(CSManager.getInstance().getRootCategory(cs));
  }
  
  //
  // Helpers
  //
  
  private void addExtraInfo(Category category, CollaborativeSpace cs) {
    // A space with no root category gets no tag.
    if(category == null){
      return;
    }
    category.setExtraInfo("CollaborativeSpaceID", cs);
  }
  
  private void removeExtraInfo(Category category) {
    if(category == null){
      return;
    }
    category.removeExtraInfo("CollaborativeSpaceID");
  }
  

}
