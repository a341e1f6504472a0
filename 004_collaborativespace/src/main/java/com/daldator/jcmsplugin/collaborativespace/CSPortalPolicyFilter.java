/*
 * Extends the portal policy with collaborative space rules. The display checks choose which space
 * acts as the portal for a publication: from the context's portal, from the publication's
 * workspace, or from workspaces attached to it and its tree parents. They then set the portal and
 * current categories, or send typologies and space requests to other portals. The field value
 * getters let a collaborative space override the field values of portal elements taken from
 * another workspace. Each getter first calls overridePortletValues, then reads the map that
 * getPortletValues builds for the context's space, and falls back to a default whenever the field
 * has no entry.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Category;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Data;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.Publication;
import com.daldator.jcms.TypeFieldEntry;
import com.daldator.jcms.context.JcmsContext;
import com.daldator.jcms.context.JcmsJspContext;
import com.daldator.jcms.policy.BasicPortalPolicyFilter;
import com.daldator.jcms.portlet.DisplayContext;
import com.daldator.jcms.portlet.PortalElement;
import com.daldator.jcms.portlet.PortalInterface;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.jcmsplugin.collaborativespace.portal.override.CSPortletOverrideUtils;
import com.daldator.util.Util;

import generated.CSRequest;
import generated.CollaborativeSpace;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.ArrayUtils;
import org.apache.log4j.Logger;

/**
 * <code>PortalPolicyFilter</code> adding Collaborative Space specific features.
 */
public class CSPortalPolicyFilter extends BasicPortalPolicyFilter implements CSConstants {

  private static final String WYSIWYG_INLINE_EDIT_REQUEST_PARAMETER = "wysiwygInlineEdit";

  private static final Logger LOGGER = Logger.getLogger (CSPortalPolicyFilter.class);

  public void checkDisplay (final DisplayContext context,
                            final Publication pub,
                            final Member member) {
    // First, check if we have a space or a space service to handle
    if (pub instanceof PortalElement && !(pub instanceof CollaborativeSpace)) {
      // Portal elements that are not themselves spaces leave the context untouched, while spaces
      // and other publications go on.
      return;
    }

    // Check if a space has been set inside the display context
    final PortalInterface contextePortal = context.getPortal ();

    // Check if a portal interface is invoked via the current request
    Object portalInterfaceParam = null;
    // The "portal" request parameter is resolved as a data id, and only a PortalInterface result
    // counts as an invoked portal, which is the same parameter fillDescriptiveURLParameterMap
    // writes.
    final Channel channel = Channel.getChannel ();
    final HttpServletRequest request = channel.getCurrentServletRequest ();
    if (request != null) {
      portalInterfaceParam = channel.getData (request.getParameter ("portal"));
    }
    boolean isPortalInterfaceInvoked = portalInterfaceParam instanceof PortalInterface;

    // Find the collaborative space
    final CSManager csMgr = CSManager.getInstance ();
    CollaborativeSpace space = null;
    // A private space set as the context's portal is kept only for its members; otherwise the code
    // takes the else branch as if no space had been set.
    if (contextePortal instanceof CollaborativeSpace && checkPrivateSpace ((CollaborativeSpace) contextePortal, member)) {
      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug (MessageFormat.format ("checkDisplay - a CS has been set in context''s portal: {0}",
                                            JcmsUtil.dataToString ((Data) contextePortal)));
      }
      space = (CollaborativeSpace) contextePortal;
    } else {
      // If a portal interface is invoked but no collaborative space has been set
      // via the display context, leave the display context unchanged.
      if (isPortalInterfaceInvoked) {
        if (LOGGER.isDebugEnabled ()) {
          LOGGER.debug ("checkDisplay - A portal interface has been invoked, return.");
        }
        // With an explicit portal in the request, the space is not taken from the publication's
        // workspace.
        return;
      }
      // Else, check the PUB's workspace
      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug (MessageFormat.format ("checkDisplay - search CS from the pub''s {0} workspace {1}",
                                            JcmsUtil.dataToString (pub),
                                            JcmsUtil.dataToString (pub.getWorkspace ())));
      }
      space = csMgr.getCollaborativeSpace (pub.getWorkspace ());

      // Check of attached workspaces, when needed
      if (space != null && member != null && !member.belongsToWorkspace (pub.getWorkspace ())) {
        space = searchInAttachedWorkspace (space, pub, member);
      }
    }

    // A publication outside any collaborative space, with no context space, leaves the context
    // untouched.
    if (space == null) {
      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug ("checkDisplay - No CS has been found, return.");
      }
      return;
    }

    // We have a collaborative space, check the display context

    // By default the space's root is the default portal
    context.setPortal (space);
    Category csRoot = csMgr.getRootCategory (space);
    context.setPortalCategory (csRoot);
    if (LOGGER.isDebugEnabled ()) {
      LOGGER.debug (MessageFormat.format ("checkDisplay - set context portal cat to: {0}", JcmsUtil.dataToString (csRoot)));
    }

    // The current category is filled only when empty, so a category chosen earlier is kept.
    if (context.getCurrentCategory () == null) {
      context.setCurrentCategory (csRoot);
      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug (MessageFormat.format ("checkDisplay - set context current cat to: {0}", JcmsUtil.dataToString (csRoot)));
      }
    }

  }

  /**
   * Returns false only for a space that CSHelper reports as private when there is no member or the
   * member is outside its workspace; every other space passes.
   */
  private boolean checkPrivateSpace (CollaborativeSpace space, Member member) {
    if (CSHelper.isPrivate (space)) {
      if (member == null || !member.belongsToWorkspace (space.getWorkspace ())) {
        return false;
      }
    }
    return true;
  }

  /**
   * With no member, the space found so far is returned as is. The visited set passed to the
   * visitor stops the climb through tree parents from looping.
   */
  private CollaborativeSpace searchInAttachedWorkspace (final CollaborativeSpace currentSpace,
                                                        final Publication pub,
                                                        final Member member) {
    if (member == null) {
      return currentSpace;
    }
    Set<Publication> alreadyProcessed = new HashSet<> ();
    return searchInAttachedWorkspaceVisitor (currentSpace, pub, member, alreadyProcessed);
  }

  @SuppressWarnings ("unchecked")
  private CollaborativeSpace searchInAttachedWorkspaceVisitor (final CollaborativeSpace currentSpace,
                                                               final Publication pub,
                                                               final Member member,
                                                               final Set<Publication> processedPub) {
    // The publication is marked before any recursion, so the contains check on its parent ends a
    // repeated climb.
    processedPub.add (pub);

    final CSManager csMgr = CSManager.getInstance ();
    if (pub.getHasAttachWS ()) {
      // The first attached workspace the member belongs to wins and decides the result, whether or
      // not it is a space.
      for (Workspace ws : (Set<Workspace>) (Set<?>) pub.getAttachWorkspaceSet ()) {
        if (member.belongsToWorkspace (ws)) {
          return csMgr.getCollaborativeSpace (ws);
        }
        if (ws.isCollaborativeSpace ()) {
          // we explicitly do not check if space is-a-model
          CollaborativeSpace space = csMgr.getCollaborativeSpace (ws);
          // Otherwise an attached collaborative space is used only when it is public.
          if (CSHelper.isPublic (space)) {
            return space;
          }
        }
      }
    }

    // With no match, the search moves to the tree parent. For example, if publication A is
    // attached only to a private space the member is outside, and its parent B is attached to a
    // workspace the member belongs to, B's workspace gives the result. Reaching a root or an
    // already-seen parent returns currentSpace.
    if (pub.getTreeParent () instanceof Publication) {
      Publication parent = (Publication) pub.getTreeParent ();
      if (!processedPub.contains (parent)) {
        return searchInAttachedWorkspaceVisitor (currentSpace, parent, member, processedPub);
      }
    }

    return currentSpace;
  }

  public void checkDisplayContext (DisplayContext context) {
    if (context == null) {
      return;
    }

    // If the publication of the displayContext is an "Collaborative Space
    // request", then use its home portal to display the request (when defined).
    Publication pub = context.getPublication ();
    // Space requests skip all the typology and root category rules below.
    if (pub instanceof CSRequest) {
      usePublicationHomePortal (context, pub);
      return;
    }

    // Prevent display context for typology child category
    final CSManager csMgr = CSManager.getInstance ();
    PortalInterface portal = context.getPortal ();
    CollaborativeSpace space = null;
    // The context's portal takes priority over the publication's workspace; with neither giving a
    // space, the context is left unchanged.
    if (portal instanceof CollaborativeSpace) {
      space = (CollaborativeSpace) portal;
    } else if (pub != null) {
      space = csMgr.getCollaborativeSpace (pub.getWorkspace ());
    }
    if (space == null) {
      return;
    }

    Category currCat = context.getCurrentCategory ();
    Category portalCategory = context.getPortalCategory ();
    // The typology portal is forced only when both the current category and the portal category
    // are typologies.
    boolean shouldPreventTypologyDisplay = csMgr.isTypology (currCat, false) && csMgr.isTypology (portalCategory, false);
    if (shouldPreventTypologyDisplay) {

      // The typology portal is looked up by a property-based id; when it is missing, the
      // categories are left as they are.
      PortalInterface typologyPortal = (PortalInterface) Channel.getChannel ().getPublication ("$id.jcmsplugin.collaborativespace.typology-portal");
      if (typologyPortal == null) {
        if (LOGGER.isDebugEnabled ()) {
          LOGGER.debug ("currentCategory is a Typology, and no typology portal is defined. Return.");
        }
        return;
      }

      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug ("currentCategory is a Typology, and a typology portal is defined. Portal is forced to Typology portal.");
      }
      context.setPortal (typologyPortal);
      return;
    }

    Category csRoot = csMgr.getRootCategory (space);
    // If the above test does not match, then the following rule applies
    // - consider space's root category as default portal
    // - if by default the currentCat is an Typology, set its value to
    // root category
    context.setPortalCategory (csRoot);
    // A typology current category under a non-typology portal category is reset to the space root,
    // so the space's own root is displayed instead.
    if (csMgr.isTypology (currCat, false)) {
      context.setCurrentCategory (csRoot);
    }
  }

  public void fillDescriptiveURLParameterMap (Map<String, String> map,
                                              Data data) {
    // Only member links get the parameter, and only when the current context's portal is a
    // collaborative space.
    if (!(data instanceof Member)) {
      return;
    }

    JcmsJspContext context = (JcmsJspContext) Channel.getChannel ().getCurrentJcmsContext ();
    if (context == null) {
      return;
    }
    PortalInterface pi = context.getPortal ();
    if (!(pi instanceof CollaborativeSpace)) {
      return;
    }
    CollaborativeSpace space = (CollaborativeSpace) pi;
    Member loggedMember = Channel.getChannel ().getCurrentLoggedMember ();
    // A private space is not added to the link unless the logged member belongs to its workspace.
    if (CSHelper.isPrivate (space) && (loggedMember == null || !loggedMember.belongsToWorkspace (space.getWorkspace ()))) {
      return;
    }

    // The space id goes into the "portal" URL parameter, which checkDisplay reads back as an
    // invoked portal interface.
    map.put ("portal", pi.getId ());
  }

  /**
   * Use the home portal of the given publication as context portal.
   * Do nothing if the publication has no home portal.
   */
  private void usePublicationHomePortal (final DisplayContext context,
                                         final Publication pub) {
    Workspace pubWs = pub.getWorkspace ();
    // A publication without a workspace, or a workspace without a home portal, leaves the
    // context's portal unchanged.
    PortalInterface pi = pubWs != null ? pubWs.getHomePortal () : null;
    if (pi != null) {
      context.setPortal (pi);
    } else {
      if (LOGGER.isDebugEnabled ()) {
        LOGGER.debug ("No portal found to display this " + pub.getClass ().getSimpleName ());
      }
    }
  }

  /**
   * Tells whether the field values of the given portal element are overridden
   * by the collaborative space of the context's workspace.
   */
  private boolean overridePortletValues (final JcmsJspContext jcmsContext,
                                         final Data data) {
    // Overriding applies only to portal elements, with a context, in a non-model workspace.
    if (!(data instanceof PortalElement)) {
      return false;
    }

    if (jcmsContext == null) {
      return false;
    }

    // If the current workspace of the context is a model then do nothing.
    Workspace ws = jcmsContext.getWorkspace ();
    if (ws.isModel ()) {
      return false;
    }

    // We shall avoid overriding values for portlet
    // if the context's workspace matches the PortalElement's
    // workspace.
    if (data instanceof Publication) {
      Publication elt = (Publication) data;
      // An element read inside its own workspace always keeps its stored values.
      if (JcmsUtil.isSameId (elt.getWorkspace (), jcmsContext.getWorkspace ())) {
        return false;
      }
    }

    // Of the remaining cases, only a context workspace that is a collaborative space allows
    // overriding.
    if (ws.isCollaborativeSpace ()) {
      return true;
    }
    return false;
  }

  private Map<String, Object> getPortletValues (final JcmsJspContext jcmsContext,
                                                final Data data) {
    if (!overridePortletValues (jcmsContext, data)) {
      return null;
    }

    // The override map comes from the space of the context's workspace and is keyed by field name.
    CollaborativeSpace space = CSManager.getInstance ().getCollaborativeSpace (jcmsContext.getWorkspace ());

    return CSPortletOverrideUtils.getCSPortletOVerrideValues (space, (PortalElement) data);
  }

  public TreeSet<Category> getCategoryFieldValue (final JcmsJspContext jcmsContext,
                                                  final String fieldName,
                                                  final Data data,
                                                  final TreeSet<Category> defaultValue) {

    if (!overridePortletValues (jcmsContext, data)) {
      return defaultValue;
    }

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);
    if (Util.isEmpty (portletValues)) {
      return defaultValue;
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field .
    if (Util.isEmpty (portletValues.get ("overridenCategories"))) {
      return defaultValue;
    }

    @SuppressWarnings ("unchecked")
    Map<String, Object> categories = (Map<String, Object>) portletValues.get ("overridenCategories");

    if (Util.isEmpty (categories.get (fieldName))) {
      return defaultValue;
    }

    // The value is either a collection of category ids or a single id
    Object value = categories.get (fieldName);
    Channel channel = Channel.getChannel ();
    if (value instanceof Collection<?>) {
      // Each id in the collection is resolved with channel.getCategory into a new TreeSet.
      return ((Collection<String>) value).stream ().map (id -> channel.getCategory (id)).collect (Collectors.toCollection (TreeSet::new));
    } else if (value instanceof String) {
      TreeSet<Category> rootCat = new TreeSet<> ();
      rootCat.add (channel.getCategory ((String) value));
      return rootCat;
    } else {
      // Nothing is defined
      return null;
    }
  }

  private boolean isWysiwygInlineEdit (final JcmsContext context) {
    // Inline editing is detected only by the presence of the request parameter, whatever its
    // value.
    return HttpUtil.hasParameter (context.getRequest (), WYSIWYG_INLINE_EDIT_REQUEST_PARAMETER);
  }

  private Map<String, String> getFieldValueMLMap (final String fieldName,
                                                  final Data data) {
    Channel channel = Channel.getChannel ();
    List<String> languages = channel.getLanguageListOrdered ();
    Map<String, String> map = new HashMap<> ();

    // One entry per channel language; when reading the field throws, a warning is logged and that
    // language has no entry.
    for (String lang : languages) {
      try {
        map.put (lang, (String) data.getFieldValue (fieldName, lang, false));
      } catch (NoSuchFieldException e) {
        LOGGER.warn ("Could not find field " + fieldName, e);
      }
    }
    return map;
  }

  private Object getDefaultValue (final JcmsJspContext jcmsContext,
                                  final String fieldName,
                                  final Data data,
                                  Object defaultValue) {
    // During inline editing the whole language map is returned, so every translation can be
    // edited, even when the caller passed a single default.
    if (isWysiwygInlineEdit (jcmsContext)) {
      return getFieldValueMLMap (fieldName, data);
    }

    TypeFieldEntry typeEntry = Channel.getChannel ().getTypeFieldEntry (data.getClass (), fieldName);
    // For a multilingual field the value in the user's language is read from the data itself;
    // other fields get the caller's default.
    if (typeEntry.isFieldML ()) {
      try {
        return data.getFieldValue (fieldName, jcmsContext.getUserLang ());
      } catch (NoSuchFieldException e) {
        return defaultValue;
      }
    }

    return defaultValue;
  }

  @Override
  public Object getFieldValue (final JcmsJspContext jcmsContext,
                               final String fieldName,
                               final Data data,
                               Object defaultValue) {

    if (!overridePortletValues (jcmsContext, data)) {
      return getDefaultValue (jcmsContext, fieldName, data, defaultValue);
    }

    TypeFieldEntry typeEntry = Channel.getChannel ().getTypeFieldEntry (data.getClass (), fieldName);
    // The inline edit test below uses the channel's current context, not the jcmsContext argument.
    JcmsContext jcmsCurrContext = Channel.getChannel ().getCurrentJcmsContext ();

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);

    // An empty map or a missing field entry gives the same default as a non-overridden field, so
    // overrides replace single fields only.
    if (Util.isEmpty (portletValues)) {
      return getDefaultValue (jcmsContext, fieldName, data, defaultValue);
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field.
    if (Util.isEmpty (portletValues.get (fieldName))) {
      return getDefaultValue (jcmsContext, fieldName, data, defaultValue);
    }

    // We handle the Ml value with defaultLanguage fallback.
    if (typeEntry.isFieldML ()) {
      @SuppressWarnings ("unchecked")
      Map<String, Object> values = (Map<String, Object>) portletValues.get (fieldName);
      if (Util.isEmpty (values)) {
        // An empty language map goes to the superclass getter, not to getDefaultValue.
        return super.getFieldValue (jcmsContext, fieldName, data, defaultValue);
      }
      if (typeEntry.isTypeStringArray ()) {
        // A string array override is read for the user's language only, with each element
        // converted through toString. A missing entry falls back to the default value.
        Object langValues = values.get (jcmsContext.getUserLang ());
        if (langValues == null) {
          return getDefaultValue (jcmsContext, fieldName, data, defaultValue);
        }
        // The user's language list is turned element by element into a String array.
        return ((ArrayList<?>) langValues)
                                                                        .stream ()
                                                                        .map (obj -> obj.toString ())
                                                                        .toArray (String[]::new);
      }

      // During inline editing the full language map is returned instead of one translation.
      if (isWysiwygInlineEdit (jcmsCurrContext)) {
        return values;
      }

      // Falls back to the default value when the user's language has no entry.
      Object langValue = values.get (jcmsContext.getUserLang ());
      return langValue != null ? langValue : getDefaultValue (jcmsContext, fieldName, data, defaultValue);
    }

    if (typeEntry.isTypeData ()) {
      // A data field override is stored as an id and resolved through the channel.
      return Channel.getChannel ().getData ((String) portletValues.get (fieldName));
    }

    if (typeEntry.isTypeDate ()) {
      // A date override is stored as epoch milliseconds in a Long.
      return new Date ((Long) portletValues.get (fieldName)) ;
    }

    if (typeEntry.isTypeLong ()) {
      // A long override is read as an Integer and widened, for example 5 becomes 5L.
      Integer long1 = (Integer) portletValues.get (fieldName);
      return long1.longValue ();
    }

    if (typeEntry.isTypeStringArray ()) {
      Object stringArr = portletValues.get (fieldName);
      // A list becomes a String array through toString; any other stored value is returned as it
      // is.
      return stringArr instanceof ArrayList<?> ?
                                               ((ArrayList<?>) stringArr)
                                                                         .stream ()
                                                                         .map (obj -> obj.toString ())
                                                                         .toArray (String[]::new)
                                               : stringArr;
    }

    if (typeEntry.isTypeLongArray ()) {
      // Integers are boxed as Long and unboxed into a long array.
      return ArrayUtils.toPrimitive (((List<Integer>) portletValues.get (fieldName)).stream ().map (t -> {
        return new Long (t);
      }).toArray (Long[]::new));
    }

    if (typeEntry.isTypeDateArray ()) {
      // Each stored millisecond value becomes a Date.
      return ((List<Long>) portletValues.get (fieldName)).stream ().map (t -> {
        return new Date (t);
      }).toArray (Date[]::new);
    }

    if (typeEntry.isTypeDoubleArray ()) {
      return ArrayUtils.toPrimitive (((List<?>) portletValues.get (fieldName)).stream ()
                                                                                    .map (obj -> Util.toDouble (obj, 0d))
                                                                                    .toArray (Double[]::new),
                                     0d);
    }

    if (typeEntry.isTypeIntArray ()) {
      // Elements that Util.toInteger cannot convert become 0.
      return ArrayUtils.toPrimitive (((List<?>) portletValues.get (fieldName)).stream ()
                                                                                   .map (obj -> Util.toInteger (obj, 0))
                                                                                   .toArray (Integer[]::new),
                                     0);
    }

    if (typeEntry.isTypeBooleanArray ()) {
      return ArrayUtils.toPrimitive (((List<Boolean>) portletValues.get (fieldName)).stream ()
                                                                                    .map (obj -> obj)
                                                                                    .toArray (Boolean[]::new));

    }

    // Each stored id is resolved to a Data object, in list order.
    if (typeEntry.isTypeDataMV ()) {
      return ((List<String>) portletValues.get (fieldName)).stream ()
                                                           .map (obj -> Channel.getChannel ().getData (obj))
                                                           .toArray (Data[]::new);

    }

    // Any other field type gets the stored override value unchanged.
    return portletValues.get (fieldName);
  }

  public boolean getBooleanFieldValue (final JcmsJspContext jcmsContext,
                                       final String fieldName,
                                       final Data data,
                                       boolean defaultValue) {
    if (!overridePortletValues (jcmsContext, data)) {
      return defaultValue;
    }

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);
    if (Util.isEmpty (portletValues)) {
      return defaultValue;
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field .
    if (Util.isEmpty (portletValues.get (fieldName))) {
      return defaultValue;
    }

    TypeFieldEntry typeEntry = Channel.getChannel ().getTypeFieldEntry (data.getClass (), fieldName);

    // An override that cannot be read as a boolean falls back to the field type's declared
    // default, not to the caller's defaultValue.
    boolean d = Util.toBoolean (typeEntry.getDefaultValue (), false);
    return Util.toBoolean (portletValues.get (fieldName), d);

  }

  public long getLongFieldValue (final JcmsJspContext jcmsContext,
                                 final String fieldName,
                                 final Data data,
                                 long defaultValue) {
    if (!overridePortletValues (jcmsContext, data)) {
      return defaultValue;
    }

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);
    if (Util.isEmpty (portletValues)) {
      return defaultValue;
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field .
    if (Util.isEmpty (portletValues.get (fieldName))) {
      return defaultValue;
    }

    Object property = portletValues.get (fieldName);
    // Integer overrides are widened directly; other values go through Util.toLong, which falls
    // back to Long.MIN_VALUE.
    if (property instanceof Integer) {
      return ((Number) property).longValue ();
    }
    return Util.toLong (property, Long.MIN_VALUE);

  }

  public double getDoubleFieldValue (final JcmsJspContext jcmsContext,
                                     final String fieldName,
                                     final Data data,
                                     double defaultValue) {
    if (!overridePortletValues (jcmsContext, data)) {
      return defaultValue;
    }

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);
    if (Util.isEmpty (portletValues)) {
      return defaultValue;
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field .
    if (Util.isEmpty (portletValues.get (fieldName))) {
      return defaultValue;
    }
    // The fallback Double.MIN_VALUE is the smallest positive double, not the most negative one.
    return Util.toDouble (portletValues.get (fieldName), Double.MIN_VALUE);

  }

  public int getIntFieldValue (final JcmsJspContext jcmsContext,
                               final String fieldName,
                               final Data data,
                               int defaultValue) {
    if (!overridePortletValues (jcmsContext, data)) {
      return defaultValue;
    }

    Map<String, Object> portletValues = getPortletValues (jcmsContext, data);
    if (Util.isEmpty (portletValues)) {
      return defaultValue;
    }

    // We do not want to override all field value by projection but do the
    // replacement field by field .
    if (Util.isEmpty (portletValues.get (fieldName))) {
      return defaultValue;
    }
    // An override that cannot be read as an int gives Integer.MIN_VALUE, not the caller's
    // defaultValue.
    return Util.toInt (portletValues.get (fieldName), Integer.MIN_VALUE);

  }

}
