/*
 * Right policy filter that lets category declarations change rights the core has already computed.
 * Each hook gets the core's verdict as authorize and either returns it unchanged or returns its
 * own answer. Read checks go to CategoryRightsManager. Use and manage checks replace the core's
 * answer for categories with rights propagation enabled. Publish, update-other and delete-other
 * walk from a category up through its parents, stopping at the first one without propagation, and
 * look for declared users or managers. The only shared state is INSTANCE and a lazily built type
 * resolver, which is dropped whenever the channel properties change.
 */
package com.daldator.jcmsplugin.categoryrights;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.RightInfo;
import com.daldator.jcms.RightPolicyManager;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.plugin.Plugin;
import com.daldator.jcms.plugin.PluginComponent;
import com.daldator.jcms.policy.BasicRightPolicyFilter;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.Util;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;

/**
 * Hooked into the right policy chain as a BasicRightPolicyFilter, started as a PluginComponent and
 * told of property reloads as a JPropertiesListener.
 */
@SuppressWarnings({ "unchecked", "rawtypes" })
public class CategoryRightsRightPolicyFilter extends BasicRightPolicyFilter implements PluginComponent, JPropertiesListener {
  
  private static final Logger LOG = Logger.getLogger(CategoryRightsRightPolicyFilter.class);
  
  // Used only as the default when the jcmsplugin.categoryrights.rpf-order property is absent.
  private static final int ORDER = Integer.MIN_VALUE;
  
  // Package-visible handle to the last instance whose init ran; it stays null until a plugin init
  // call.
  static CategoryRightsRightPolicyFilter INSTANCE = null;
  
  public CategoryRightsRightPolicyFilter() {
    // The order is read only here, at construction; propertiesChange does not reapply it, so a
    // later change to the property has no effect on this instance.
    setOrder(Channel.getChannel().getIntegerProperty("jcmsplugin.categoryrights.rpf-order", ORDER));
    
  }

  @Override
  public boolean init(Plugin plugin) {
    INSTANCE = this;
    // Resets the resolver flag and registers this filter for later property changes; init then
    // returns true unconditionally.
    initProperties();
    return true;
  }
  
  //
  // CRP Type Resolver
  //
  
  CategoryRightsPublishTypesResolver typeResolver = null;
  // Tells "not resolved yet" apart from "resolved to null", so a missing or invalid resolver class
  // is not looked up again on every call until the properties change.
  boolean typeResolverInitialized = false;
  
  private void initProperties() {
    // Called with null only to clear the flag before registering; propertiesChange ignores its
    // argument.
    propertiesChange(null);
    Channel.getChannel().addPropertiesListener(this);
  }

  @Override
  public void propertiesChange(JProperties p) {
    // Only invalidates; the next getTypeResolver call rebuilds the resolver from the current
    // property value.
    typeResolverInitialized = false;
  }
  
  public CategoryRightsPublishTypesResolver getTypeResolver() {
    if (!typeResolverInitialized) {
      // Defaults to an empty class name when the property is missing; the result may be null, and
      // callers fall back to category extra data in that case.
      String typeResolverStr = Channel.getChannel().getProperty("jcmsplugin.categoryrights.types-resolver.class", "");
      this.typeResolver  = CategoryRightsUtils.instanciatePublishTypesResolver(typeResolverStr);
      this.typeResolverInitialized = true;
      if(LOG.isTraceEnabled()) {
        if(typeResolver == null) {
          LOG.trace("No valid CategoryRightsPublishTypesResolver class specified");
        } else {          
          LOG.trace("Using "+typeResolverStr+" as CategoryRightsPublishTypesResolver class");
        }
      }
    }
    return typeResolver;
  }
  
  //
  // RPF methods
  //

  /**
   * 
   * {@inheritDoc}
   * 
   */
  public boolean callCanBeReadBy(Class dataClass) {
    // Delegates the type check entirely, so whether canBeReadBy is consulted for a class depends
    // on CategoryRightsManager.
    return CategoryRightsManager.getInstance().checkType(dataClass);
  }

  /**
   * 
   * {@inheritDoc}
   * 
   */
  public boolean canBeReadBy(boolean authorize, Publication pub, Member member, boolean ignoreFeaturePublication) {
    
    // The prefix is built only when trace is enabled, so normal runs skip the string
    // concatenation.
    String debugPrefix = "";
    
    if(LOG.isTraceEnabled()) {
      debugPrefix = "canBeReadBy("+authorize+","+JcmsUtil.dataToString(pub)+", "+JcmsUtil.dataToString(member)+", "+ignoreFeaturePublication+") ";
    }
    // The core's authorize is passed to checkRights, which decides whether it is kept or
    // overridden; the trace below only reports the outcome.
    boolean ret = CategoryRightsManager.getInstance().checkRights(authorize, pub, member);
    
    if(LOG.isTraceEnabled()) {      
      if(ret == true) {
        LOG.trace(debugPrefix+"AUTHORIZED : read right granted by category read rights");
      } else {        
        LOG.trace(debugPrefix+"FORBIDDEN : read right refused by category read rights");
      }
    }
    
    return ret;
  }
  
  /**
   * 
   * {@inheritDoc}
   * 
   */
   public boolean isWorker(boolean authorize, Member member, Workspace wsp) {
    // Acts only when the core refused and both member and workspace are given; in every other case
    // the core's verdict is returned as is, so this hook can grant but never revoke.
    if(authorize == false && member != null && wsp != null) {
      
      HttpServletRequest req = Channel.getChannel().getCurrentServletRequest();
      String attrKey;
      if(req != null) {
        // Using current servlet request as cache storage
        attrKey = member.getId()+"."+wsp.getId()+".CategoryRightsRightPolicyFilter.isWorker";
        Object cacheVal = req.getAttribute(attrKey);
        if(cacheVal != null && cacheVal instanceof Boolean) {
          return ((Boolean)cacheVal).booleanValue();
        }
      } else {        
        // With no current request there is nowhere to cache, so the stream below is evaluated on
        // every call.
        attrKey = null;
      }
       
      // Check categories (with propagation rights active) belonging to the 
      // user (whether they are selected as use or root category)
      // and check if one of those category is belonging to the 
      // current workspace
      boolean allow = Stream.concat(member.getExpandedUseCategorySet().stream(), member.getCategoryRootSet().stream())
          .anyMatch(c -> {
            return wsp.isWorkspaceCat(c) && CategoryRightsUtils.isPropagateRightsEnabled(c);
          });
              
      if(req != null) {
        // Both true and false are cached, so a refusal is not recomputed within the same request.
        req.setAttribute(attrKey, Boolean.valueOf(allow));
      }
      return allow;
    }
    return authorize;
  }
  
   /**
    * True if we have to enable canUseCategory RPF.<br>
    * Mainly for unitary tests.<br>
    * True by default.
    */
   boolean canUseControlledByCRP_Enabled = true;

  /**
   * 
   * {@inheritDoc}
   */
  
  @Override
  public boolean canUseCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    
    
    // Test switch: when false, the core's verdict passes through untouched.
    if(!canUseControlledByCRP_Enabled) {
      LOG.trace("canUseCategory(...) UNITTEST only : skip CRP RPF");
      return authorize;
    }
    
    
    // For propagation-enabled categories the core's authorize is ignored and the verdict is
    // rebuilt from the checks below; other categories get the inherited behaviour.
    if(CategoryRightsUtils.isPropagateRightsEnabled(category)) {
      // Category under workspace with propagation
      // SUPERSEDE super call
      
      String debugPrefix = "";
      if(LOG.isTraceEnabled()) {
        debugPrefix = "canUseCategory("+JcmsUtil.dataToString(member)+", "+JcmsUtil.dataToString(category)+") ";
      }
      
      // The null check must come first, because every later check dereferences member.
      if(member == null) {
        // Anonymous does not have access to any Controlled category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"FORBIDDEN : member not logged");
        }
        return false;
      }
      // Global admins are granted before the readability and selectability checks, so those checks
      // never block them.
      if(member.isAdmin()) {
        // Admin has access to any category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is admin");
        }
        
        return true;
      }
      if(!member.canRead(category, checkParent, allowExpired)) {
        // Original logic check readability of category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"FORBIDDEN : category is not readable");
        }
        
        return false;
      }
      if(!category.isSelectable()) {
        // Original logic returns false for unselectable category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"FORBIDDEN : category is not selectable");
        }
        
        return false;
      }
      // The true flag extends the lookup to ancestors, as the trace message says; a declared user
      // is granted before the manager and workspace-admin checks.
      if(category.isDeclaredUser(member, true)) {
        // "pub categories" allowed should be declared within category (or ancestors) use-right
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is a declared user on category (or its ancestors)");
        }
        
        return true;
      }
      
      if(category.isDeclaredManager(member, true)) {
        // Category managers are allowed to use submitted category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is a declared manager on category (or its ancestors)");
        }
        
        return true;
      }

      // Loops over the member's workspaces and grants as soon as the member administers one whose
      // category tree contains this category.
      Set<Workspace> memberWsps = member.getWorkspaceSet();
      if(Util.notEmpty(memberWsps)) {
        for (Workspace ws : memberWsps) {
          if (member.isAdmin(ws) && ws.isWorkspaceCat(category)) {
            // Workspace admin is allowed to use the controlled categories of its workspace
            if(LOG.isTraceEnabled()) {
              LOG.trace(debugPrefix+"AUTHORIZED : user is administrator of a workspace containing the category in its tree");
            }
            
            return true;
          }
        }   
      }
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+"FORBIDDEN : user is not admin, ws admin, declared user or declared manager of controlled category");
      }
      
      return false;
    } else {
      
      // Non-propagated categories keep the inherited result, which is computed from the core's
      // authorize.
      return super.canUseCategory(authorize, member, category, checkParent, allowExpired);
    }
  }
  
  
   /**
    * True if we have to enable canManageCategory RPF.<br>
    * Mainly for unitary tests.<br>
    * True by default.
    */
   boolean canManageControlledByCRP_Enabled = true;

  /**
   * 
   * {@inheritDoc}
   */
  
  @Override
  public boolean canManageCategory(boolean authorize, Member member, Category category, boolean checkParent, boolean allowExpired) {
    
    // Test switch, like canUseControlledByCRP_Enabled, but for the manage hook.
    if(!canManageControlledByCRP_Enabled) {
      LOG.trace("canManageCategory(...) - UNITTEST only : skip CRP RPF");
      return authorize;
    }
    
    
    // Same override rule as canUseCategory, with no readability or selectability checks: anonymous
    // users are refused, global admins, workspace admins and declared managers are granted, and
    // everyone else is refused.
    if(CategoryRightsUtils.isPropagateRightsEnabled(category)) {
      // Category under workspace with propagation
      // SUPERSEDE super call
      
      String debugPrefix = "";
      if(LOG.isTraceEnabled()) {
        debugPrefix = "canManageCategory("+JcmsUtil.dataToString(member)+", "+JcmsUtil.dataToString(category)+") ";
      }
      
      if(member == null) {
        // Anonymous does not have access to any Controlled category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"FORBIDDEN : member not logged");
        }
        
        return false;
      }
      if(member.isAdmin()) {
        // Admin has access to any category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is admin");
        }
        
        return true;
      }
      
      // Workspace administration is resolved by CategoryRightsUtils here, while canUseCategory
      // scans the member's workspace set itself.
      if(CategoryRightsUtils.isWorkspaceAdmin(member, category)) {
        // Workspace admin should be allowed to manage categories belonging to the workspace
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is admin of workspace to which category belongs");
        }
        
        return true;
      }
      
      if(category.isDeclaredManager(member, true)) {
        // Category managers are allowed to use submitted category
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : user is a declared manager on category (or its ancestors)");
        }
        
        return true;
      }
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+"FORBIDDEN : user is not admin nor declared manager of controlled category (or its ancestors)");
      }
      
      return false;
    } else {
      
      return super.canManageCategory(authorize, member, category, checkParent, allowExpired);
    }
  }
  
  //
  // Can Publish
  //
  
  public boolean canPublish(boolean authorize, Member member, Class pubClass, Set<Workspace> workspaceSet) {
    
    String debugPrefix = "";
    
    if(LOG.isTraceEnabled()) {
      debugPrefix = "canPublish("+JcmsUtil.dataToString(member)+", "+pubClass+", [WorkspaceSet] "+JcmsUtil.dataCollectionToIdList(workspaceSet)+") ";
    }
    
    
    // This hook only adds rights, so a core grant is returned at once and nothing below runs.
    if(authorize == true) {
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+"AUTHORIZED : core already grant publish right");
      }
      
      return authorize;
    }
             
    // All three inputs are needed because the loops below dereference member, test against
    // pubClass and iterate the workspace set.
    if(member != null && pubClass != null && !Util.isEmpty(workspaceSet)) {
      
      Map ctx = RightPolicyManager.getInstance().getCurrentContextMap();
      // The categories being published into come from the right policy context map under
      // "rpf.categories"; without them the core's refusal stands.
      Set<Category> ctxCategorySet = ctx != null ? (Set<Category>) ctx.get("rpf.categories") : null;
      
      if(ctxCategorySet == null) {
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation due to missing contextual categories");
        }
        
        return authorize;
      } else {
        
        for (Category cat : ctxCategorySet) {

          // Categories the member cannot read are skipped rather than ending the search, so
          // another category in the set can still grant.
          if(!cat.canBeReadBy(member)) {
            if(LOG.isTraceEnabled()) {
              LOG.trace(debugPrefix+" : member cannot read category "+JcmsUtil.dataToString(cat)+", continue with next category if any.");
            }
            continue;
          }
          
          // Check each workspace of the publication
          for (Workspace ws : workspaceSet) {
            
            // Check that the member is declared in category 
            // (or its ancestors until propagation block)
            boolean isUserCategory = false;
            boolean isManagerCategory = false;
            // Walks from cat toward the root. It breaks at the first category without propagation,
            // so ancestors above it are never checked, and it skips levels outside the workspace
            // without stopping.
            for(Category parent = cat; parent != null; parent = parent.getParent()) {
              if(!CategoryRightsUtils.isPropagateRightsEnabled(parent)) {
                break;
              }
              if(!ws.isWorkspaceCat(parent)) {
                continue;
              }
              // Once a declaration is found at some level it stays set for every higher level. The
              // type must therefore be allowed at that level or above. Example: member declared
              // user on child C, type allowed only on parent P: granted at P. Type allowed only on
              // C, declaration only on P: no grant.
              if (!isUserCategory && !isManagerCategory) {
                isUserCategory = parent.isDeclaredUser(member, false);
                // Manager status is tested only when user status is absent, so at most one of the
                // two flags is true. The false argument limits each test to this level because the
                // loop climbs the ancestors itself.
                isManagerCategory = !isUserCategory && parent.isDeclaredManager(member, false);
                if(LOG.isTraceEnabled() && (isUserCategory || isManagerCategory)) {
                  LOG.trace(debugPrefix+" : member is declared user or manager on "+JcmsUtil.dataToString(parent));
                }
              }
              
              Set typeSet = null;
              String debugTypeSource = null;
              
              // The resolver is consulted separately for each workspace and level; a null type set
              // from it means the category's own setting is used.
              CategoryRightsPublishTypesResolver typeResolver = getTypeResolver();
              if(typeResolver != null) {
                typeSet = typeResolver.getTypes(ws, parent);
                debugTypeSource = typeResolver.getClass().toString();
              }
              
              // Fallback: the category's extra data holds a class list string. The parsed set is
              // cached on the category under that same string, so editing the extra data gives a
              // new key and a fresh parse.
              if(typeSet == null) {
                // If resolver is null or yield no type, use property
                String classKey = Util.getString(parent.getExtraData("extra.Category.jcmsplugin.categoryrights.publish-types"), "");
                
                typeSet = (Set)parent.getExtraInfo(classKey);
                if (typeSet == null) {
                  typeSet = CategoryRightsUtils.getClassSet(classKey);
                  parent.setExtraInfo(classKey, typeSet);
                }
                
                debugTypeSource = "extra.Category.jcmsplugin.categoryrights.publish-types";
              }
              
              // isAssignableFrom allows subtypes: a set containing class X authorizes a pubClass
              // that extends X, but not a superclass of X.
              boolean isTypeAuthorized = typeSet.stream().anyMatch(c -> ((Class)c).isAssignableFrom(pubClass));
              
              if(LOG.isTraceEnabled() && isTypeAuthorized) {
                LOG.trace(debugPrefix+" : "+pubClass+" is authorized by "+debugTypeSource+" on "+JcmsUtil.dataToString(parent));
              }
              
              if (isTypeAuthorized) {
                if(isUserCategory || isManagerCategory) {
                  if(LOG.isTraceEnabled()) {                      
                    LOG.trace(debugPrefix+"AUTHORIZED : both member and class were authorized");
                  }
                  return true;
                }
              }
            }
          }
        }
        
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation, authorization was not granted by CRP.");
        }
        
        // authorize is always false at this point because of the early return above, so this line
        // refuses.
        return authorize;
      }
    } else {
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation due to incomplete pre-requiste for CRP (valid member, class and workspace)");
      }
      
      // Also always false here; the trace reports that member, class or workspaces were missing.
      return authorize;
    }
  }
  
  //
  // Update other and delete other
  //
  
  @Override
  public boolean canUpdateOther(boolean authorize, Member member, Data pubData) {
    
    // Only publications are handled; any other data keeps the core's verdict.
    if(!(pubData instanceof Publication)) {
      return authorize;
    }
    
    Publication pub = (Publication)pubData;
    
    String debugPrefix = "";
        
    if(LOG.isTraceEnabled()) {
      debugPrefix = "canUpdateOther("+JcmsUtil.dataToString(member)+", "+JcmsUtil.dataToString(pubData)+") ";
    }
    
    // The current RightInfo supplies the core's refusal reason and records this filter's verdict
    // below.
    RightInfo ri = RightPolicyManager.getInstance().getCurrentRightInfo();
    
    if(ri == null) {
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation due to missing RightInfo");
      }
      
      return authorize;
    } else {
      
      if(!CategoryRightsUtils.isCrpControlledPublication(pub)) {
        
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation, because publication is not controlled by any CRP category");
        }
        
        return authorize;
      }
      
      // Overrides only refusals for these four reasons; a refusal for any other reason, such as a
      // lock or status, is left as the core decided.
      boolean isRightPolicyFiltered = authorize == false && 
              (ri.getExplanation() == RightInfo.Explanation.DO_NOT_BELONG_TO_WORKSPACE ||
                  ri.getExplanation() == RightInfo.Explanation.PUBLICATION_MBR_GRP_UPDATE_RIGHTS ||
                  ri.getExplanation() == RightInfo.Explanation.CANNOT_PUBLISH ||
                  ri.getExplanation() == RightInfo.Explanation.CANNOT_UPDATE_OTHER) ;
      
      // A core grant is never revoked by this hook.
      if(authorize == true || isRightPolicyFiltered == false) {
        
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation because "+ (authorize ? "already authorized" : "forbidden with "+ri.getExplanation())); 
        }
        
        return authorize;
      } else {
        // Discriminate between categories to the member and user one
        
        boolean isManager = isMemberDeclaredInCategory(pub, member, new CategoryDeclaredMemberVerifier() {
          @Override
          public boolean isDeclared(Category cat, Member member) {
            return cat.isDeclaredManager(member, false);
          }                
        }, LOG.isTraceEnabled() ? debugPrefix+" isManager?" : debugPrefix);

        if(isManager) {
          
          if(LOG.isTraceEnabled()) {
            LOG.trace(debugPrefix+"AUTHORIZED : member is manager of at least one category of the publication.");
          }
          
          // Records this filter class and its verdict on the RightInfo before returning.
          ri.setRightPolicyFilter(this.getClass(), true);
          
          return true;
        }

        // Either an update member set or an update group set is enough to treat the publication as
        // having explicit update rights.
        boolean hasExplicitlySpecifiedMembers = Util.notEmpty(pub.getUpdateMemberSet()) || Util.notEmpty(pub.getUpdateGroupSet());
        if (hasExplicitlySpecifiedMembers) {
          boolean isExplicitlySpecifiedMbr = isMemberSpecifiedInUpdateMemberOrGroupSet(pub, member); 
          if(isExplicitlySpecifiedMbr) {
                            
            if(LOG.isTraceEnabled()) {
              LOG.trace(debugPrefix+"AUTHORIZED : member is explicitely authorized in publication's update right");
            }
            
            ri.setRightPolicyFilter(this.getClass(), true);
            
            // With restricted update rights, a member who is not in the explicit lists is refused
            // even if declared as a category user.
            return true;
          } else if(pub.getRestrictUpdateRights()) {
            
            
            if(LOG.isTraceEnabled()) {
              LOG.trace(debugPrefix+"AUTHORIZED : member is NOT authorized in publication's update right");
            }
            
            ri.setRightPolicyFilter(this.getClass(), false);
            
            return false;
          }
        }

        // Reached when there are no explicit lists, or when the lists exist but updates are not
        // restricted.
        boolean isUser = isMemberDeclaredInCategory(pub, member, new CategoryDeclaredMemberVerifier() {
          @Override
          public boolean isDeclared(Category cat, Member member) {
            return cat.isDeclaredUser(member, false);
          }                
        }, LOG.isTraceEnabled() ? debugPrefix+" isUser?" : debugPrefix);
        
        if(LOG.isTraceEnabled()) {
          if(isUser) {            
            LOG.trace(debugPrefix+"AUTHORIZED : member is user of at least one category of the publication.");
          } else {
            LOG.trace(debugPrefix+"FORBIDDEN : member is not user in any category of the publication.");
          }
        }

        // The verdict is recorded whichever way it goes, so the RightInfo always reflects this
        // filter's decision.
        ri.setRightPolicyFilter(this.getClass(), isUser);
        
        return isUser;
      }
    }
  }

  // A direct match in the update member set is enough; otherwise one of the member's groups must
  // be in the update group set. The group scan stops at the first match.
  private boolean isMemberSpecifiedInUpdateMemberOrGroupSet(Publication pub, Member member) {
    boolean isExplicitlySpecifiedMbr = false;
    Set<Member> updateMemberSet = pub.getUpdateMemberSet();
    if (updateMemberSet != null && updateMemberSet.contains(member)) {
      isExplicitlySpecifiedMbr = true;
    }
    else {
      Set<Group> groupSet = pub.getUpdateGroupSet();
      if (Util.notEmpty(groupSet)) {
        Group[] groups = member.getGroups();
        if (groups != null) {
          for (int i=0; i < groups.length; i++) {
            if (groupSet.contains(groups[i])) {
              isExplicitlySpecifiedMbr = true;
              break;
            }
          }
        }
      }
    }
    return isExplicitlySpecifiedMbr;
  }
  
  @Override
  public boolean canDeleteOther(boolean authorize, Member member, Data pubData) {
    
    // Non-publication data keeps the core's verdict, as in canUpdateOther.
    if(!(pubData instanceof Publication)) {
      return authorize;
    }
    
    Publication pub = (Publication)pubData;
    
    String debugPrefix = "";
    
    if(LOG.isTraceEnabled()) {
      debugPrefix = "canDeleteOther("+JcmsUtil.dataToString(member)+", "+JcmsUtil.dataToString(pubData)+") ";
    }
    
    // The RightInfo is read only for its explanation here; unlike canUpdateOther, this hook does
    // not record a verdict on it.
    RightInfo ri = RightPolicyManager.getInstance().getCurrentRightInfo();
    
    if(ri == null) {
      
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation due to missing RightInfo");
      }
      
      return authorize;
    } else {
      
      if(!CategoryRightsUtils.isCrpControlledPublication(pub)) {
        
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation, because publication is not controlled by any CRP category");
        }
        
        return authorize;
      }
      
      // CRP computation applies only if core refused the right,
      // or if the RI explanation is CANNOT_DELETE_OTHER
      
      if(authorize && ri.getExplanation() != RightInfo.Explanation.CANNOT_DELETE_OTHER) {
        
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+(authorize ? "AUTHORIZED" : "FORBIDDEN")+" : core computation because forbidden with "+ri.getExplanation()); 
        }
        
        return authorize;
      } else {
        
        // Reached when the core refused, or when it granted with explanation CANNOT_DELETE_OTHER,
        // so this path can turn a core grant into a refusal.
        boolean isAuthor = JcmsUtil.isSameId(member, pub.getAuthor());
        // The && short-circuits, so the category-user lookup runs only for the publication's
        // author; non-authors go straight to the manager check.
        boolean isUser = isAuthor && isMemberDeclaredInCategory(pub, member, new CategoryDeclaredMemberVerifier() {
          @Override
          public boolean isDeclared(Category cat, Member member) {
            return cat.isDeclaredUser(member, false);
          }                
        }, debugPrefix);
        
        if(isAuthor && isUser) {
          if(LOG.isTraceEnabled()) {            
            LOG.trace(debugPrefix+"AUTHORIZED : member is author AND is declared in publication's category use right");
          }
          
          return true;
        } else {

          // Managers of a publication category may delete whether or not they are the author.
          boolean isManager = isMemberDeclaredInCategory(pub, member, new CategoryDeclaredMemberVerifier() {
            @Override
            public boolean isDeclared(Category cat, Member member) {
              return cat.isDeclaredManager(member, false);
            }                
          }, LOG.isTraceEnabled() ? debugPrefix+" isManager?" : debugPrefix);
          
          if(isManager) {
            if(LOG.isTraceEnabled()) {              
              LOG.trace(debugPrefix+"AUTHORIZED : member is manager of at least one category of the publication.");
            }
            
            return true;
          } else {
            if(LOG.isTraceEnabled()) {              
              LOG.trace(debugPrefix+"FORBIDDEN : member is not manager in any category of the publication.");
            }
            
            return false;
          }
        }
      }
    }
  }

  // Categories come from the stored copy (the channel's publication, or the current Hibernate data
  // when pub is not stored), while the workspace comes from pub itself; no stored copy means
  // false.
  private boolean isMemberDeclaredInCategory(Publication pub, Member member, CategoryDeclaredMemberVerifier declarationVerifier, String debugPrefix) {
    // Load storedPub (or current one if not stored)
    Publication storedPub = pub.isStored() ? Channel.getChannel().getPublication(pub.getId()) : (Publication) HibernateUtil.getCurrentData(pub.getId());
    if(storedPub == null) {
      return false;
    } 

    Workspace ws = pub.getWorkspace();
    // Without a workspace there is nothing to match categories against, so the member counts as
    // not declared.
    if (pub.getWorkspace() == null) {
      if(LOG.isTraceEnabled()) {
        LOG.trace(debugPrefix+"FORBIDDEN : pub does not have any workspace");
      }
      
      return false;
    }

    TreeSet<Category> storedPubCategorySet = storedPub.getCategorySet();
    // One category whose chain holds a matching declaration inside the workspace is enough.
    for (Category cat : storedPubCategorySet) {
      if (isMemberDeclaredInCategory(cat, ws, member, declarationVerifier, debugPrefix)) {
        if(LOG.isTraceEnabled()) {
          LOG.trace(debugPrefix+"AUTHORIZED : member is declared in publication's category "+JcmsUtil.dataToString(cat)+" which belongs to publication's workspace "+JcmsUtil.dataToString(ws));
        }
        
        return true;
      }
    }
    
    if(LOG.isTraceEnabled()) {
      LOG.trace(debugPrefix+"FORBIDDEN : member is not declared in any publication's category belonging to workspace "+JcmsUtil.dataToString(ws));
    }
    
    return false;
  }
  
  // Same upward walk as in canPublish. The loop ends only when a category without propagation is
  // reached or a declaration is found, and levels outside the workspace are passed over without
  // testing.
  private boolean isMemberDeclaredInCategory(Category cat, Workspace ws, Member member, CategoryDeclaredMemberVerifier declarationVerifier, String debugPrefix) {

    Category curCat = cat;
    while(true) {
      if(!CategoryRightsUtils.isPropagateRightsEnabled(curCat)) {
        break;
      }
      if(ws.isWorkspaceCat(curCat)) {
        if(declarationVerifier.isDeclared(curCat, member)) {   
          return true;
        }                    
      }    
      curCat = curCat.getParent();
    }
    
    return false;
  }
  
  // Lets the update and delete hooks share one walk while choosing the test. The implementations
  // above call isDeclaredUser or isDeclaredManager with false because the walk covers the
  // ancestors itself.
  @FunctionalInterface
  static interface CategoryDeclaredMemberVerifier {
    
    boolean isDeclared(Category cat, Member member);
    
  }
  
}
