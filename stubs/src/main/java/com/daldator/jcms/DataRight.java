// Stand-in for the host's DataRight (not in the repo): a right a member or group holds on a kind of data.
package com.daldator.jcms;

public class DataRight {
}
