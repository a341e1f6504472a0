/*
 * A database listener that adds nothing to BasicDBListener's inherited behaviour.
 */
package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.db.BasicDBListener;

public class MemberActivityListener extends BasicDBListener {

}
