// Stand-in for the host's EventData (not in the repo): one logged site event handed to the statistics agents.
package com.daldator.jcms.analytics;

public class EventData {
}
