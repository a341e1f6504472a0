/*
 * Hibernate listener for MemberData. After each insert, update or delete it passes the record to
 * the matching ESNManager method, then reindexes it in Lucene through ESNSearchEnginePolicyFilter.
 * onPreUpdate only delegates to the base listener.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.BasicDBListener;
import com.daldator.jcms.db.DBData;
import com.daldator.jcmsplugin.esn.directory.ESNSearchEnginePolicyFilter;

import org.hibernate.event.PostDeleteEvent;
import org.hibernate.event.PostInsertEvent;
import org.hibernate.event.PostUpdateEvent;
import org.hibernate.event.PreUpdateEvent;

public class MemberDataListener extends BasicDBListener {
  
  public static final String REVISION = "$Revision$";


  public void onPostInsert(DBData dbData, PostInsertEvent event, boolean saveIXML) {
    ESNManager esnManager = ESNManager.getInstance();
    // The cast assumes the listener only gets MemberData; any other DBData type raises
    // ClassCastException.
    esnManager.addMemberData((MemberData) dbData);
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) dbData);
  }

  @Override
  public void onPreUpdate(DBData dbData, PreUpdateEvent event) {
    super.onPreUpdate(dbData, event);
  }
  
  public void onPostUpdate(DBData dbData, PostUpdateEvent event, boolean saveIXML) {
    ESNManager esnManager = ESNManager.getInstance();
    esnManager.updateMemberData((MemberData) dbData);
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) dbData);
  }
  
  public void onPostDelete(DBData dbData, PostDeleteEvent event, boolean saveIXML) {
    // Null data is ignored; only the delete path checks for it.
    if (dbData == null) {
      return;
    }
    ESNManager esnManager = ESNManager.getInstance();
    esnManager.deleteMemberData((MemberData) dbData);
    ESNSearchEnginePolicyFilter.reindexMemberInLucene((Data) dbData);
  }
}
