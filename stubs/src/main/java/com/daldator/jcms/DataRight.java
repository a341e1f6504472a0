// Stand-in for the host's DataRight (not in the repo): a right a member or group holds on a kind of data
// (read, write, create), stored like any data.
package com.daldator.jcms;

import com.daldator.jcms.workspace.Workspace;

public class DataRight extends Data {

  protected boolean read;
  protected boolean write;
  protected boolean create;
  protected Workspace workspace;

  public DataRight() {
  }

  public DataRight(boolean read, boolean write, boolean create, Member author, Workspace workspace) {
    this.read = read;
    this.write = write;
    this.create = create;
    this.workspace = workspace;
    setAuthor(author);
  }

  public DataRight(DataRight other) {
    super(other);
    this.read = other.read;
    this.write = other.write;
    this.create = other.create;
    this.workspace = other.workspace;
  }
}
