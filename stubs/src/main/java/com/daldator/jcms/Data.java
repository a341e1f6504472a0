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

  /** A copy to change and write back with performUpdate, made by the class's copy constructor. */
  public Data getUpdateInstance() {
    try {
      return getClass().getConstructor(getClass()).newInstance(this);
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

  /** Puts a copy of the stored version this data replaces in the context, under "Data.previous". */
  public void prepareUpdateContext(Map context) {
    Data previous = id == null ? null : channel.getData(id);
    if (context != null && previous != null && previous != this && !context.containsKey("Data.previous")) {
      context.put("Data.previous", previous.clone());
    }
  }

  public ControllerStatus checkIntegrity(Map checkData) {
    return ControllerStatus.OK;
  }

  public void importXml(Element elt, ImportOptions options) {
  }

  public void exportXmlField(StringBuffer sb, int offset) {
  }

  // ---- Writes: see Channel.write for the order of the steps (0 create, 1 update, 2 delete)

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
}
