package generated;

import com.daldator.jcms.Content;
import com.daldator.jcms.Group;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.db.DBData;
import com.daldator.util.Util;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Base of the guest account requests (descriptor type GuestRequest, kept in the database): the groups
 * the guest is to join.
 */
public abstract class GuestRequest extends Content implements DBData {

  protected Set<Group> groups = new LinkedHashSet<Group>();

  public GuestRequest() {
  }

  public GuestRequest(GuestRequest other) {
    super(other);
    groups = new LinkedHashSet<Group>(other.groups);
  }

  public Set<Group> getGroups() {
    return groups;
  }

  public void setGroups(Set<Group> groups) {
    this.groups = groups == null ? new LinkedHashSet<Group>() : groups;
  }

  /** The group ids, comma separated (the database column). */
  public String getGroupIds() {
    return Util.join(JcmsUtil.dataCollectionToIdList(groups), ",");
  }

  public void setGroupIds(String ids) {
    groups = new LinkedHashSet<Group>(JcmsUtil.stringToDataList(ids, ",", Group.class));
  }
}
