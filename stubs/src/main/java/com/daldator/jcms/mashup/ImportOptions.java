// Stand-in for the host's ImportOptions (not in the repo): options of an XML import.
package com.daldator.jcms.mashup;

public class ImportOptions {
}
