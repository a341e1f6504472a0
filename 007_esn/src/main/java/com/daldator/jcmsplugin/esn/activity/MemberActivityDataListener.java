package com.daldator.jcmsplugin.esn.activity;

import com.daldator.jcms.db.BasicDBListenerStoreListener;

/**
 * Database store listener for member activity data
 */
public class MemberActivityDataListener extends BasicDBListenerStoreListener {

}
