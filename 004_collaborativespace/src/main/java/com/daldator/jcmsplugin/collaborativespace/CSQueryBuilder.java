/*
 * Builds and runs a query for collaborative space workspaces: the fluent setters fill the fields,
 * and getResults reads them. getResults first picks a base set from the chosen typologies, from
 * the workspaces on no typology, or from every typology. It then narrows that set with each filter
 * that is set, in a fixed order: model, has-model, model workspace, then name. The model flag is
 * also read while the base set is built, so it shapes the result twice. The inner selectors are
 * instance classes that look up each workspace's collaborative space through CSManager.
 */
package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.AndDataSelector;
import com.daldator.jcms.Category;
import com.daldator.jcms.Data;
import com.daldator.jcms.DataSelector;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.ReverseDataSelector;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.Util;

import generated.CollaborativeSpace;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.lang.builder.ToStringBuilder;
import org.apache.log4j.Logger;

/**
 * A centralized business logic and mechanism for fetching collaborative space workspaces
 */
public final class CSQueryBuilder {
  private static final Logger LOGGER = Logger.getLogger(CSQueryBuilder.class);

  /**
   * When true, the base set keeps only model workspaces; when false, only non-model ones.
   */
  private boolean model = false;
  private HasModelFilter hasModelFilter = HasModelFilter.ALL; 
  private Set<Category> typologies = new HashSet<>();
  private String userLang;
  /**
   * Read only when no typology was added, because a non-empty typology set takes priority.
   */
  private boolean noTypologies = false;
  private Workspace modelWorkspace;
  private String name;

  public enum HasModelFilter {
    ALL, WITHOUT_MODEL, WITH_MODEL
  }
  
  public CSQueryBuilder() {
  }

  public CSQueryBuilder(String userLang) {
    this.userLang = userLang;
  }

  @Override
  public String toString() {
    return new ToStringBuilder(this).append("model", model)
        .append("hasModelFilter", hasModelFilter)
        .append("typologies", typologies)
        .append("userLang", userLang)
        .append("modelWorkspace", modelWorkspace).append("noTypologies", noTypologies)
        .append("name", name).toString();
  }

  public Set<Workspace> getResults() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Query start : " + this.toString());
    }
    Set<Workspace> set = new HashSet<>();

    // Exactly one base source is used: typologies win over noTypologies, and with neither set,
    // every typology is scanned.
    if (Util.notEmpty(typologies)) {
      // name sorted
      Set<Workspace> tmpSet = new TreeSet<>(Workspace.getNameComparator(userLang));
      for (Category c : typologies) {
        tmpSet.addAll(getTypologyWorkspaces(c));
      }
      set = tmpSet;
    } else if (noTypologies) {
      set = getNoTypologiesWorkspaces();
    } else {
      set = getAllTypologiesWorkspaces();
    }
    if (model) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Filtering on workspaces with model");
      }
      // This extra pass runs only for model queries. It keeps model workspaces that are
      // collaborative spaces whose space has at least one category; non-model queries skip these
      // checks here.
      set = getValidModelSet(set, Workspace.getNameComparator(userLang), model);
    }
    if (HasModelFilter.ALL != hasModelFilter) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Filtering on workspaces with model or without model");
      }
      // WITH_MODEL keeps workspaces whose space has a non-empty model, and WITHOUT_MODEL keeps the
      // rest.
      set = getHasModelSet(set, Workspace.getNameComparator(userLang));
    }
    if (null != modelWorkspace) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Searching for workspaces on given model");
      }
      set = getModelWorkspaceSet(set);
    }

    if (Util.notEmpty(name)) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Filtering by name");
      }
      // The name filter runs last, on the set already narrowed by the earlier steps.
      set = JcmsUtil.select(set, new Workspace.TitleSelector(name, false), null);
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Query end : " + this.toString());
    }
    return set;
  }

  private Set<Workspace> getModelWorkspaceSet(Set<Workspace> set) {
    return JcmsUtil.select(set, new WorkspaceModelSelector(modelWorkspace), null);
  }

  /**
   * @return the collaborative space workspaces which are on no typology
   */
  private Set<Workspace> getNoTypologiesWorkspaces() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Get all workspace without typologies");
    }

    // The same model flag is used for both sets being compared, so model and non-model workspaces
    // are never mixed between them.
    Set<Workspace> typoWorkspaces = getAllTypologiesWorkspaces();
    Set<Workspace> all = JcmsUtil.select(Workspace.getAllWorkspaceSet(), getSelector(model),
        Workspace.getNameComparator(userLang));
    Set<Workspace> workspaceSet = Util.subSet(all, typoWorkspaces);
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Found " + Util.getSize(workspaceSet) + " workspaces without typologies");
    }
    return workspaceSet;
  }

  /**
   * @return all the workspaces on typologies
   */
  private Set<Workspace> getAllTypologiesWorkspaces() {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Get all typology workspaces");
    }
    Set<Workspace> set = new HashSet<>();
    // With no typology root, the query has nothing to scan and returns an immutable empty set.
    if (CSManager.getInstance().getTypologyRoot() == null) {
      return Collections.emptySet();
    }
    for (Category c: CSManager.getInstance().getTypologyRoot().getDescendantSet()) {
      set.addAll(getTypologyWorkspaces(c));
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Found " + Util.getSize(set) + " workspaces on all typologies");
    }
    return set;
  }

  /**
   * 
   * @param typology
   * @return the workspaces on a given typology
   */
  private Set<Workspace> getTypologyWorkspaces(Category typology) {
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Get typology : " + typology + " workspaces");
    }
    Comparator<Workspace> comparator = Workspace.getNameComparator(userLang);
    // Without a typology root, the typology argument is ignored and every workspace is returned,
    // filtered only by getSelector(model).
    if (null == CSManager.getInstance().getTypologyRoot()) {
      return getValidModelSet(Workspace.getAllWorkspaceSet(), comparator, model);
    }
    Set<Workspace> set = new TreeSet<>(comparator);
    
    Set<CollaborativeSpace> cs = typology.getPublicationSet(CollaborativeSpace.class);
    // A null publication set is treated as no spaces, giving an immutable empty set.
    if (null == cs) {
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Found no collaborative spaces typology " + typology);
      }
      return Collections.emptySet();
    }

    for (CollaborativeSpace c: cs) {
      Workspace ws = c.getWorkspace();
      // A workspace is kept only when its isModel() matches the builder's model flag. Example:
      // with model false, a model workspace is skipped.
      if (!model && !ws.isModel()) {
        set.add(ws);
      } else if (model && ws.isModel()) {
        set.add(ws);
      }
    }

    if (!set.isEmpty()) {
      return set;
    }
    if (LOGGER.isDebugEnabled()) {
      LOGGER.debug("Found " + Util.getSize(set) + " workspaces on typology " + typology);
    }
    return set;
  }

  private Set<Workspace> getValidModelSet(Set<Workspace> set, Comparator<Workspace> comparator, boolean isSubCs) {
    return JcmsUtil.select(set, getSelector(isSubCs), comparator);
  }

  private Set<Workspace> getHasModelSet(Set<Workspace> set, Comparator<Workspace> comparator) {
    return JcmsUtil.select(set, getHasModelSelector(), comparator);
  }

  /**
   * @param hasSubWs
   *          if true, the returned selector will loop only on model
   */
  private AndDataSelector getSelector(boolean hasSubWs) {
    // Both branches require a collaborative space with at least one category; they differ only in
    // whether the workspace must be a model (true) or must not be one (false).
    if (hasSubWs) {
      return new AndDataSelector(new Workspace.ModelWorkspaceSelector(),
          new Workspace.CollaborativeSpaceSelector(), new ValidModelSelector());
    }
    return new AndDataSelector(new ReverseDataSelector(new Workspace.ModelWorkspaceSelector()),
        new Workspace.CollaborativeSpaceSelector(), new ValidModelSelector());
  }

  private DataSelector getHasModelSelector() {
    // WITHOUT_MODEL wraps the same selector in a reverse, so the two filters select complementary
    // sets.
    return (HasModelFilter.WITHOUT_MODEL == hasModelFilter) ? new ReverseDataSelector(new HasModelSelector()) : new HasModelSelector();
  }

  /**
   * Selects the workspaces whose collaborative space has at least one category.
   */
  public class ValidModelSelector implements DataSelector {
    private CSManager manager = CSManager.getInstance();

    public boolean isSelected(Data data) {
      if (!(data instanceof Workspace)) {
        return false;
      }
      Workspace ws = ((Workspace) data);

      return Util.getSize(manager.getCollaborativeSpace(ws).getCategorySet()) > 0;
    }
  }

  /**
   * Selects workspaces whose collaborative space has a non-empty model.
   */
  public class HasModelSelector implements DataSelector {
    private CSManager manager = CSManager.getInstance();

    public boolean isSelected(Data data) {
      if (!(data instanceof Workspace)) {
        return false;
      }
      Workspace ws = ((Workspace) data);

      return Util.notEmpty(manager.getCollaborativeSpace(ws).getModel());
    }
  }

  /**
   * Selects workspaces whose collaborative space's model is the very same instance as the given
   * workspace, compared with == rather than equals.
   */
  public class WorkspaceModelSelector implements DataSelector {
    Workspace workspace;

    public WorkspaceModelSelector(Workspace workspace) {
      this.workspace = workspace;
    }

    public boolean isSelected(Data data) {
      if (!(data instanceof Workspace)) {
        return false;
      }
      Workspace ws = ((Workspace) data);
      CollaborativeSpace cs = (CollaborativeSpace) ws.getCollaborativeSpace();
      if (cs == null) {
        return false;
      }
      if (cs.getModel() == null) {
        return false;
      }
      return workspace == cs.getModel();
    }
  }

  /**
   * Calls add up: each typology joins the set, and the set is searched as a union.
   */
  public CSQueryBuilder typology(Category typology) {
    this.typologies.add(typology);
    return this;
  }

  /**
   * A null or empty collection is ignored and leaves earlier typologies in place.
   */
  public CSQueryBuilder typologies(Collection<Category> typologies) {
    if (Util.notEmpty(typologies)) {
      this.typologies.addAll(typologies);
    }
    return this;
  }

  /**
   * Has no setter to undo it, and it takes effect only while no typology has been added.
   */
  public CSQueryBuilder noTypologies() {
    this.noTypologies = true;
    return this;
  }

  public CSQueryBuilder model(boolean model) {
    this.model = model;
    return this;
  }

  public CSQueryBuilder userLang(String userLang) {
    this.userLang = userLang;
    return this;
  }
  
  public CSQueryBuilder hasModel(HasModelFilter hasModelFilter) {
    this.hasModelFilter = hasModelFilter;
    return this;
  }
  
  public CSQueryBuilder modelWorkspace(Workspace ws) {
    this.modelWorkspace = ws;
    return this;
  }
  
  public CSQueryBuilder name(String name) {
    this.name = name;
    return this;
  }
}
