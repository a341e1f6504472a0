package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.workspace.Workspace;

import java.util.Set;

/**
 * Base interface for resolution for CRP publishable types.
 * <p>
 * Allow advanced resolution
 *
 */
public interface CategoryRightsPublishTypesResolver {
  /**
   * Returns the possible types for a Category in a Workspace.
   * 
   * @param ws   The workspace
   * @param cat  The category
   * @return the possible types
   */
  Set<Class<?>> getTypes(Workspace ws, Category cat);
  
}
