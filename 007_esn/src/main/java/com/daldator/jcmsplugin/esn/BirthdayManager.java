/*
 * Singleton that reads whether birthday reminders are enabled from channel properties and re-reads
 * it whenever the properties change. processBirthdayReminder finds members whose date of birth
 * falls on today, tomorrow or the day one week ahead. Each day's lookup is a Hibernate query over
 * MemberProfile, OR-ing one day window per birth year in a configurable age range. One alert is
 * then sent to the union of those members' connections. Each recipient's content is built
 * separately, in HTML or plain text.
 */
package com.daldator.jcmsplugin.esn;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertBuilder;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.workspace.Workspace;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.DaldatorConstants;
import com.daldator.util.Util;

import generated.MemberProfile;

import java.text.DateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Class in charge of managing birthday reminders
 */
public class BirthdayManager implements JPropertiesListener, DaldatorConstants, ESNConstants {
  /**
   * Age bounds are read from channel properties on each query, falling back to MIN_AGE_DEFAULT and
   * MAX_AGE_DEFAULT.
   */
  private static final String MINIMUM_AGE_PROP = "jcmsplugin.esn.birthday-reminder.minimum-age";
  private static final String MAXIMUM_AGE_PROP = "jcmsplugin.esn.birthday-reminder.maximum-age";
  
  private static final Logger logger = Logger.getLogger(BirthdayManager.class);
  public static final String  ALERT_NAME = "birthday-reminder";
  public static final String DATE_OF_BIRTH_FIELD = "dateOfBirth";
  private static final int MIN_AGE_DEFAULT = 17;
  private static final int MAX_AGE_DEFAULT = 80;
  // Attributes 
  
  private boolean isEnabled = false;
  /**
   * Assigned before the constructor body runs, so init can already read properties and register
   * the listener.
   */
  private Channel channel = Channel.getChannel();
  
  private static final String BIRTHDAY_REMINDER_ENABLED_PROP = "jcmsplugin.esn.birthday-reminder.enabled";
  
  
  /**
   * Created eagerly when the class loads; construction reads the properties and subscribes to
   * property changes.
   */
  private static final BirthdayManager SINGLETON = new BirthdayManager();
  /**
   * Method in charge of retrieving the BirthdayManager instance
   */
  public static BirthdayManager getInstance() {
    return SINGLETON;
  }
  
  /**
   * Constructor
   */
  private BirthdayManager() {
    init();
  }
  
  private void init() {
    initProperties();
    channel.addPropertiesListener(this);
  }
  
  
  @Override
  public void propertiesChange(JProperties props) {
    // Re-reading on every properties change lets the enabled flag be switched without a restart.
    initProperties();
  }
  
  private void initProperties() {
    // Falls back to true, so reminders are on unless the property says otherwise.
    isEnabled = Util.toBoolean(channel.getProperty(BIRTHDAY_REMINDER_ENABLED_PROP), true);
  }


  public boolean isBirthdayReminderEnabled() {
    return isEnabled;
  }
  
  /**
   * Method in charge of processing the birthday reminder
   */
  public void processBirthdayReminder() {
    // Each run returns early when reminders are disabled or when this channel is not the main
    // leader, so only the main leader queries and sends.
    if (!isEnabled) {
      return;
    }
    
    if(!channel.isMainLeader()) {
      return;
    }
    
    // First process the birthday for specific dates
    Date jtoday = new Date();
    // Tomorrow and the day a week ahead are taken as now plus 86,400,000 ms (one day) and seven
    // times that. Only their calendar day matters, since getBirthdayMemberSet widens each to the
    // whole day.
    Date jtomo = new Date();
    jtomo.setTime(System.currentTimeMillis() + 86400000L );
    Date jatr = new Date();
    jatr.setTime(System.currentTimeMillis() + 86400000L * 7);
    Set todaySet = getBirthdayMemberSet(jtoday);
    Set tomorrowSet = getBirthdayMemberSet(jtomo);
    Set atrSet = getBirthdayMemberSet(jatr);

    // No alert is sent when no birthday falls on any of the three days.
    if(Util.isEmpty(todaySet) && Util.isEmpty(tomorrowSet) && Util.isEmpty(atrSet)) {
      return;
    }

    // jatr is passed so the week-ahead section can show its date.
    sendBirthdayReminder(todaySet, tomorrowSet, atrSet, jatr);
  }
  
  public Set<Member> getBirthdayMemberSet(Date date) {
    // No workspace or connection filter is applied here.
    return getBirthdayMemberSet(date, null, null);
  }
  
  public Set<Member> getBirthdayMemberSet(Date date, Workspace ws, Member loggedMember){
    // A null date yields null, as does a query without matches, so callers test with Util.isEmpty
    // rather than for an empty set.
    if (date == null) {
      return null;
    }

    ESNManager esnMgr = ESNManager.getInstance();
    Calendar today = Calendar.getInstance();
    today.setTime(date);
    // today and tomorrow become the start (00:00:00.000) and end (23:59:59.999) of the given
    // date's day. The getTime() calls between the set calls make Calendar recompute its fields
    // after each change.
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.getTime();
    today.set(Calendar.MINUTE, 0);
    today.getTime();
    today.set(Calendar.SECOND, 0);
    today.getTime();
    today.set(Calendar.MILLISECOND, 0);

    Calendar tomorrow = Calendar.getInstance();
    tomorrow.setTime(date);
    tomorrow.set(Calendar.HOUR_OF_DAY, 23);
    tomorrow.getTime();
    tomorrow.set(Calendar.MINUTE, 59);
    tomorrow.getTime();
    tomorrow.set(Calendar.SECOND, 59);
    tomorrow.getTime();
    tomorrow.set(Calendar.MILLISECOND, 999);
    // Year of the given date, from which the candidate birth years are derived.
    int currentYear = today.get(Calendar.YEAR);

    Criterion ageCriterion = null;
    int minimumAge = Util.toInt(channel.getProperty(MINIMUM_AGE_PROP), MIN_AGE_DEFAULT);
    int maxAge = Util.toInt(channel.getProperty(MAXIMUM_AGE_PROP), MAX_AGE_DEFAULT);
    // One between-restriction per birth year, OR-ed together: age holds the birth year currentYear
    // - i, and both ends of the day window are moved to that year. With the defaults 17 and 80
    // this gives 64 windows, from currentYear - 17 back to currentYear - 80. Members younger than
    // the minimum or older than the maximum therefore never match.
    for (int i = minimumAge ; i <= maxAge ; i++) {
      int age = currentYear - i;
      Calendar todayTheCalendar = Calendar.getInstance();
      todayTheCalendar.setTime(today.getTime());
      todayTheCalendar.set(Calendar.YEAR, age);
      Calendar tomorrowTheCalendar = Calendar.getInstance();
      tomorrowTheCalendar.setTime(tomorrow.getTime());
      tomorrowTheCalendar.set(Calendar.YEAR, age);
      Criterion personalCriterion = Restrictions.between(
          DATE_OF_BIRTH_FIELD, 
          todayTheCalendar.getTime(),
          tomorrowTheCalendar.getTime()
      );
      ageCriterion = HibernateUtil.buildOrCriterion(ageCriterion, personalCriterion);
    }

    // Cacheable query over MemberProfile; the author of each matching profile is the member
    // considered.
    Criteria c = HibernateUtil.getSession().createCriteria(MemberProfile.class).add(ageCriterion).setCacheable(true);
    List result = c.list();
    if (Util.isEmpty(result)) {
      return null;
    }
    Set resultSet = new HashSet();
    for(Object o : result) {
      MemberProfile mpl = (MemberProfile)o;
      Member author = mpl.getAuthor();
      // Profiles without an author, and disabled or contact accounts, are never reported.
      if (author == null || author.isDisabled() || author.isContact()){
        continue;
      }
      
      // Optional filters, each skipped when its argument is null: membership of ws, then a
      // connection to loggedMember.
      if(ws != null && !author.belongsToWorkspace(ws)) {
        continue;
      }
      
      if(loggedMember != null && !esnMgr.isConnected(loggedMember, author)) {
        continue;
      }
      
      resultSet.add(author);
    }
    
    return resultSet;
  }

  /**
   * Send Alert that remind a list of members connections's birthdays collected today, tomorow, next week
   */
  public void sendBirthdayReminder(final Set<Member> todaySet, final Set<Member> tomorowSet, final Set<Member> alterSet, final Date jalterweek) {
    // Members with a birthday on any of the three days; their connections become the recipients.
    Set targetSet = Util.unionSet(todaySet, tomorowSet, alterSet);

    Set recipientSet = getRecipientSet(targetSet);
    
    logger.info("Send " + Util.getSize(targetSet) + " (" + Util.getSize(todaySet) + "+" + Util.getSize(tomorowSet) + "+" + Util.getSize(alterSet) + ") birthday reminder to " + Util.getSize(recipientSet) + " members");
    
    // Each recipient gets a separate birthday-list parameter, built for that recipient in the
    // format the builder asks for; the parameter is left unset when the content is empty.
    AlertBuilder builder = new AlertBuilder(Alert.Level.INFO, "jcmsplugin-esn", ALERT_NAME) {
      @Override
      protected void addParams(Member target, Map<String, String> param, String format) {
        String content = getBirthdayContent(target, todaySet, tomorowSet, alterSet, jalterweek, format);
        
        if(Util.notEmpty(content)) {
          param.put("birthday-list", content);
        }
      }
      
      @Override
      public boolean isRecipient(Member target) {
        return getDescription(target) != null;
      }
    };

    builder.sendAlert(recipientSet);
  }

  /**
   * Gathers the connections of every birthday member via getConnectionSet(target, false); being a
   * set, it lists a recipient connected to several of them only once.
   */
  private Set<Member> getRecipientSet(Set<Member> targetSet) {
    Set targetConnectSet = new HashSet();

    ESNManager esnMgr = ESNManager.getInstance();
    for(Member target : targetSet) {
      targetConnectSet.addAll(esnMgr.getConnectionSet(target, false));
    }
    return targetConnectSet;
  }

  private String getBirthdayContent(Member recipient, Set<Member> todaySet, Set<Member> tomorowSet, Set<Member> alterSet, Date jalterweek, String format) {
    // Only the exact format "html" selects HTML; anything else, null included, gets plain text.
    if("html".equals(format)) {
      return getBirthdayContentHtml(recipient, todaySet, tomorowSet, alterSet, jalterweek);
    }

    return getBirthdayContentText(recipient, todaySet, tomorowSet, alterSet, jalterweek);
  }

  /**
   * One segment per non-empty set, in the order today, tomorrow, later; the first two are each
   * followed by " - ". The later segment's message receives jatr as a short date in the
   * recipient's locale. Unlike the HTML form, every member of each set is listed.
   */
  private String getBirthdayContentText(Member recipient, Set<Member> todaySet, Set<Member> tomorowSet, Set<Member> alterSet, Date jatr) {
    String lang = recipient.getLanguage();
    StringBuilder block = new StringBuilder();

    if(Util.notEmpty(todaySet)) {
      block   .append(JcmsUtil.glp(lang, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.today"))
        .append(" "+JcmsUtil.join(todaySet, ", ", lang))
        .append(" - ");
    }

    if(Util.notEmpty(tomorowSet)) {
      block   .append(JcmsUtil.glp(lang, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.tomorrow"))
        .append(" "+JcmsUtil.join(tomorowSet, ", ", lang))
        .append(" - ");
    }

    if(Util.notEmpty(alterSet)) {

      block   .append(JcmsUtil.glp(
                lang, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.later", 
                new Object[]{  DateFormat.getDateInstance(DateFormat.SHORT, recipient.getLocale()).format(jatr) }))
        .append(" "+JcmsUtil.join(alterSet, ", ", lang));
    }

    return block.toString();
  }

  /**
   * Up to three sections, of which only the later one passes a date to its title.
   */
  private String getBirthdayContentHtml(Member recipient, Set<Member> todaySet, Set<Member> tomorowSet, Set<Member> alterSet, Date jatr) {
    StringBuilder block = new StringBuilder();

    buildDayPart(block, todaySet,    recipient, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.today",    null);
    buildDayPart(block, tomorowSet,  recipient, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.tomorrow", null);
    buildDayPart(block, alterSet,    recipient, "alert.msg.jcmsplugin-esn.birthday-reminder.txt.later",    jatr);

    return block.toString();
  }

  /**
   * Builds one titled list for a day, leaving out the recipient and any member not connected to
   * the recipient. When no one remains, nothing is written, not even the title.
   */
  private void buildDayPart(StringBuilder block, Set<Member> daySet, Member toMember, String titleKey, Date jdate) {
    if(Util.isEmpty(daySet)) {
      return;
    }

    Locale locale = toMember.getLocale();
    String contextUrl = channel.getUrl();

    StringBuilder sb = new StringBuilder();
    for(Member member : daySet) {
      if(JcmsUtil.isSameId(member, toMember)) {
        continue;
      }

      if(!ESNManager.getInstance().isConnected(member, toMember)) {
        continue;
      }

      String mlink = member.getDisplayLink(locale, contextUrl);
      sb.append("<li>"+mlink+"</li>");
    }
    
    if(sb.length() > 0) {
      String title = "";
      // A given date is passed to the message in the recipient's full date format.
      if(jdate != null) {
        String sdate = DateFormat.getDateInstance(DateFormat.FULL, toMember.getLocale()).format(jdate);
        title = JcmsUtil.glp(toMember.getLanguage(), titleKey, new Object[] { sdate });
      } else {
        title = JcmsUtil.glp(toMember.getLanguage(), titleKey);
      }
      block.append("<p>"+title+"</p>").append("<ul>");
      block.append(sb);
      block.append("</ul>");
    }
  }
}
