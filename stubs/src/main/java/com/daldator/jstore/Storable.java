// Stand-in for the host's Storable (not in the repo): an object kept in the in-memory store by id.
package com.daldator.jstore;

public interface Storable {
  public String getId();
}
