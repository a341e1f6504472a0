// Stand-in for the host's Data (not in the repo): base of every stored or DB object, with author, dates and the write calls.
package com.daldator.jcms;

import com.daldator.jcms.db.DBData;
import com.daldator.jcms.mashup.ImportOptions;
import com.daldator.jstore.BasicStorable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.jdom.Element;

public class Data extends BasicStorable implements Cloneable {

  protected Channel channel = Channel.getChannel();
  protected Member author;
  protected String authorId;
  protected Date mdate;
  protected long rowId;
  protected Map<String, String> extraMap = new HashMap<String, String>();
  protected Map<String, String> extraDBMap = new HashMap<String, String>();
  protected transient Map<Object, Object> extraInfoMap = new java.util.concurrent.ConcurrentHashMap<Object, Object>();
  /** The member who makes the current write (set by the write pipeline). */
  protected transient Member opAuthor;

  public Data() {
  }

  public Data(Data other) {
    this.id = other.id;
    this.cdate = other.cdate;
    this.mdate = other.mdate;
    this.author = other.author;
    this.authorId = other.authorId;
    this.rowId = other.rowId;
    this.extraMap = new HashMap<String, String>(other.extraMap);
    this.extraDBMap = new HashMap<String, String>(other.extraDBMap);
  }

  public Member getAuthor() {
    if (author == null && authorId != null) {
      author = channel.getMember(authorId);
    }
    return author;
  }

  public void setAuthor(Member author) {
    this.author = author;
    this.authorId = author == null ? null : author.getId();
  }

  public String getAuthorId() {
    return author == null ? authorId : author.getId();
  }

  public void setAuthorId(String authorId) {
    this.authorId = authorId;
    this.author = null;
  }

  /** The author; the flag (look the author up in the database too) changes nothing here: getAuthor looks everywhere. */
  public Member getAuthor(boolean checkDB) {
    return getAuthor();
  }

  /** The id of the author as the database holds it. */
  public String getAuthorDBID() {
    return getAuthorId();
  }

  /** Objects kept with the data in memory only (not written). */
  public Object getExtraInfo(Object key) {
    return key == null ? null : extraInfoMap.get(key);
  }

  /** A null value removes the key. */
  public void setExtraInfo(Object key, Object value) {
    if (value == null) {
      extraInfoMap.remove(key);
    } else {
      extraInfoMap.put(key, value);
    }
  }

  /** A plain data can be read by anyone; publications, categories... have their rules. */
  public boolean canBeReadBy(Member member) {
    return true;
  }

  public Date getMdate() {
    return mdate;
  }

  public void setMdate(Date mdate) {
    this.mdate = mdate;
  }

  public long getRowId() {
    return rowId;
  }

  public void setRowId(long rowId) {
    this.rowId = rowId;
  }

  /** Extra data of a stored data (keys extra.<Type>.<name>). */
  public String getExtraData(String name) {
    return extraMap.get(name);
  }

  public void setExtraData(String name, String value) {
    extraMap.put(name, value);
  }

  /** Extra data of a DB data or a data held in the database (keys extradb.<Type>.<name>). */
  public String getExtraDBData(String name) {
    return extraDBMap.get(name);
  }

  public void setExtraDBData(String name, String value) {
    extraDBMap.put(name, value);
  }

  public boolean isDBData() {
    return this instanceof DBData;
  }

  public boolean isInDatabase() {
    return isDBData() && rowId > 0;
  }

  public boolean isStored() {
    return id != null && channel.getStore().get(id) != null;
  }

  public boolean isPersisted() {
    return isStored() || isInDatabase();
  }

  /** A copy to change and write back with performUpdate, made by the class's copy constructor (else a clone). */
  public Data getUpdateInstance() {
    try {
      return getClass().getConstructor(getClass()).newInstance(this);
    } catch (NoSuchMethodException ex) {
      return (Data) clone();
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException("No copy constructor in " + getClass().getName(), ex);
    }
  }

  @Override
  public Object clone() {
    try {
      return super.clone();
    } catch (CloneNotSupportedException ex) {
      throw new IllegalStateException(ex);
    }
  }

  /** Puts a copy of the stored version this data replaces in the context, under "Data.previous" (once). */
  public void prepareUpdateContext(Map context) {
    if (context == null || context.containsKey("Data.previous")) {
      return;
    }
    Data previous = id == null ? null : channel.getData(id);
    if (previous != null && previous != this) {
      context.put("Data.previous", previous.clone());
    }
  }

  /** The data's own rules (none here); the write pipeline calls it through checkIntegrity(Map). */
  public ControllerStatus checkIntegrity() {
    return ControllerStatus.OK;
  }

  public ControllerStatus checkIntegrity(Map checkData) {
    return checkIntegrity();
  }

  // ---- Display

  /** The icon of the data's type (its class name in lower case). */
  public String getDataIcon() {
    return getClass().getSimpleName().toLowerCase();
  }

  /** The label of the data's type (language key types.<Type>). */
  public String getDataIconTitle(String lang) {
    return JcmsUtil.glp(lang, "types." + getClass().getSimpleName());
  }

  public String getDataIconAlt(String lang) {
    return getDataIconTitle(lang);
  }

  /** The name shown for the data; a plain data has only its id. */
  public String getDataName(String lang) {
    return id;
  }

  public String getDisplayUrl(java.util.Locale locale) {
    return "display.jsp?id=" + getId();
  }

  /** Loads the lazy DB collections so the data can be used once the session is gone (the stand-in loads them all eagerly). */
  public void initializeDBDataCollections() {
  }

  public void importXml(Element elt, ImportOptions options) {
  }

  public void exportXmlField(StringBuffer sb, int offset) {
  }

  // ---- Writes: see Channel.write for the order of the steps (0 create, 1 update, 2 delete)

  /** The data's own rule on who may make the write (op 0 create, 1 update, 2 delete): anyone here. */
  public ControllerStatus checkMember(int op, Member member, Map context) {
    return ControllerStatus.OK;
  }

  /** Called by the write pipeline once a write of this data is done (after the controllers' afterWrite). */
  public void performAfterWrite(int op, Member member, Map context) {
  }

  public ControllerStatus checkCreate(Member member) {
    return checkCreate(member, null);
  }

  /** The checks of a create, without writing (see Channel.check). */
  public ControllerStatus checkCreate(Member member, Map context) {
    return channel.check(0, this, member, context);
  }

  public ControllerStatus checkUpdate(Member member) {
    return checkUpdate(member, null);
  }

  public ControllerStatus checkUpdate(Member member, Map context) {
    return channel.check(1, this, member, context);
  }

  public ControllerStatus checkDelete(Member member) {
    return checkDelete(member, null);
  }

  public ControllerStatus checkDelete(Member member, Map context) {
    return channel.check(2, this, member, context);
  }

  public void performCreate(Member member) {
    performCreate(member, null);
  }

  public void performCreate(Member member, Map context) {
    channel.write(0, this, member, context, false);
  }

  public void performUpdate(Member member) {
    performUpdate(member, null);
  }

  public void performUpdate(Member member, Map context) {
    channel.write(1, this, member, context, false);
  }

  public void performDelete(Member member) {
    performDelete(member, null);
  }

  public void performDelete(Member member, Map context) {
    channel.write(2, this, member, context, false);
  }

  public ControllerStatus checkAndPerformCreate(Member member) {
    return checkAndPerformCreate(member, null);
  }

  public ControllerStatus checkAndPerformCreate(Member member, Map context) {
    return channel.write(0, this, member, context, true);
  }

  public ControllerStatus checkAndPerformUpdate(Member member) {
    return checkAndPerformUpdate(member, null);
  }

  public ControllerStatus checkAndPerformUpdate(Member member, Map context) {
    return channel.write(1, this, member, context, true);
  }

  public ControllerStatus checkAndPerformDelete(Member member) {
    return checkAndPerformDelete(member, null);
  }

  public ControllerStatus checkAndPerformDelete(Member member, Map context) {
    return channel.write(2, this, member, context, true);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    return id != null && obj != null && obj.getClass() == getClass() && id.equals(((Data) obj).id);
  }

  @Override
  public int hashCode() {
    return id == null ? System.identityHashCode(this) : id.hashCode();
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + "[" + id + "]";
  }

  /** The categories of a category field the member can read; a plain data has no such field. */
  public java.util.TreeSet<Category> getCategoryFieldValue(String name, Member member) throws NoSuchFieldException {
    throw new NoSuchFieldException(name);
  }

  /** The type's icon as HTML. */
  public String getDataIconHtml() {
    return com.daldator.jcms.ui.IconManager.getInstance().getHtmlIcon(getDataIcon());
  }

  /** The type's icon as HTML, its alternative text and title in the language. */
  public String getDataIconHtml(String lang) {
    return com.daldator.jcms.ui.IconManager.getInstance().getHtmlIcon(getDataIcon(), getDataIconAlt(lang), getDataIconTitle(lang), null);
  }

  /** Oldest modification date first, then by id. */
  public static java.util.Comparator<Data> getMdateComparator() {
    return java.util.Comparator.comparing((Data d) -> d.getMdate() == null ? new java.util.Date(0) : d.getMdate()).thenComparing(d -> String.valueOf(d.getId()));
  }

  public void removeExtraInfo(Object key) {
    setExtraInfo(key, null);
  }

  /** The objects kept with the data in memory. */
  @SuppressWarnings("rawtypes")
  public Map getExtraInfoMap() {
    return extraInfoMap;
  }

  /** A copy of the extra data. */
  public HashMap<String, String> getExtraDataMap() {
    return new HashMap<String, String>(extraMap);
  }

  /** The data keeps the map given (later puts into it are its extra data). */
  public void setExtraDataMap(Map<String, String> map) {
    extraMap = map == null ? new HashMap<String, String>() : map;
  }

  /** Forgets the id (a copy then gets a new one when created). */
  public void clearId() {
    id = null;
  }

  /** Selects the data the member can read. */
  public static DataSelector getReadAuthorizedSelector(final Member member) {
    return data -> data != null && data.canBeReadBy(member);
  }

  /** The value of a field in a language by its getter get<Field>(String lang) (useDefault ignored), else getFieldValue(field). */
  public Object getFieldValue(String field, String lang, boolean useDefault) throws NoSuchFieldException {
    try {
      return getClass().getMethod("get" + com.daldator.util.Util.recapitalize(field), String.class).invoke(this, lang);
    } catch (NoSuchMethodException ex) {
      return getFieldValue(field);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }

  public Object getFieldValue(String field, String lang) throws NoSuchFieldException {
    return getFieldValue(field, lang, true);
  }

  /** The value of a field by its getter. */
  public Object getFieldValue(String field) throws NoSuchFieldException {
    try {
      return getClass().getMethod("get" + com.daldator.util.Util.recapitalize(field)).invoke(this);
    } catch (NoSuchMethodException ex) {
      throw new NoSuchFieldException(field);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalStateException(ex);
    }
  }}
