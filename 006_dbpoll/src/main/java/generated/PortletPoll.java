package generated;

import com.daldator.jcms.portlet.Portlet;

/**
 * The poll portlet of a workspace.
 */
public class PortletPoll extends Portlet {

    public PortletPoll() {
        super();
    }

    public PortletPoll(PortletPoll other) {
        super(other);
    }
}
