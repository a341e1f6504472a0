// Stand-in for the host's generated JPortal (not in the repo): the host's JPortal type.
package generated;

import com.daldator.jcms.jportal.AbstractJPortal;

public class JPortal extends AbstractJPortal {

  public JPortal() {
  }

  public JPortal(JPortal other) {
    super(other);
  }
}
