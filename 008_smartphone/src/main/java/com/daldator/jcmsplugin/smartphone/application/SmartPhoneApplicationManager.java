/*
 * Gives the mobile view of the platform's applications: it resolves each application's mobile URL,
 * narrows the member's launcher to mobile-enabled shortcuts, adds up notification badges, and
 * builds extra entries from service-mapping properties. Mobile state lives in two shortcut
 * extra-data keys, which SmartPhoneApplicationMappingChannelListener writes at startup and the
 * methods here read. The single instance is created eagerly and registers itself with the channel,
 * so initProperties runs again on each property reload. Badge counting runs one task per shortcut
 * on other threads, and each task opens and closes its own Hibernate session.
 */
package com.daldator.jcmsplugin.smartphone.application;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.application.ApplicationManager;
import com.daldator.jcms.application.json.Application;
import com.daldator.jcms.application.json.ApplicationLauncher;
import com.daldator.jcms.application.json.ApplicationLauncherTab;
import com.daldator.jcms.db.HibernateUtil;
import com.daldator.jcms.mention.MentionManager;
import com.daldator.jcms.policy.PolicyManager;
import com.daldator.jcms.shortcut.AbstractShortcut;
import com.daldator.jcms.shortcut.ApplicationMenuBadge;
import com.daldator.jcms.shortcut.ShortcutPolicyFilter;
import com.daldator.jcmsplugin.smartphone.service.DefaultSmartPhoneService;
import com.daldator.jcmsplugin.smartphone.service.SmartPhoneService;
import com.daldator.util.JProperties;
import com.daldator.util.JPropertiesListener;
import com.daldator.util.LangProperties;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class SmartPhoneApplicationManager implements JPropertiesListener {

    private static final Logger LOGGER = Logger.getLogger(MentionManager.class);

    /**
     * Extra data for registring url for the mobile application
     */
    public static final String EXTRADATA_SHORTCUT_MOBILE_URL = "extra.Shortcut.jcmsplugin.smartphone.mobile-url";

    /**
     * Extra data telling whether the application is available on mobile
     */
    public static final String EXTRADATA_SHORTCUT_MOBILE_AVAILABLE = "extra.Shortcut.jcmsplugin.smartphone.mobile-available";

    /**
     * Properties under this prefix name a shortcut id in the key suffix and hold that shortcut's
     * mobile URL as the value.
     */
    public static final String SHORTCUT_MAPPING_PROP_PREFIX = "jcmsplugin.smartphone.shortcut-mapping.";
    /**
     * Switch for the startup migration of the mapping properties; if it is absent, the migration
     * runs.
     */
    public static final String SHORTCUT_MIGRATE_PROP        = "jcmsplugin.smartphone.shortcut.migrate";

    /**
     * Extra data for registring url for the mobile application
     */
    private static final String SHORTCUT_MOBILE_URL_EXTRA_DATA_KEY = EXTRADATA_SHORTCUT_MOBILE_URL;

    /**
     * Singleton
     */
    private static final SmartPhoneApplicationManager SINGLETON = new SmartPhoneApplicationManager();

    /**
     * 
     * @return manager instance
     */
    public static SmartPhoneApplicationManager getInstance() {
        return SINGLETON;
    }

    /**
     * private contructor for singleton
     */
    private SmartPhoneApplicationManager() {
        // Registering with the channel here means the single instance follows property reloads
        // from the moment it is created.
        init();
    }

    /**
     * init manager
     */
    private void init() {
        initProperties();
        Channel.getChannel().addPropertiesListener(this);
    }

    @Override
    public void propertiesChange(JProperties properties) {
        // Called by the channel whenever its properties are reloaded.
        initProperties();
    }

    private void initProperties() {
        // NOOP
    }

    /**
     * return the mobile url for the application. Mobile url is stored in extra data. If not return the web application url
     * 
     * @param application
     * @return the mobile url of the the application.
     */
    public String getApplicationMobileUrl(Application application, Locale locale) {
        // Returns an empty string, never null, when the application or its shortcut is missing.
        if (application == null) {
            return "";
        }

        AbstractShortcut shortcut = (AbstractShortcut) Channel.getChannel().getData(application.getShortcutId());

        if (shortcut == null) {
            return "";
        }

        String mobileUrl = shortcut.getExtraData(SHORTCUT_MOBILE_URL_EXTRA_DATA_KEY);

        // With no mobile URL in extra data, the shortcut's web URL for the given locale is
        // returned instead.
        if (Util.isEmpty(mobileUrl)) {
            return shortcut.getUrl(locale);
        }

        return mobileUrl;
    }

    /**
     * Return true if shortcut direct on external
     * 
     * @param shortcut
     * @return
     */
    public boolean isExternalApp(AbstractShortcut shortcut, Member member) {
        if (shortcut == null) {
            return false;
        }

        // A shortcut that points to a publication is always treated as internal.
        if (shortcut.getPub() != null) {
            return false;
        }

        String url = shortcut.getUrl(member.getLocale());
        String channelUrl = Channel.getChannel().getUrl();

        if (url.startsWith("http") && !url.startsWith(channelUrl)) {
            return true;
        } else if (url.startsWith(channelUrl)) {
            return false;
        }

        return false;
    }

    public ApplicationLauncher getMobileApplications(Member member) {
        // Starts from the member's full launcher and rebuilds its tabs instead of editing them.
        ApplicationLauncher appLuncher = ApplicationManager.getInstance().getApplicationLauncher(member);
        ApplicationLauncher mobileAppLauncher = new ApplicationLauncher();
        List<ApplicationLauncherTab> mTabs = new ArrayList<>();

        for (ApplicationLauncherTab tab : appLuncher.getTabs()) {
            // Keeps an application only if its shortcut still exists and its mobile-available flag
            // parses as true; a missing or unparseable flag counts as false.
            List<Application> mobileApps = tab.getApplications().stream()
                                                                .filter(a -> {
                                                                    AbstractShortcut shortcut = Channel.getChannel()
                                                                                                       .getData(AbstractShortcut.class,
                                                                                                                a.getShortcutId());
                                                                    return shortcut != null
                                                                           && Util.toBoolean(shortcut.getExtraData(EXTRADATA_SHORTCUT_MOBILE_AVAILABLE),
                                                                                             false);
                                                                })
                                                                .collect(Collectors.toList());
            // Tabs keep their name and order and are added even when no mobile application is
            // left, so they may be empty.
            ApplicationLauncherTab mTab = new ApplicationLauncherTab();
            mTab.setName(tab.getName());
            mTab.setApplications(mobileApps);

            mTabs.add(mTab);
        }

        mobileAppLauncher.setTabs(mTabs);

        return mobileAppLauncher;
    }

    public ApplicationMenuBadge getApplicationMenuBadge(Member member) {
        // Shortcut policy filters configured on the platform
        Set<ShortcutPolicyFilter> applicationBadges = PolicyManager.getPolicyFiltersMap()
                                                                   .get("shortcut-policy-filter");
        // Returns null when no filters are registered under the shortcut policy key.
        if (Util.isEmpty(applicationBadges)) {
            return null;
        }

        // Calculate badges in independant threads
        List<ApplicationMenuBadge> mobileAppBadges = applicationBadges.stream()
                                                                      .filter(appBadge -> ApplicationManager.getInstance()
                                                                                                            .isApplicationInstalled(appBadge.getShortcut(),
                                                                                                                                    member))
                                                                      .filter(appBadge -> Util.toBoolean(appBadge.getShortcut()
                                                                                                                 .getExtraData(EXTRADATA_SHORTCUT_MOBILE_AVAILABLE),
                                                                                                         false))
                                                                      .map(appBadge -> CompletableFuture.supplyAsync(() -> {
                                                                          // Each task runs on a worker thread, so it opens a
                                                                          // session there and closes it in finally, even when
                                                                          // the badge computation throws.
                                                                          HibernateUtil.getSession();
                                                                          try {
                                                                              return appBadge.getApplicationMenuBadge(member);
                                                                          } finally {
                                                                              HibernateUtil.closeSession();
                                                                          }
                                                                      }))
                                                                      .collect(Collectors.toList()).stream()
                                                                      .map(CompletableFuture::join)
                                                                      .collect(Collectors.toList());
        // Collecting every future before joining starts all tasks first; joining inside one lazy
        // stream would run them one after another. A task that fails makes join throw, and then
        // the whole call fails.
        ApplicationMenuBadge mobileAppMenuBadge = new ApplicationMenuBadge();
        // Calculate global badge values
        mobileAppBadges.stream().forEach(badge -> {
            // Null badges from filters are ignored.
            if (badge != null) {
                // Counts are summed and the highest level is kept; badges of 2 and 3 give a count
                // of 5 and the more severe of their two levels.
                mobileAppMenuBadge.setBadgeCount(mobileAppMenuBadge.getBadgeCount() + badge.getBadgeCount());
                mobileAppMenuBadge
                                  .setBadgeLevel(badge.getBadgeLevel().isGreaterThan(mobileAppMenuBadge.getBadgeLevel()) ? badge.getBadgeLevel()
                                                                                                                          : mobileAppMenuBadge.getBadgeLevel());
            }
        });

        // A total of zero returns null, the same result as having no filters.
        if (mobileAppMenuBadge.getBadgeCount() == 0) {
            return null;
        }

        return mobileAppMenuBadge;

    }

    /**
     * Inner class holding url, icon and label for an entry built from the service-mapping
     * properties.
     */
    public class ApplicationMobile {
        private String url;
        private String icon;
        private String label;

        public ApplicationMobile(String url, String icon, String label) {
            this.url   = url;
            this.icon  = icon;
            this.label = label;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getIcon() {
            return icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public List<ApplicationMobile> getAdditionalApplications(Member loggedMember, String userLang) {
        Channel channel = Channel.getChannel();

        // Loading is on unless the property is explicitly false.
        if (!channel.getBooleanProperty("jcmsplugin.smartphone.load-service-mapping", true)) {
            return Collections.emptyList();
        }

        // Each key under this prefix maps to the name of another property, and that property holds
        // a service class name.
        LangProperties langProperties = channel.getProperties("jcmsplugin.smartphone.service-mapping.");
        List<ApplicationMobile> mapping = new ArrayList<>();

        for (Map.Entry<String, String> entry : (Set<Map.Entry<String, String>>) (Set) langProperties.entrySet()) {
            // Keys ending in ".icon" hold icons for their sibling entries, and an entry whose
            // named property is empty has no class to load, so both are skipped.
            if (entry.getKey().endsWith(".icon") || Util.isEmpty(channel.getProperty(entry.getValue(), ""))) {
                continue;
            }

            SmartPhoneService service = null;

            try {
                // Loads the class by name and calls its String constructor with the property name.
                // Any failure leaves service null.
                Class<SmartPhoneService> c = (Class<SmartPhoneService>) (channel.getClass(channel.getProperty(entry.getValue(),
                                                                                                              "")));
                service = c.getConstructor(String.class)
                           .newInstance(entry.getValue());
            } catch (Throwable th) {
                // NOOP : if service can not be instanciated => use default service
            }

            if (service == null) {
                // Falls back to the default service built from the same property name.
                service = new DefaultSmartPhoneService(entry.getValue());
            }
            // Only services enabled for the current request context are listed.
            if (service.isEnabled(channel.getCurrentJcmsContext())) {
                // The icon is read from the entry key plus ".icon"; an entry with key K takes its
                // icon from property "K.icon", or "" if that property is not set.
                mapping.add(new ApplicationMobile(service.getUrl(),
                                                  channel.getProperty(entry.getKey() + ".icon", ""),
                                                  service.getLabel(userLang)));
            }
        }

        return mapping;
    }

    /**
     * 
     * @param shortcut
     * @return the mobile url of a shortcut
     */
    public String getShortcutMobileUrl(AbstractShortcut shortcut) {
        // Unlike getApplicationMobileUrl, this returns null for a missing shortcut and does not
        // fall back to the web URL.
        if (shortcut == null) {
            return null;
        }
        return shortcut.getExtraData(SHORTCUT_MOBILE_URL_EXTRA_DATA_KEY);
    }

    public void setShortcutMobileUrls() {
    }
}
