package com.daldator.jcmsplugin.esn;

import com.daldator.io.IOUtil;
import com.daldator.jcms.Channel;
import com.daldator.jcms.HttpUtil;
import com.daldator.jcms.JcmsConstants;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.PhotoSize;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.calendar.AbstractCalendarEvent;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.db.Transaction;
import com.daldator.jcms.taglib.ThumbnailTag;
import com.daldator.jcms.tools.ProcessExecutor;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.ObjectIntTreeMap;
import com.daldator.util.ServletUtil;
import com.daldator.util.Util;
import com.daldator.util.XmlUtil;

import generated.MemberCategories;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import org.apache.log4j.Logger;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.TransactionException;

/**
 * A MemberNetwork provides an easy way to manage all the relations between
 * members :
 * <ul>
 * <li>The <em>connection</em> relation represents two user who know each other.
 * This relation is symmetric</li>
 * <li>The <em>following</em> relation represents a user who is following the
 * activities of another user</li>
 * <li>The <em>follower</em> relation is the opposite of the following relation</li>
 * </ul>
 * <p>
 * A network is defined by the nodes (member, resource, ...) and the relations
 * between them (arcs in mathematics). It is a major part of the Enterprising
 * Social Network : discovering people, suggestions of connections, ...
 * </p>
 */
public class MemberNetwork implements ESNConstants, JcmsConstants {

    public static final String REVISION = "$Revision$";

    private static final Logger logger = Logger.getLogger(MemberNetwork.class);

    public static final String FOLLOW_ALERT = "follower";

    // Property keys of the coefficients used to evaluate the closeness between two members
    private static final String CLOSENESS_COEFFICIENT_WORKSPACE  = "jcmsplugin.esn.closeness.coefficient.workspace";
    private static final String CLOSENESS_COEFFICIENT_CATEGORY   = "jcmsplugin.esn.closeness.coefficient.category";
    private static final String CLOSENESS_COEFFICIENT_MEMBER     = "jcmsplugin.esn.closeness.coefficient.member";
    private static final String CLOSENESS_COEFFICIENT_CONTACT    = "jcmsplugin.esn.closeness.coefficient.contact";
    private static final String CLOSENESS_COEFFICIENT_FOLLOWING  = "jcmsplugin.esn.closeness.coefficient.following";
    private static final String CLOSENESS_COEFFICIENT_EVENT      = "jcmsplugin.esn.closeness.coefficient.event";

    private static final String GRAPHVIZ_DOT_EXE          = "jcmsplugin.esn.graphviz.dot.exe";
    private static final String GRAPHVIZ_DOT_OPTIONS      = "jcmsplugin.esn.graphviz.dot.options";
    private static final String GRAPHVIZ_DOT_KEEPFILE     = "jcmsplugin.esn.graphviz.dot.keep-file";
    private static final String GRAPH_IMAGE_DIR           = "plugins/ESNPlugin/tmp/";

    private static final int INFINITY = Integer.MAX_VALUE;
    private static final int CLOUD_LEVELS = 5;

    /**
     * Invariants: connectionNetwork is symmetric, so B is in A's set if and only if A is in B's
     * set. followerNetwork is the inverse of followingNetwork. All changes go through addRelation
     * and removeRelation to keep this true. Entries may remain as empty sets after removals.
     */
    private Map<String,Set<String>>        connectionNetwork;
    private Map<String,Set<String>>        followingNetwork;
    private Map<String,Set<String>>        followerNetwork;
    private int                            memberClosenessCoefficient;
    private int                            contactClosenessCoefficient;
    private int                            followingClosenessCoefficient;
    private int                            categoryClosenessCoefficient;
    private int                            workspaceClosenessCoefficient;
    private int                            eventClosenessCoefficient;

    private Channel     channel      = Channel.getChannel();
    private String[]    cmdLineTemplate;
    private boolean     dotKeepFile  = false;


    /**
     * The ESNManager instance that linked to this instance of MemberNetwork
     */
    ESNManager esnMgr = null;

    /**
     * Builds a MemberNetwork instance linked to given ESNManager
     * 
     * @param esnMgr the ESNManager instance
     */
    public MemberNetwork(ESNManager esnMgr) {
      this.esnMgr = esnMgr;
    	initNetwork();
    }

    /**
     * Initializes all the member networks
     */
    protected void initNetwork() {
        logger.info("initNetwork");
        connectionNetwork    = new ConcurrentHashMap<String,Set<String>>();
        followingNetwork     = new ConcurrentHashMap<String,Set<String>>();
        followerNetwork      = new ConcurrentHashMap<String,Set<String>>();
        initCmdLine(channel.getProperty(GRAPHVIZ_DOT_EXE), channel.getProperty(GRAPHVIZ_DOT_OPTIONS));
        dotKeepFile          = channel.getBooleanProperty(GRAPHVIZ_DOT_KEEPFILE, false);
        memberClosenessCoefficient        = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_MEMBER, 1);
        contactClosenessCoefficient       = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_CONTACT, 1);
        followingClosenessCoefficient     = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_FOLLOWING, 1);
        categoryClosenessCoefficient      = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_CATEGORY, 1);
        workspaceClosenessCoefficient     = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_WORKSPACE, 1);
        eventClosenessCoefficient         = channel.getIntegerProperty(CLOSENESS_COEFFICIENT_EVENT, 1);
        initAllNetworksAsync();
    }



    private CountDownLatch networkInitializationLatch = new CountDownLatch(0);
    
    private void initAllNetworksAsync() {
      // A fresh latch is set before the thread starts, so awaitNetworksInit blocks from this point
      // on. The field starts with a zero count, so waiting before any initialization returns at
      // once.
      networkInitializationLatch = new CountDownLatch(1);
      new Thread(new Runnable() {
        @Override
        public void run() {
          HibernateUtil.executeTransaction(new Transaction<Void>() {
            @Override
            public Void execute(Session session) {
              try {
                initAllNetworks();
              } catch (Throwable e) {
                // Any failure, Errors included, is rethrown as a TransactionException so it
                // reaches executeTransaction instead of being dropped.
                throw new TransactionException(e.getMessage(), e);
              } finally {
                // Counted down in finally so that waiters are released even when loading fails.
                networkInitializationLatch.countDown();
              }
              return null;
            }
          });
        }
      }, "ESN Network Initialization").start();
    }
    
    private void initAllNetworks() {
      ScrollableResults scroll = HibernateUtil.scroll(MemberData.class);
      while (scroll.next()) {
        MemberData data = (MemberData) scroll.get(0);
        // With true, ids that do not resolve to a member are dropped at load time, and contacts
        // are not kept as followings.
        addMemberData(data, true);
      }
      scroll.close();
    }
    
    protected void awaitNetworksInit() throws InterruptedException {
      this.networkInitializationLatch.await();
    }
    

    /**
     * Builds the generic command line used to generate the graph with
     * GraphViz. The -O option is always appended.
     */
    private void initCmdLine(String exe, String options) {
      // An empty executable disables the map. cmdLineTemplate then stays null and
      // isConnectionMapEnabled returns false.
      if (Util.isEmpty(exe)) {
        logger.info("Graphviz is disabled.");
        return;
      }
      // Splitting on single spaces means neither the executable path nor an option may contain a
      // space. -O makes dot name each output after the input file plus a format suffix.
      cmdLineTemplate = Util.split(exe + " " + options + " -O", " ");
      logger.info("Graphviz cmd line: " + Util.join(cmdLineTemplate, " "));
    }

    /**
     * Adds the given MemberData to this instance
     * 
     * @param data the MemberData to add
     */
    protected void addMemberData(MemberData data, boolean onlyKnownMembers) {
        fillConnectionNetwork(data, onlyKnownMembers);
        fillFollowingFollowerNetwork(data, onlyKnownMembers);
    }

    /**
     * Fills the connection network
     * 
     * @param data the MemberData to add
     */
    private void fillConnectionNetwork(MemberData data, boolean onlyKnownMembers) {
        Member member = channel.getMember(data.getAuthorId());
        if(member == null) {
          return;
        }

        Set<String> connectionSet = data.getConnectionSet();
        if(Util.isEmpty(connectionSet)) {
            return;
        }

        String id = member.getId();
        String connectionId;
        for(Iterator<String> it = connectionSet.iterator(); it.hasNext(); ) {
            connectionId = it.next();
            // When onlyKnownMembers is false, every id in the set is linked, even one with no
            // member behind it.
            if (onlyKnownMembers && channel.getMember(connectionId) == null) {
              continue;
            }
            addConnection(id, connectionId);
        }
    }

    /**
     * Fills the following and follower network and links the author of the current MemberData to all his following members
     *
     * @param data the MemberData to add
     */
    private void fillFollowingFollowerNetwork(MemberData data, boolean onlyKnownMembers) {
      Member member = channel.getMember(data.getAuthorId());
      if (member == null) {
        return;
      }

      Set<String> followingSet = data.getFollowingSet();
      if(Util.isEmpty(followingSet)) {
        return;
      }

      String id = member.getId();
      String followingId;
      for(Iterator<String> it = followingSet.iterator(); it.hasNext(); ) {
        followingId = it.next();
        if (onlyKnownMembers) {
          Member followed = channel.getMember(followingId);
          // At load time, followings that point at contacts or unknown ids are skipped. When
          // onlyKnownMembers is false they are all kept.
          if (followed == null || followed.isContact()) {
            continue;
          }
        }
        addFollowing(id, followingId);
      }
    }

    /**
     * Synchronizes the given MemberData with this object
     * 
     * @param data the MemberData to synchronize
     */
    protected void updateMemberData(MemberData data) {
        Member member = channel.getMember(data.getAuthorId());
        if(member == null) {
          return;
        }

        String id = member.getId();
        if(Util.isEmpty(id)) {
            return;
        }

        // Unlike the initial load, the new sets are applied without checking that their ids are
        // known members or non-contacts.
        updateConnectionNetwork(id, data.getConnectionSet());
        updateFollowingFollowerNetwork(id, data.getFollowingSet());
    }

    /**
     * Updates the given id connections relation
     * 
     * @param memberId the author Id (the basis of relations)
     * @param newSet the new members that must be relationed with the author
     */
    private void updateConnectionNetwork(String memberId, Set<String> newSet) {
        // The current set is copied so that both differences are computed against the state before
        // this update, while addConnection and removeConnection change the stored set.
        Set<String> oldSet = connectionNetwork.get(memberId);
        if(oldSet != null) {
          oldSet = new HashSet<String>(oldSet);
        }

        Set<String> toAdd = Util.subSet(newSet, oldSet);
        for(Iterator<String> it = toAdd.iterator(); it.hasNext(); ) {
            addConnection(memberId, it.next());
        }

        // Removing a connection also drops memberId from the other member's set, because the
        // relation is symmetric.
        Set<String> toRemove = Util.subSet(oldSet, newSet);
        for(Iterator<String> it = toRemove.iterator(); it.hasNext(); ) {
            removeConnection(memberId, it.next());
        }
    }

    /**
     * Updates the given member following relation
     * 
     * @param memberId the member Id that is the basis of relations
     * @param newSet the new followings
     */
    private void updateFollowingFollowerNetwork(String memberId, Set<String> newSet) {
        Set<String> oldSet = followingNetwork.get(memberId);
        if(oldSet != null) {
          oldSet = new HashSet<String>(oldSet);
        }

        Set<String> toAdd = Util.subSet(newSet, oldSet);
        for(Iterator<String> it = toAdd.iterator(); it.hasNext(); ) {
            addFollowing(memberId, it.next());
        }

        Set<String> toRemove = Util.subSet(oldSet, newSet);
        for(Iterator<String> it = toRemove.iterator(); it.hasNext(); ) {
            removeFollowing(memberId, it.next());
        }
    }

    /**
     * Deletes the given {@link MemberData} instance from this network
     * 
     * @param data the MemberData to delete
     */
    protected void deleteMemberData(MemberData data) {
        String id = data.getAuthorId();
        if(Util.isEmpty(id)) {
            return;
        }

        deleteConnectionNetwork(id, getConnectionSet(id));
        deleteFollowingFollowerNetwork(id, getFollowingSet(id));
    }

    private void deleteConnectionNetwork(String memberId, Set<String> oldSet) {
        // The entry is removed before the loop. removeConnection then finds no set for memberId
        // and only edits the other members' sets, so oldSet is not changed while it is iterated.
        connectionNetwork.remove(memberId);

        if(Util.isEmpty(oldSet)) {
            return;
        }

        for(Iterator<String> it = oldSet.iterator(); it.hasNext(); ) {
            removeConnection(memberId, it.next());
        }
    }

    private void deleteFollowingFollowerNetwork(String memberId, Set<String> oldSet) {
        // Same order as for connections: with the entry gone, removeFollowing only edits the
        // followerNetwork entries of the followed members.
        followingNetwork.remove(memberId);

        if(Util.isEmpty(oldSet)) {
            return;
        }

        for(Iterator<String> it = oldSet.iterator(); it.hasNext(); ) {
            removeFollowing(memberId, it.next());
        }
    }

    /**
     * Adds a connection between the given members
     * 
     * @param memberId the first member ID of the relation
     * @param connectionMemberId the second member ID of the relation
     */
    private void addConnection(String memberId, String connectionMemberId) {
        addRelation(connectionNetwork, memberId, connectionMemberId, true);
    }

    /**
     * Deletes a connection relation between the two given members
     * 
     * @param memberId the first member Id of the relation
     * @param connectionMemberId the second member
     */
    private void removeConnection(String memberId, String connectionMemberId) {
        removeRelation(connectionNetwork, memberId, connectionMemberId, true);
    }

    /**
     * Links a member with a following member
     * @param memberId the member ID
     * @param followingMemberId his following
     */
    private void addFollowing(String memberId, String followingMemberId) {
        // Both maps are updated together so that followerNetwork stays the inverse of
        // followingNetwork.
        addRelation(followingNetwork, memberId, followingMemberId, false);
        addRelation(followerNetwork, followingMemberId, memberId, false);
    }

    /**
     * Unlinks a member from a following
     * @param memberId the member ID
     * @param followingMemberId his following
     */
    private void removeFollowing(String memberId, String followingMemberId) {
        removeRelation(followingNetwork, memberId, followingMemberId, false);
        removeRelation(followerNetwork, followingMemberId, memberId, false);
    }

    /**
     * Add id relation in given networks
     * 
     * @param networks the relation network
     * @param id1 the first member Id of the relation to add
     * @param id2 the second member ID
     */
    private void addRelation(Map<String,Set<String>> networks, String id1, String id2, boolean symetric) {
      synchronized (networks) {
      Set<String> idSet1 = networks.get(id1);
      if (idSet1 == null) {
          // Sets are created lazily. A member without relations has no entry until its first
          // relation is added.
          idSet1 = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
          networks.put(id1,idSet1);
      }
      idSet1.add(id2);

      // If the relation is symetric 2 -> 1 is added
      if (symetric) {
        Set<String> idSet2 = networks.get(id2);
        if (idSet2 == null) {
            idSet2 = Collections.newSetFromMap(new ConcurrentHashMap<String,Boolean>());
            networks.put(id2,idSet2);
        }
        idSet2.add(id1);
      }
      }
    }

    /**
     * Deletes the relation from the given network
     * 
     * @param connectionMap the relation network
     * @param id1 the first member Id of the relation to delete
     * @param id2 the second member ID
     */
    private void removeRelation(Map<String,Set<String>> connectionMap, String id1, String id2, boolean symetric) {
        Set<String> idSet1 = connectionMap.get(id1);
        if(idSet1 != null) {
            idSet1.remove(id2);
        }

      // If the relation is symetric 2 -> 1 is removed
        if (symetric) {
         Set<String> idSet2 = connectionMap.get(id2);
         if(idSet2 != null) {
            idSet2.remove(id1);
          }
        }
    }

    /**
     * Setter implemented only for JUnit purpose
     * 
     * @param connectionNetwork
     */
    protected void setConnectionNetwork(Map<String,Set<String>> connectionNetwork) {
        // Only allowed when the daldator.junit system property is true; any other value throws.
        if(!Util.toBoolean(System.getProperty("daldator.junit"), false)) {
            throw new IllegalStateException("setConnectionNetwork is reserved for JUnit tests.");
        }
        this.connectionNetwork = connectionNetwork;
    }

    /**
     * Makes the given two members to be connected even if there are no real relation between them
     * 
     * @param member1
     * @param member2
     */
    protected void connectMember(Member member1, Member member2) {
        if (member1 == null || member2 == null) {
            return;
        }

        // If at least one member is a contact, then we add just a connection
        boolean onlyConnection = false;
        // When either side is a contact, only the connection is added, with no following on either
        // side.
        if (member1.isContact() || member2.isContact()) {
            onlyConnection = true;
        }

        // Connection relation must be added for member1 and member2, in a symetric way
        MemberData data = esnMgr.getMemberData(member1,true);
        // The set held by the network is copied, not edited here. The new set is stored on the
        // MemberData and written by performUpdate.
        Set<String> set = getConnectionSet(member1.getId());
        if (set == null) {
            set = new HashSet<String>();
        } else {
            set = new HashSet<String>(set);
        }
        set.add(member2.getId());
        data.setConnectionSet(set);

        // If both members are members of JCMS (not contacts) then we also
        // establish a following relation
        if (!onlyConnection) {
          set = getFollowingSet(member1.getId());
          if (set == null) {
              set = new HashSet<String>();
          } else {
              set = new HashSet<String>(set);
          }
          set.add(member2.getId());
          data.setFollowingSet(set);
        }
        data.performUpdate(member1);

        data = esnMgr.getMemberData(member2,true);
        set = getConnectionSet(member2.getId());
        if (set == null) {
            set = new HashSet<String>();
        } else {
            set = new HashSet<String>(set);
        }
        set.add(member1.getId());
        data.setConnectionSet(set);

        // If both members are members of JCMS (not contacts) then we also
        // establish a following relation between member2 and member1
        if (!onlyConnection) {
            set = getFollowingSet(member2.getId());
            if (set == null) {
                set = new HashSet<String>();
            } else {
                set = new HashSet<String>(set);
            }
            set.add(member1.getId());
            data.setFollowingSet(set);
        }
        data.performUpdate(member2);

    }

    /**
     * Removes the connection relation between two members
     * 
     * @param member1
     * @param member2
     * @param deleteOrphanContact
     */
    protected void disconnectMember(Member member1, Member member2, boolean deleteOrphanContact) {
        if (member1 == null || member2 == null) {
            return;
        }

        // Without the extra flag getMemberData may return null, and that side is then left
        // unchanged.
        MemberData data = esnMgr.getMemberData(member1);
        if (data != null) {
            Set<String> followings = data.getFollowingSet();
            if (followings != null) {
                Set<String> newSet = new HashSet<String>(followings);
                newSet.remove(member2.getId());
                data.setFollowingSet(newSet);
            }
            Set<String> connections = data.getConnectionSet();
            if (connections != null) {
                Set<String> newSet = new HashSet<String>(connections);
                newSet.remove(member2.getId());
                // If deleteOrphanContact is TRUE and member1 is an orphan contact,
                // we drop the complete data/contact
                if (deleteOrphanContact && member1.isContact() && Util.isEmpty(newSet)) {
                    member1.performDelete(null);
                } else {
                    data.setConnectionSet(newSet);
                    data.performUpdate(member1);
                }
            }
        }

        data = esnMgr.getMemberData(member2);
        if (data != null) {
            Set<String> followings = data.getFollowingSet();
            if (followings != null) {
                Set<String> newSet = new HashSet<String>(followings);
                newSet.remove(member1.getId());
                data.setFollowingSet(newSet);
            }
            Set<String> connections = data.getConnectionSet();
            if (connections != null) {
                Set<String> newSet = new HashSet<String>(connections);
                newSet.remove(member1.getId());
                // If deleteOrphanContact is TRUE and member2 is an orphan contact,
                // we drop the complete data/contact
                if (deleteOrphanContact && member2.isContact() && Util.isEmpty(newSet)) {
                    member2.performDelete(null);
                } else {
                    data.setConnectionSet(newSet);
                    data.performUpdate(member2);
                }
            }
        }
    }

    /**
     * Gets all Ids related to the given id by a connection relation
     * 
     * @param memberId
     * @return a Set of Id directly related to the param by a connection relation
     */
    protected Set<String> getConnectionSet(String memberId) {
        return getRelationSet(connectionNetwork, memberId);
    }

    /**
     * Gets all Ids related to the given id by a following relation
     * 
     * @param memberId
     * @return a Set of Id directly related to the param by a following relation
     */
    protected Set<String> getFollowingSet(String memberId) {
        return getRelationSet(followingNetwork, memberId);
    }

    private Set<String> getRelationSet(Map<String,Set<String>> relationNetwork, String memberId) {
        if (memberId == null) {
            return null;
        }
        return relationNetwork.get(memberId);
    }

    /**
     * Gets all Member related to the given Member by a connection relation
     * 
     * @param member
     * @return the connection Member Set of the param
     */
    protected Set<Member> getConnectionSet(Member member) {
        return getRelationSet(connectionNetwork, member);
    }

    /**
     * Gets all Member related to the given Member by a following relation
     * 
     * @param member
     * @return the following Member Set of the param
     */
    protected Set<Member> getFollowingSet(Member member) {
        return getRelationSet(followingNetwork, member);
    }

    /**
     * Gets all Member related to the given Member by a follower relation
     * 
     * @param member
     * @return the follower Member Set of the param
     */
    protected Set<Member> getFollowerSet(Member member) {
        return getRelationSet(followerNetwork, member);
    }

    private Set<Member> getRelationSet(Map<String,Set<String>> relationNetwork, Member member) {
      	if (member == null) {
        		return null;
      	}
      	Set<String> relationSet = relationNetwork.get(member.getId());
      	Set<Member> memberSet = JcmsUtil.idCollectionToDataSet(relationSet, Member.class);
      	return memberSet;
    }

    /**
     * Gets all Member relating to the given Member with connection relation
     * 
     * @param member
     * @param withContacts false to remove the contacts from the result
     * @return a Set of Member related to the param with connection relation
     */
    protected Set<Member> getConnectionSet(Member member, boolean withContacts) {
        if (withContacts) {
            return getConnectionSet(member);
        }

        Set<Member> set = getConnectionSet(member);

        if (set != null) {
            Iterator<Member> ite = set.iterator();
            while (ite.hasNext()) {
                if (ite.next().isContact()) {
                    ite.remove();
                }
            }
        }
        return set;
    }

    /**
     * Gets the number of Ids that have a connection relation with a given Id
     * 
     * @param memberId
     * @return
     */
    protected int getConnectionCount(String memberId) {
        return getRelationCount(connectionNetwork, memberId);
    }

    /**
     * Gets the number of Ids that have a following relation with a given Id
     * 
     * @param memberId
     * @return
     */
    protected int getFollowingCount(String memberId) {
        return getRelationCount(followingNetwork, memberId);
    }

    /**
     * Gets the number of Ids that have a follower relation with a given Id
     * 
     * @param memberId
     * @return
     */
    protected int getFollowerCount(String memberId) {
        return getRelationCount(followerNetwork, memberId);
    }

    private int getRelationCount(Map<String,Set<String>> relationNetwork, String memberId) {
        if (memberId == null) {
            return 0;
        }

        Set<String> set = relationNetwork.get(memberId);
        Set<Member> memberSet = JcmsUtil.idCollectionToDataSet(set, Member.class);
        // Only ids that resolve to enabled members are counted, so this can be lower than the raw
        // set size used by the ratio methods.
        JcmsUtil.applyDataSelector(memberSet, new Member.EnabledSelector());
        return Util.getSize(memberSet);
    }

    /**
     * Gets the number of member relating to the given member with connection relation
     * 
     * @param member
     * @return
     */
    protected int getConnectionCount(Member member) {
        if (member == null) {
            return 0;
        }
        return getConnectionCount(member.getId());
    }

    /**
     * Makes member to follow the given followed member
     * @param member
     * @param followed
     */
    protected void followMember(Member member, Member followed) {
        if(member == null || followed == null) {
            return;
        }

        MemberData data = esnMgr.getMemberData(member,true);
        Set<String> set = getFollowingSet(member.getId());
        if(set == null) {
            set = new HashSet<String>();
        } else {
            set = new HashSet<String>(set);
        }

        set.add(followed.getId());

        data.setFollowingSet(set);
        data.performUpdate(member);

        // Sent only after the following has been written.
        sendFollowerNotification(member, followed);
    }

    private void sendFollowerNotification(Member follower, Member followed) {
        // Off unless jcmsplugin.esn.follower-notification is set to true.
        if (!channel.getBooleanProperty("jcmsplugin.esn.follower-notification", false)) {
            return;
        }


        new AlertBuilder(Alert.Level.INFO,
                "jcmsplugin-esn",
                MemberNetwork.FOLLOW_ALERT,
                null,
                follower).sendAlert(followed);
    }

    /**
     * Makes member to stop following the given followed member
     * @param member
     * @param followed
     */
    protected void unfollowMember(Member member, Member followed) {
        if(member == null || followed == null) {
            return;
        }

        MemberData data = esnMgr.getMemberData(member,true);
        Set<String> set = getFollowingSet(member.getId());
        // A member with no following set has nothing to remove, so no update is written.
        if(set == null) {
            return;
        }

        set = new HashSet<String>(set);

        set.remove(followed.getId());
        data.setFollowingSet(set);
        data.performUpdate(member);
    }

    /**
     * Returns the number of Member followed by the given member
     * @param member
     * @return
     */
    protected int getFollowingCount(Member member) {
        if (member == null) {
            return 0;
        }
        return getFollowingCount(member.getId());
    }

    /**
     * Returns the number of member following given member
     * @param member
     * @return
     */
    protected int getFollowerCount(Member member) {
        if (member == null) {
            return 0;
        }
        return getFollowerCount(member.getId());
    }

    protected Set<Member> getCommonConnectionSet(Member member1, Member member2) {
        return getCommonRelationSet(connectionNetwork, member1, member2);
    }

    protected Set<Member> getCommonFollowingSet(Member member1, Member member2) {
        return getCommonRelationSet(followingNetwork, member1, member2);
    }

    protected Set<Member> getCommonFollowerSet(Member member1, Member member2) {
        return getCommonRelationSet(followerNetwork, member1, member2);
    }

    /**
     * Gets the common relation Members between member1 and member2
     * 
     * @param member1
     * @param member2
     * @return
     */
    private Set<Member> getCommonRelationSet(Map<String,Set<String>> relationMap, Member member1, Member member2) {
        if(member1 == null || member2 == null) {
            return null;
        }

        String member1Id = member1.getId();
        String member2Id = member2.getId();
        // A member compared with itself yields null rather than its own relations.
        if(member1Id.equals(member2Id)) {
          return null;
        }

        Set<String> set = Util.interSet(relationMap.get(member1Id), relationMap.get(member2Id));
        // member2 itself is never reported as a common relation.
        set.remove(member2.getId());
        return JcmsUtil.idCollectionToDataSet(set, Member.class);
    }

    protected Set<Member> getOtherConnectionSet(Member member1, Member member2) {
      return getOtherRelationSet(connectionNetwork, member1, member2);
    }


    protected Set<Member> getOtherFollowingSet(Member member1, Member member2) {
      return getOtherRelationSet(followingNetwork, member1, member2);
    }


    protected Set<Member> getOtherFollowerSet(Member member1, Member member2) {
      return getOtherRelationSet(followerNetwork, member1, member2);
    }

    /**
     * Returns the set of all other members than member2 related to member1. i.e
     * all relatedSet1 / relatedSet2
     *
     * @param member1
     * @param member2
     * @return
     */
    private Set<Member> getOtherRelationSet(Map<String,Set<String>> relationMap, Member member1, Member member2) {
      if(member1 == null) {
        return null;
      }
      // Without a distinct member2, the whole relation set of member1 is returned.
      if(member2 == null) {
        return getRelationSet(relationMap, member1);
      }

      String member1Id = member1.getId();
      String member2Id = member2.getId();
      if(member1Id.equals(member2Id)) {
        return getRelationSet(relationMap, member1);
      }

      Set<String> set = Util.subSet(relationMap.get(member1Id), relationMap.get(member2Id));
      set.remove(member2.getId());
      return JcmsUtil.idCollectionToDataSet(set, Member.class);
    }

    /**
     * Returns true if the two given members are related through connection relation
     * 
     * @param member1
     * @param member2
     * @return
     */
    protected boolean isConnected(Member member1, Member member2) {
        return isInRelation(connectionNetwork, member1, member2);
    }

    /**
     * @param member1
     * @param member2
     * @return true if member1 follows member2
     */
    protected boolean isFollowing(Member member1, Member member2) {
        return isInRelation(followingNetwork, member1, member2);
    }

    /**
     * @param member1
     * @param member2
     * @return true if member1 is followed by member2
     */
    protected boolean isFollowed(Member member1, Member member2) {
      return isInRelation(followerNetwork, member1, member2);
    }

    private boolean isInRelation(Map<String,Set<String>> relationNetwork, Member member1, Member member2) {
      if(member1 == null || member2 == null) {
        return false;
      }

      if(Util.isEmpty(member1.getId()) || Util.isEmpty(member2.getId())) {
        return false;
      }

      Set<String> set = relationNetwork.get(member1.getId());
      if(set == null) {
        return false;
      }

      return set.contains(member2.getId());
    }

    /**
     * Returns the mean of {@link MemberData#getConnectionSet()}
     */
    protected double getConnectionRatio() {
        // The mean is taken over members that have an entry, counting raw ids. Entries emptied by
        // removals still count in the divisor. Example: sets of sizes 2, 1 and 0 give 3 / 3 = 1.0.
        int size = Util.getSize(connectionNetwork);
        if(size == 0) {
          return 0;
        }

        int count = 0;
        for(Iterator<Set<String>> it = connectionNetwork.values().iterator(); it.hasNext(); ) {
          count += Util.getSize(it.next());
        }

        return (double)count/size;
    }

    /**
     * Returns the mean of {@link MemberData#getFollowingSet()}
     */
    protected double getFollowingRatio() {
        int size = Util.getSize(followingNetwork);
        if(size == 0) {
          return 0;
        }

        int count = 0;
        for(Iterator<Set<String>> it = followingNetwork.values().iterator(); it.hasNext(); ) {
            count += Util.getSize(it.next());
        }

        return (double)count/size;
    }

    /**
     * Returns the mean of followers for each member
     */
    protected double getFollowerRatio() {
        int size = Util.getSize(followerNetwork);
        if(size == 0) {
          return 0;
        }

        int count = 0;
        for(Iterator<Set<String>> it = followerNetwork.values().iterator(); it.hasNext(); ) {
            count += Util.getSize(it.next());
        }

        return (double)count/size;
    }

    /**
     * Returns a path between member1 and member2
     *
     * @param member1
     * @param member2
     * @return
     */
    protected List<Member> findPath(Member member1, Member member2) {
        if (member1 == null || member2 == null) {
            return null;
        }

        List<String> path = findPath(member1.getId(), member2.getId());
        List<Member> connections = new ArrayList<Member>();
        if (path != null) {
            Member member;
            // Ids are mapped back in path order. The first is member1 and, when it is reached, the
            // last is member2.
            for (String id : path) {
                member = channel.getMember(id);
                connections.add(member);
            }
        }

        return connections;
    }

    protected List<String> findPath(String id1, String id2) {
        if (id1 == null || id2 == null) {
            return null;
        }

        if (id1.equals(id2)) {
            return Util.getArrayList(new String[] {id1});
        }

        Map<String,String>   prev = new HashMap<String,String>();
        ObjectIntTreeMap dist = new ObjectIntTreeMap();
        String v;
        int alt, d;

        dist.put(id1, 0);
        // Dijkstra over the connection graph, with every edge weighing 1. dist holds only the
        // tentative distances of frontier nodes. A node leaves dist once it is settled, so getMin
        // never picks it again. q is a copy because settled ids are removed from it while
        // connectionNetwork stays as it is.
        Set<String> q = new HashSet<String>(connectionNetwork.keySet()); // copy to allow to modify
        Set<String> cnxs;
        while(Util.notEmpty(q)) {
            v = getMin(dist);
            if (v == null) {
                break;
            }

            d = dist.getInt(v, INFINITY);
            if (d == INFINITY && v.equals(id2)) {
                break;
            }


            q.remove(v);
            dist.remove(v);
            if (id2.equals(v)) {
                break;
            }
            
            Member member = channel.getMember(v);
            // Contacts and unknown ids are settled but never expanded. A path can therefore end at
            // a contact but never pass through one.
            if (member == null || member.isContact()) {
                continue; // We don't use contacts to find path
            }

            cnxs = connectionNetwork.get(v);
            if (cnxs == null) {
                break;
            }

            for(String s: cnxs) {
                if(!q.contains(s)) {
                  continue;
                }

                alt = d+1; // As there is no weight
                if (alt < dist.getInt(s, INFINITY)) {
                    dist.put(s, alt);
                    prev.put(s, v);
                }
            }
        }

        // Example: with A-B and B-C, A settles at 0, then B gets 1 with prev A and C gets 2 with
        // prev B. Walking back from C yields [A, B, C]. When id2 is never reached, prev has no
        // entry for it and the result is just [id1].
        return getList(id1, id2, prev);
    }

    private List<String> getList(String id1, String id2, Map<String,String>   prev) {
        String u = id2;
        List<String> subPath = new ArrayList<String>();
        while(prev.get(u) != null) {
            subPath.add(0, u);
            u = prev.get(u);
        }

        subPath.add(0, id1);
        return subPath;
    }

    private String getMin(ObjectIntTreeMap weightedNode) {
        String min = null;
        int alt = INFINITY;
        int dist;
        for(String node : (Set<String>) (Set) weightedNode.keySet()) {
            dist = weightedNode.getInt(node, INFINITY);
            if(dist < alt) {
                min = node;
                alt = dist;
            }
        }

        return min;
    }

    /**
     * Returns the ids of the members reachable from the given member within two
     * levels of connection or following, except the member itself, his
     * connections, the excluded ids and the members already requested for a
     * connection.
     * 
     * @param dummy
     * @param toExclude if not <code>null</code> the Set of id excluded from
     * suggestions
     * @return
     */
    private Set<String> findConnectionSuggestionSet(Member dummy, Set<String> toExclude) {
        String dummyId = dummy.getId();
        int maxDepth = 2;
        Set<String> suggestions = new HashSet<String>();

        Map<String,Integer> deepCnx = getDeepConnectionMap(dummyId, maxDepth);
        if(deepCnx != null) {
          suggestions.addAll(deepCnx.keySet());
        }

        Map<String,Integer> deepFol = getDeepFollowingMap(dummyId, maxDepth);
        if(deepFol != null) {
          suggestions.addAll(deepFol.keySet());
        }

        // Null, not an empty set, means no suggestion, and findConnectionSuggestionList passes it
        // on.
        if(suggestions.isEmpty()) {
          return null;
        }

        Set<String> cnxSet = getConnectionSet(dummyId);
        suggestions = Util.subSet(suggestions, cnxSet);
        // The deep maps always contain the start id at depth 0, so it is removed here along with
        // the existing connections.
        suggestions.remove(dummyId);
        if (toExclude != null) {
            suggestions = Util.subSet(suggestions, toExclude);
        }

        if(Util.isEmpty(suggestions)) {
          return null;
        }

        Set<String> set = new HashSet<String>();
        boolean isConnReqEnable = esnMgr.isConnectionRequestEnabled();
        for(String mbrId: suggestions) {
            // Store only the mbrId which hasn't received Connexion request
            // from dummy
          if(isConnReqEnable) {
            if (esnMgr.getMemberConnectionRequest(dummyId, mbrId) != null) {
                continue;
            }
          }

          set.add(mbrId);
        }

        return set;
    }

    protected List<Member> findConnectionSuggestionList(Member dummy, int max, Set<String> toExclude) {
        // No member or a max below 1 returns null, the same as having no suggestion.
        if (dummy == null || max < 1) {
            return null;
        }

        Set<String> suggestionIdSet = findConnectionSuggestionSet(dummy, toExclude);
        if(suggestionIdSet == null) {
          return null;
        }

        List<Member> suggestions = new ArrayList<Member>(suggestionIdSet.size());
        int i = 0;
        // The iteration order of the HashSet decides which members fill the max slots. Ids that no
        // longer resolve are skipped without using a slot.
        for(String id: suggestionIdSet) {
            Member member = channel.getMember(id);
            if(member == null) {
              continue;
            }

            suggestions.add(member);
            if(++i >= max) {
              break;
            }
        }

        return suggestions;
    }

    /**
     * Returns the ids reachable from the given member through connection
     * relations, mapped to their distance (at most maxDepth).
     * 
     * @param memberId the Member where the 0 value is assigned
     * @param maxDepth the maximal distance
     */
    protected Map<String,Integer> getDeepConnectionMap(String memberId, int maxDepth) {
        return getDeepRelationMap(connectionNetwork, memberId, maxDepth);
    }

    /**
     * Returns the ids reachable from the given member through following
     * relations, mapped to their distance (at most maxDepth).
     * 
     * @param memberId the member with the distance zero
     * @param maxDepth the maximal distance
     */
    protected Map<String,Integer> getDeepFollowingMap(String memberId, int maxDepth) {
        return getDeepRelationMap(followingNetwork, memberId, maxDepth);
    }

    /**
     * Returns the ids reachable from the given member through follower
     * relations, mapped to their distance (at most maxDepth).
     * 
     * @param memberId the member with the distance zero
     * @param maxDepth the maximal distance
     */
    protected Map<String,Integer> getDeepFollowerMap(String memberId, int maxDepth) {
        return getDeepRelationMap(followerNetwork, memberId, maxDepth);
    }

    protected Map<String,Integer> getDeepRelationMap(Map<String,Set<String>> relationNetwork, String memberId, int maxDepth) {
      // A null id or a negative depth yields null. maxDepth 0 yields only the start id, which is
      // always present with depth 0.
      if(memberId == null || maxDepth < 0) {
        return null;
      }

      Map<String,Integer> map = new HashMap<String,Integer>();
      getDeepRelationMapVisitor(relationNetwork, map, memberId, maxDepth, 0);

      return map;
    }

    private void getDeepRelationMapVisitor(Map<String,Set<String>> relationNetwork, Map<String,Integer> map, String memberId, int maxDepth, int currDepth) {
      if(currDepth > maxDepth) {
        return;
      }
      // There is no visited set. A node is reached again along every path of length up to
      // maxDepth, and only its smallest depth is kept. Cost grows with the fan-out raised to
      // maxDepth. Example: with symmetric A-B and maxDepth 2, A is visited at 0 and again at 2,
      // and stays at 0.
      if(currDepth < Util.toInt(map.get(memberId), INFINITY)) {
        map.put(memberId, currDepth);
      }

      Set<String> set = relationNetwork.get(memberId);
      if(set == null) {
        return;
      }
      for(String id: set) {
        getDeepRelationMapVisitor(relationNetwork, map, id, maxDepth, currDepth+1);
      }
    }

    /**
     * @param member
     * @param accounts
     * @param contacts
     * @param maxDepth
     * @return the map of Members from the member's connections Tree modulo the degree of closeness between them
     */
    protected Map<Member,Integer> getConnectionCloud(Member member, boolean accounts, boolean contacts, int maxDepth) {
      if(member == null || maxDepth < 1) {
        return null;
      }

      ObjectIntTreeMap degrees = getConnectionCloudSizeMap(member, accounts, contacts, maxDepth);
      int min = degrees.getMin();
      int max = degrees.getMax();

      // Positive value
      float step =  (max - min) / (float) CLOUD_LEVELS;
      int value;
      Map<Member,Integer> map = new TreeMap<Member,Integer>(Member.getNameComparator());
      for(Member m: (Set<Member>) (Set) degrees.keySet()) {
        value = degrees.getInt(m, 0);
        if(value == 0) {
          continue;
        }

        // Levels run from 1 at min to CLOUD_LEVELS + 1 at max. Example: min 2 and max 12 give step
        // 2, so closeness 7 maps to ceil(5 / 2) + 1 = 4 and closeness 12 maps to 6. When min
        // equals max, step is 0 and 0 / 0f is NaN. The int cast of its ceiling is 0, so every
        // member gets level 1.
        map.put(m, (int) Math.ceil((value - min) / step) + 1);
      }

      return map;
    }

    private ObjectIntTreeMap getConnectionCloudSizeMap(Member member, boolean accounts, boolean contacts, int maxDepth) {
      ObjectIntTreeMap degrees = new ObjectIntTreeMap();

      Member mbr;
      int value;
      String memberId = member.getId();
      for(String id: getDeepConnectionMap(memberId, maxDepth).keySet()) {
        mbr = channel.getMember(id);
        // The central member is in the deep map at depth 0 and is skipped by identity.
        if(mbr == null || mbr == member) {
          continue;
        }
        if(!accounts && mbr.isAccount()) {
          continue;
        }
        if(!contacts && mbr.isContact()) {
          continue;
        }

        value = getCloseness(member, mbr);
        // Members that share nothing with the central member get no entry, so every stored value
        // is non-zero.
        if(value == 0) {
          continue;
        }

        degrees.put(mbr, value);
      }

      return degrees;
    }

    /**
     * Returns an integer value representing the closeness between
     * member and otherMember
     * <ul>
     * <li>The number of common connection the two members have.</li>
     * <li>The number of common following the two members have.</li>
     * <li>The number of common {@link MemberCategories} between them.</li>
     * <li>The number of common {@link Workspace} between them.</li>
     * <li>The number of common calendar events between them.</li>
     * </ul>
     *
     * @param member the origin of the closeness
     * @param otherMember
     * @return an int value representing the closeness from member to member2
     */
    protected int getCloseness(Member member, Member otherMember) {
        if(member == null || otherMember == null) {
            return 0;
        }

        long start = System.nanoTime();
        
        // 1. Common Connection
        Set<Member> commonConnecitonSet = getCommonConnectionSet(member, otherMember);
        int commonCnxCount = 0;
        int commonContactCnxCount = 0;
        if (commonConnecitonSet != null) {
        	// The loop only runs when at least one of the two coefficients is positive; otherwise
        	// both counts stay 0.
        	if( (memberClosenessCoefficient > 0 || contactClosenessCoefficient > 0)) {
              for(Member m: commonConnecitonSet) {
                if (m == null) {
                  // Might occur when the Member have not been found
                  continue;
                }
                if(m.isContact()) {
                  commonContactCnxCount++;
                } else {
                  commonCnxCount++;
                }
              }
        	}
        }
        
        if (logger.isTraceEnabled()) {
          logger.trace("1. Common connection: " + (System.nanoTime() - start) + " ns");
          start = System.nanoTime();
        }

        // 2. Common Following
        int commonFollowingCount = 0;
        // Unlike the other factors, followings are counted for any non-zero coefficient, negative
        // ones included.
        if (this.followingClosenessCoefficient != 0) {
        	commonFollowingCount = Util.getSize(getCommonFollowingSet(member, otherMember));
        }
        if (logger.isTraceEnabled()) {
          logger.trace("2. Common followings: " + (System.nanoTime() - start) + " ns");
          start = System.nanoTime();
        }

        // 3. Common MemberCategories
        int commonMemberCategoriesCount = 0;
        MemberCategories memberCat1 = esnMgr.getMemberCategories(member);
        MemberCategories memberCat2 = esnMgr.getMemberCategories(otherMember);
        if(memberCat1 != null && memberCat2 != null && categoryClosenessCoefficient > 0) {
          commonMemberCategoriesCount = Util.getSize(Util.interSet(memberCat1.getCategorySet(),
                                                                   memberCat2.getCategorySet()));
        }
        if (logger.isTraceEnabled()) {
          logger.trace("3. Common categories: " + (System.nanoTime() - start) + " ns");
          start = System.nanoTime();
        }

        // 4. Common collaborative workspaces
        int commonCollaborativeSpace = this.workspaceClosenessCoefficient == 0 ? 0 : getCommonCollaborativeSpaceSet(member, otherMember);
        if (logger.isTraceEnabled()) {
          logger.trace("4. Common collaborative spaces: " + (System.nanoTime() - start) + " ns");
          start = System.nanoTime();
        }
        
        // 5. Common calendar events
        int commonCalendarEvent = this.eventClosenessCoefficient == 0 ? 0 : getCommonCalendarEventSet(member, otherMember);
        if (logger.isTraceEnabled()) {
          logger.trace("5. Common calendar event: " + (System.nanoTime() - start) + " ns");
          start = System.nanoTime();
        }
        
        // Result
        int result =  (this.memberClosenessCoefficient      * commonCnxCount
        
                      + this.contactClosenessCoefficient    * commonContactCnxCount

                      + this.followingClosenessCoefficient  * commonFollowingCount
                       
                      + this.categoryClosenessCoefficient   * commonMemberCategoriesCount
                    
                      + this.workspaceClosenessCoefficient  * commonCollaborativeSpace
                     
                      + this.eventClosenessCoefficient      * commonCalendarEvent);
        // Example with every coefficient at 1: 2 common accounts, 1 common contact, 3 common
        // followings, no category, 1 workspace and no event give 2 + 1 + 3 + 0 + 1 + 0 = 7.
        // Negative coefficients lower the sum. A result of 0 makes getConnectionCloudSizeMap leave
        // the member out.
        return result;
    }

    /**
     * Returns the common workspace between the two given member
     * 
     * @param member1
     * @param member2
     * @return collaborative space common to both members
     */
    private int getCommonCollaborativeSpaceSet(Member member1, Member member2) {

        // Only workers are compared, and closed or non-collaborative spaces do not count.
        if(member1 == null || member2 == null || !member1.isWorker() || !member2.isWorker()) {
            return 0;
        }

        int result = 0;
        Set<Workspace> spaceSet = member1.getWorkspaceSet();
        if(spaceSet == null) {
            return 0;
        }

        for(Iterator<Workspace> it = spaceSet.iterator(); it.hasNext(); ) {
            Workspace space = it.next();
            if (space.isClosed() || !space.isCollaborativeSpace()) {
                continue;
            }

            if (space.getMemberSet().contains(member2)) {
                result++;
            }

        }

        return result;
    }


    /**
     * Returns the calendar event common to the two given member
     * @param member1
     * @param member2
     * @return common calendar event between member1 and member2
     */
    private int getCommonCalendarEventSet(Member member1, Member member2) {
        // Loads every calendar event and filters it twice, so the cost grows with the total number
        // of events.
        Set events = channel.getDataSet(AbstractCalendarEvent.class);
        events =  JcmsUtil.select(events, new AbstractCalendarEvent.CalendarEventAttendeeSelector(member1), null);
        events =  JcmsUtil.select(events, new AbstractCalendarEvent.CalendarEventAttendeeSelector(member2), null);

        return Util.getSize(events);
    }

    protected boolean isConnectionMapEnabled() {
      return cmdLineTemplate != null;
    }

    /**
     * Generates a map of member's connections. An imagemap (image) % (html map) is returned.
     *
     * @param member the member to start the graph with
     * @param withAccounts true if connected JCMS users must be included
     * @param withContacts true is connected <em>other</em> contacts must be included
     * @param maxDepth Number of recursive level to include
     * @param lang the language of the tooltips
     * @return String representing the html generated code for the map
     */
    protected String generateConnectionMap(Member member,
                                           boolean withAccounts,
                                           boolean withContacts,
                                           int maxDepth, 
                                           String lang) {
      
      File gvFile = null;
      if (!isConnectionMapEnabled()) {
        return null;
      }

      try {
        // Old images are purged before each new one is made. An image is kept for at least 60
        // seconds so the page that embeds it can still load it.
        cleanGraphImageDir();
  
        gvFile = File.createTempFile("esnConnexionMap", ".gv");
        generateGraphFile(gvFile, member, withAccounts, withContacts, maxDepth, lang);
  
        // Launch system graphviz executable to re-layout graph
        generateGraphImage(gvFile);

        // Move image to a HTTP accessible location in a temporary directory
        File gvGifFile = new File(gvFile.toString() + ".gd.png");
        // The .gd.png and .cmapx names depend on the configured dot options producing those
        // outputs next to the .gv file.
        String imagePath = GRAPH_IMAGE_DIR + gvGifFile.getName();
        IOUtil.moveFile(gvGifFile, new File(channel.getRealPath(imagePath)));
  
        StringBuffer result = new StringBuffer(1024);
        result.append("<img border='0' src='" + imagePath + "' USEMAP='#connectionGraph' />");
        File gvCMapxFile = new File(gvFile.toString() + ".cmapx");
        includeImageMap(result, gvCMapxFile);
  
        // Clean temp files
        if(!this.dotKeepFile) {
          // The .cmapx file is always deleted by includeImageMap; only the .gv source may be kept,
          // through the keep-file property.
          gvFile.delete();
        }
  
        return result.toString();
      } catch (Exception e) {
          logger.error("An exception occured while generating connectionMap for " + member, e);
          return null;
      } finally {
        if (gvFile != null) {
          new File(gvFile.toString() + ".gd.png").delete();
          new File(gvFile.toString() + ".cmapx").delete();
          if (!this.dotKeepFile) {
            gvFile.delete();
          }
        }
      }

    }

    /**
     * Removes all old image (created more than 60 seconds) in this
     * image directory
     */
    private void cleanGraphImageDir() {
      File path = new File(channel.getRealPath(GRAPH_IMAGE_DIR));
      File[] files = path.listFiles();
      // listFiles returns null when the directory does not exist or cannot be read.
      if (files == null) {
        return;
      }

      long now = System.currentTimeMillis();
      for (File f: files) {
        long age = now - f.lastModified();
        // If the file has not been modified for 60 secondes, then, we remove it
        if (age > 60000) {
          f.delete();
        }
      }
    }

    /**
     * Generates the real layout image of the graph using GraphViz library
     *
     * @param gvFile File containing the raw content of the graph
     * @throws InterruptedException
     * @throws IOException
     */
    private void generateGraphImage(File gvFile) throws InterruptedException, IOException {
      String[] cmd  = new String[cmdLineTemplate.length + 1];
      System.arraycopy(cmdLineTemplate, 0, cmd, 0, cmdLineTemplate.length);
      // The graph file is always the last argument, after the -O appended by initCmdLine.
      cmd[cmd.length - 1] = gvFile.toString();

      if(logger.isDebugEnabled()) {
        logger.debug("Run " + Util.join(cmd, " "));
      }

      ProcessExecutor executor = new ProcessExecutor(cmd);
      executor.setName("ESNMemberNetwork");
      int ret = executor.execute().getExitValue();
      // A non-zero exit only logs a warning and does not throw.
      if (ret != 0) {
        logger.warn("An error occured while generating the image of the graph, exit=" + ret + ". cmd=" + Util.join(cmd, " "));
      }
    }


    /**
     * Includes the raw image map content (given as a temporary file) into the given result
     *
     * @param result StringBuffer where to include the image map
     * @param gvCMapxFile File containing raw html content of the image map
     * @throws IOException
     */
    private void includeImageMap(StringBuffer result, File gvCMapxFile) throws IOException {
      BufferedInputStream fIn = null;
      try {
        fIn = new BufferedInputStream(new FileInputStream(gvCMapxFile));
        ByteArrayOutputStream headerBos = new ByteArrayOutputStream();
        IOUtil.copy(fIn, headerBos);
        // Read as UTF-8, the same encoding the .gv input is written in.
        result.append(headerBos.toString("UTF-8"));

        fIn.close();
        headerBos.close();
        gvCMapxFile.delete();
      } finally {
        IOUtil.closeQuietly(fIn);
      }
    }

    /**
     * Writes the raw version of the generated graph into the given file
     *
     * @param file Le fichier dans lequel écrire le graphe
     * @param member le membre qui sera utilisé comme centre du graphe
     * @param withAccounts boolean indiquant si les comptes doivent être ajoutés au graphe
     * @param contacts boolean indiquant si les contacts doivent être ajoutés au graphe
     * @param maxDepth Le niveau maximal d'extension du graphe
     * @param lang la langue des info-bulles
     * @throws IOException
     */
    private void generateGraphFile(File file, Member member, boolean withAccounts, boolean contacts, int maxDepth, String lang) throws IOException {
      Writer out = null;
      try {
        // Fill temporary writer with GraphVix raw data
        String graph = generateGraph(member, withAccounts, contacts, maxDepth, lang);
        StringReader in = new StringReader(graph);

        // Written as UTF-8; includeImageMap reads dot's map output with the same encoding.
        out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
        IOUtil.copy(in, out);
        in.close();
        out.close();
      } finally {
        IOUtil.closeQuietly(out);
      }
    }

    /**
     * Generates the raw content of the graph
     *
     * @param member le membre initiateur du graphe
     * @param withAccounts boolean indiquant si les comptes doivent être ajoutés au graphe
     * @param contacts boolean indiquant si les contacts doivent être ajoutés au graphe
     * @param maxDepth Le niveau maximal d'extension du graphe
     * @param lang la langue des info-bulles
     * @return String une représentation raw du graphe
     */
    protected String generateGraph(Member member, boolean withAccounts, boolean contacts, int maxDepth, String lang) {
        if(member == null || maxDepth < 1) {
          // Without a central member, or with maxDepth below 1, the whole network is drawn
          // instead.
          return generateGraph(withAccounts, contacts, lang);
        }

        StringBuffer result = new StringBuffer(1024 * 10);
        beginGraph(result);

        Map<String,Integer> idLevelMap = getDeepConnectionMap(member.getId(), maxDepth);
        Set<Member> memberSet = new HashSet<Member>();
        Member m;
        for(Iterator<String> it = idLevelMap.keySet().iterator(); it.hasNext(); ) {
            m = channel.getMember(it.next());
            if(m == null) {
              continue;
            }

            // The central member is kept even when it is an account and accounts are excluded.
            if (!withAccounts && m.isAccount() && m != member) {
                continue;
            }

            if (!contacts && m.isContact()) {
              continue;
            }

            memberSet.add(m);
        }

        Set<Member> seen = new HashSet<Member>();
        Set<Member> subConnectionSet;
        int level;
        for(Member subMember: memberSet) {

            // Add subMember to the graph
            level = idLevelMap.get(subMember.getId());
            addGraphNode(result, member, subMember, withAccounts, contacts, level, lang);
            seen.add(subMember);

            subConnectionSet = getConnectionSet(subMember);
            // Connections outside memberSet are dropped, so filtered members get no edges.
            subConnectionSet = Util.interSet(subConnectionSet, memberSet);
            for (Member connection: subConnectionSet) {
                // An edge is drawn only from a member to one not yet seen, so each symmetric
                // connection appears once.
                if (seen.contains(connection)) {
                    continue;
                }
                addGraphEdge(result, member, subMember, connection);
            }
        }

        endGraph(result);
        return result.toString();
    }

    protected String generateGraph(boolean withAccounts, boolean contacts, String lang) {
        StringBuffer result = new StringBuffer(1024 * 4);
        beginGraph(result);

        Member relatedMember;
        Member relatedMember2;
        Set<String> seen = new HashSet<String>();
        Set<String> idSet2;
        for(Iterator<Map.Entry<String,Set<String>>> entries = connectionNetwork.entrySet().iterator(); entries.hasNext(); ) {
            Map.Entry<String,Set<String>> e = entries.next();

            // Add relatedMember to the graph
            relatedMember = channel.getMember(e.getKey());
            seen.add(e.getKey());
            if (relatedMember == null) {
                continue;
            }
            // Every node is drawn at level 0, so all of them get the first color of the palette.
            addGraphNode(result, null, relatedMember, withAccounts, contacts, 0, lang);

            // Add the link between relatedMember and connectionMember
            idSet2 = e.getValue();
            for (String id: idSet2) {
                // Ids already handled as a key were drawn with their own edges, so each symmetric
                // pair gets one edge.
                if (seen.contains(id)) {
                    continue;
                }

                relatedMember2 = channel.getMember(id);
                if(relatedMember2 == null) {
                    continue;
                }

                if (!withAccounts && relatedMember2.isAccount()) {
                  continue;
                }

                if(!contacts && relatedMember2.isContact()) {
                  continue;
                }

                addGraphEdge(result, null, relatedMember, relatedMember2);
            }
        }

        endGraph(result);
        return result.toString();
    }

    /**
     * Add the starting lines of the graph to result
     *
     * @param result StringBuffer ou sera ajoutée la description du graphe
     */
    private void beginGraph(StringBuffer result) {
        result.append("graph connectionGraph {\n");
        result.append("\toverlap=scale;\n");
        result.append("\tsplines=true;\n");
        result.append("\tnode [color=black, fontname=helvetica, fontsize=12]\n");
    }

    /**
     * Add the last lines of the graph description to result
     *
     * @param result StringBuffer ou sera ajoutée la description du graphe
     */
    private void endGraph(StringBuffer result) {
        result.append("}\n");
    }

    /**
     * Adds a node for the Member <code>relatedMember</code> to the graph
     *
     * @param result StringBuffer où ajouter la définition du noeud
     * @param centralMember le membre central du graphe
     * @param relatedMember le membre lié au membre central
     * @param withAccount Un boolean indiquant s'il faut ajouter les noeuds relatifs aux comptes
     * @param contacts Un boolean indiquant s'il faut ajouter les noeuds relatifs aux contacts
     * @param level le niveau auquel se trouve le membre dans le graphe
     * @param lang the language of the tooltip
     */
    private void addGraphNode(StringBuffer result, Member centralMember, Member relatedMember, boolean withAccount, boolean contacts, int level, String lang) {
        String name        = encodeForGraph(relatedMember.getFullName());
        String jobTitle    = encodeForGraph(relatedMember.getJobTitle());
        String organization = encodeForGraph(relatedMember.getOrganization());
        String color       = getColor(relatedMember, level);
        StringBuffer node  = new StringBuffer(512);

        // Compte ?
        if (!withAccount && relatedMember.isAccount() && relatedMember != centralMember) {
            return;
        }

        boolean contact = relatedMember.isContact();
        if (!contacts && contact) {
          return;
        }

        String imgPath = null;
        if(relatedMember.hasPhoto()) {
          String photo = Util.getString(relatedMember.getPhoto(), "images/daldator/layout/silhouette.jpg");
          imgPath = ThumbnailTag.buildThumbnail(photo, PhotoSize.TINY.getWidth(), PhotoSize.TINY.getHeight(), "images/daldator/layout/silhouette.jpg");
          imgPath = channel.getRealPath(imgPath);

        }
        node.append("fillcolor=\"" + color + "\", ");
        if (relatedMember == centralMember) {
            String tooltip = JcmsUtil.glp(lang, "jcmsplugin.esn.lbl.connections.map.tt.profile", new Object[] {name});
            node.append("tooltip=\"" + tooltip + "\", ");
            if (contact) {
              node.append("shape=note, style=\"filled\", ");
            } else {
              node.append("shape=box, style=\"filled,rounded\", ");
            }

            node.append("fillcolor=\"" + color + "\", color=blue, label=<");
            node.append("<TABLE BORDER='0' CELLBORDER='0' CELLSPACING='0'>");

            if(relatedMember.hasPhoto()) {
              node.append("<TR><TD><IMG SRC='" + imgPath + "'/></TD></TR>");
            }

            node.append("<TR><TD><FONT>" + XmlUtil.normalize(name) + "</FONT></TD></TR>");

            if (contact && Util.notEmpty(organization)) {
                node.append("<TR><TD><FONT POINT-SIZE='10'>" + XmlUtil.normalize(organization) + "</FONT></TD></TR>");
            }

            if (Util.notEmpty(jobTitle)) {
                node.append("<TR><TD><FONT POINT-SIZE='10'>" + XmlUtil.normalize(jobTitle) + "</FONT></TD></TR>");
            }

            node.append("</TABLE>");
            node.append(">");

            node.append(", URL=\"" + relatedMember.getDisplayUrl(null) + "\"");
            // Nodes are keyed by their encoded full name, and addGraphEdge uses the same encoding
            // for its ends. Members sharing a full name share one node.
            result.append("\t\"" + name + "\" [" + node + "]\n");

        } else {
          String tooltip = JcmsUtil.glp(lang, "jcmsplugin.esn.lbl.connections.map.tt.map", new Object[] {encodeForGraph(relatedMember.getFullName())});
            node.append("tooltip=\"" + tooltip + "\", style=\"filled,rounded\", color=\"#DDDDDD\", ");
            if (contact && Util.notEmpty(organization)) {
              node.append("label=<");
              node.append("<TABLE BORDER='0' CELLBORDER='0' CELLSPACING='0' TOOLTIP='Cliquez pour consulter la fiche du membre'>");
              node.append("<TR><TD>" + XmlUtil.normalize(name) + "</TD></TR>");
              if (Util.notEmpty(organization)) {
                  node.append("<TR><TD><FONT POINT-SIZE='10'>" + XmlUtil.normalize(organization) + "</FONT></TD></TR>");
              }

              node.append("</TABLE>");
              node.append(">, ");
            }

            boolean isConnected = esnMgr.isConnected(relatedMember, centralMember);
            if (isConnected) {
              if (contact) {
                node.append("shape=note");
              } else {
                node.append("shape=box, label=<");
                node.append("<TABLE BORDER='0' CELLBORDER='0' CELLSPACING='0'>");
                if (imgPath != null) {
                  node.append("<TR><TD><IMG SRC='" + imgPath + "'/></TD></TR>");
                }
                node.append("<TR><TD><FONT color='black'>" + XmlUtil.normalize(name) + "</FONT></TD></TR>");
                node.append("</TABLE>");
                node.append(">");
              }
            } else {
              if (contact) {
                node.append("shape=note");
              } else {
                node.append("shape=box, label=<");
                node.append("<TABLE BORDER='0' CELLBORDER='0' CELLSPACING='0'>");
                if (imgPath != null) {
                  node.append("<TR><TD><IMG SRC='" + imgPath + "'/></TD></TR>");
                }
                node.append("<TR><TD><FONT color='black'>" + XmlUtil.normalize(name) + "</FONT></TD></TR>");
                node.append("</TABLE>");
                node.append(">");
              }
            }

            String url = ServletUtil.getUrlWithUpdatedParam(channel.getCurrentServletRequest(), "connectionMapMid", relatedMember.getId());
            node.append(", URL=\"" + url + "\"");
            result.append("\t\"" + name + "\" [" + node + "]\n");
        }
    }

    /**
     * Adds the edge between the given members to the graph
     *
     * @param result
     * @param centralMember
     * @param member1
     * @param member2
     */
    private void addGraphEdge(StringBuffer result, Member centralMember, Member member1, Member member2) {
        String name1 = encodeForGraph(member1.getFullName());
        String name2 = encodeForGraph(member2.getFullName());
        String attribut =  "";

        if(member1 != centralMember && member2 != centralMember) {
            attribut = " [color=\"#DDDDDD\"] ";
        } else {
            attribut = " [color=blue, penwidth=1.5]";
        }


        result.append("\t\"" + name1 + "\" -- \"" + name2 + "\"" + attribut + "\n");
    }

    String[] memberColors = new String[]{"#FDCC8A", 
                                         "#EBF5FF",
                                         "#F9F9F9",
                                         "#FCFCFC",
                                         "#FFFFFF",};
    String[] contactColors = new String[]{"#FDCC8A", 
                                          "#DBFFB3",
                                          "#F9F9F9",
                                          "#FCFCFC",
                                          "#FFFFFF",};



     /**
     * Renvoie une couleur pour le membre en fonction de son type (membre ou contact) et de la distance entre lui et le membre centrale du graphe
     *
     * @param m Le membre pour lequel calculer la couleur
     * @param level Le niveau du membre dans le graphe
     * @return String la couleur
     */
    private String getColor(Member m, int level) {
      if (m.isContact()) {
          // Levels above 4 share the last palette entry, matching the five-entry arrays. Example:
          // level 7 uses index 4.
          int colorIdx = level > 4 ? 4 : level;
          return contactColors[colorIdx];
      } else {
          int colorIdx = level > 4 ? 4 : level;
          return memberColors[colorIdx];
      }
    }

    /**
     * Applique un encodage particulier au texte passé en paramètre afin qu'il soit correctement affiché dans l'image générée par GraphViz
     *
     * @param text Le texte à encoder
     * @return String le texte encodé
     */
    private String encodeForGraph(String text) {
      // Accents are stripped before HTML encoding. Only &amp; is turned back into &, and other
      // entities stay encoded.
      return HttpUtil.encodeForHTML(Util.unaccentuate(text)).replaceAll("&amp;", "&");
    }

}
