package com.daldator.jcmsplugin.smartphone.pushNotification;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.auth.oauth2.GoogleCredentials;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.ResourceHelper;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.alert.AlertChannel;
import com.daldator.jcms.alert.AlertManager;
import com.daldator.jcms.alert.AlertRule;
import com.daldator.jcms.result.Result;
import com.daldator.jcmsplugin.smartphone.SmartPhoneManager;
import com.daldator.util.JProperties;
import com.daldator.util.Util;

import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.stream.Collectors;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class JPushServiceImpl implements JPushService {

  private static final Logger LOG = Logger.getLogger(JPushServiceImpl.class);

  // OS types
  public enum OS {
    android, ios;
  }

  private static String fcmProjectID;

  private static String fcmBaseUrl;

  private static boolean encryptNotifications;

  private static GoogleCredentials googleCredential;

  private static final String MESSAGING_SCOPE = "https://www.googleapis.com/auth/firebase.messaging";

  private static final String[] SCOPES = { MESSAGING_SCOPE };

  public static final String MESSAGE_KEY = "message";

  private Channel channel = Channel.getChannel();

  private static final int MAX_NOTIFICATION_ID = 2147483647;

  private int lastNotificationId = 0;

  private String cipherKey;

  private String cipherTransformation;

  private String cipherAlgo;

  private SecretKey secretKey;

  /**
   * Initializes the constants of the plugin and loads the Google credentials
   */
  @Override
  public void init(JProperties properties) {
    try {
      String firebaseAccountPath = Channel.getChannel().getRealPath(ResourceHelper.getFirebaseAccount());
      try (FileInputStream fis = new FileInputStream(firebaseAccountPath)) {
        GoogleCredentials cred = GoogleCredentials.fromStream(fis);
        googleCredential = cred.createScoped(Arrays.asList(SCOPES));
      }

    } catch (IOException e) {
      LOG.debug(e.getMessage());
    }

    fcmProjectID = properties.getProperty("jcmplugin.smartphone.jpush.fcm.project-id");
    fcmBaseUrl = properties.getProperty("jcmplugin.smartphone.jpush.fcm.base-url", "https://fcm.googleapis.com");
    encryptNotifications = channel.getBooleanProperty("jcmplugin.smartphone.notification.encrypt", false);

    cipherKey = channel.getProperty("channel.security.message-encryption-options.key", "");
    cipherTransformation = Util.toString(channel.getProperty("channel.security.message-encryption-options.transformation", "AES/ECB/PKCS5Padding"), "");
    cipherAlgo = Util.toString(StringUtils.substringBefore(cipherTransformation, "/"), "");
    if (existCipherInfo()) {
      secretKey = new SecretKeySpec(cipherKey.getBytes(), cipherAlgo);
    }
  }

  /**
   * Refresh a {@link GoogleCredentials}.
   *
   * @return an access token value string
   * @throws IOException
   */
  private static String getAccessToken() throws IOException {
    String refreshToken = "";

    if (googleCredential != null) {
      googleCredential.refreshIfExpired();
      if (googleCredential.getAccessToken() != null) {
        refreshToken = googleCredential.getAccessToken().getTokenValue();
      }
    }
    return refreshToken;
  }

  /**
   * Open a {@link HttpURLConnection} with required parameters to send verifiable POST request according to Firebase.
   *
   * @return {@link HttpURLConnection}
   *
   * @throws IOException
   */
  private static HttpURLConnection getConnection() throws IOException {
    // [START use_access_token]
    String url = "/v1/projects/" + fcmProjectID + "/messages:send";
    URL firebaseMessagingUrl = new URL(fcmBaseUrl + url);
    HttpURLConnection httpURLConnection = (HttpURLConnection) firebaseMessagingUrl.openConnection();
    httpURLConnection.setRequestProperty("Authorization", "Bearer " + getAccessToken());
    httpURLConnection.setRequestProperty("Content-Type", "application/json; UTF-8");
    return httpURLConnection;
    // [END use_access_token]
  }

  /**
   * Create a message complying with Firebase rules for iOS. Uses the account recipient, its badge .. to create a payload with
   * "notification" and "data" fields
   *
   * @param a
   *          : The Alert to build
   * @param token
   *          : deviceId registered in the BDD
   * @return
   */
  private JsonObject buildiOSMessage(Alert a, String token) {
    //Get the basic Data
    String title = a.getTitle();
    String messageText = a.getShortDescription();
    messageText = removeUrl(messageText);

    //Get the Alert data
    AlertManager am = AlertManager.getInstance();
    int badge = am.getUnreadAlertCount(a.getRecipient());
    Alert.Level level = am.getMaxUnreadAlertLevel(a.getRecipient());
    //We check if the current alert has a greater level than the Max level Found in the DB
    Alert.Level maxLevel = a.getLevel().isGreaterThan(level) ? a.getLevel() : level;

    //"notification" field definition
    JsonObject notification = createBasicNotification(title, messageText);

    //"data" field definition
    JsonElement data = buildAndroidNotification(a, token);
    ((JsonObject) data).addProperty("maxLevel", maxLevel.getLabel(Channel.getChannel().getLanguage())); //used to get alert level max
    ((JsonObject) data).addProperty("unreadAlertCount", badge + 1 + ""); //used for the number badge on mobile App
    ((JsonObject) data).addProperty("count", badge + 1 + ""); //"count" property is required in the payload in order to increate the badge number on the dock icon with auto update on the app
    ((JsonObject) data).addProperty("alertId", a.getId()); //id de l'alerte

    //"message" field definition
    JsonObject message = new JsonObject();
    message.add("notification", notification);
    message.add("data", data);
    message.addProperty("token", token);

    //Top level "message" definition
    JsonObject globalMessage = new JsonObject();
    globalMessage.add(MESSAGE_KEY, message);
    return globalMessage;
  }

  /**
   * Send a message to Firebase for delivery.
   *
   * @param message
   *          : The Json Message to send
   * @param di
   *          : The DeviceInfos targeted
   * @param m
   *          : The Member recipient to get his token
   * @throws IOException
   */
  private void sendMessage(JsonObject message, DeviceInfos di, Member m) throws IOException {
    HttpURLConnection connection = getConnection();
    try {
    connection.setDoOutput(true);
    DataOutputStream outputStream = new DataOutputStream(connection.getOutputStream());
    outputStream.write(message.toString().getBytes(StandardCharsets.UTF_8));
    outputStream.flush();
    outputStream.close();

    int responseCode = connection.getResponseCode();
    if (responseCode == 200) {
      String response = inputstreamToString(connection.getInputStream());
      LOG.debug("Message sent to Firebase for delivery, response:");
      LOG.debug(response);
    } else {
      // [START handle_error]
      switch (responseCode) {
      case 404:
      case 400:
        //the device Id is invalid, we need to remove it from the DB
        LOG.debug("delete invalid deviceId for memberId: " + m.getId());
        SmartPhoneManager.getInstance().deleteDeviceId(m, di.getDeviceId(), di.getDeviceOs(), di.getDeviceModel());
        break;
      case 401:
        LOG.warn("FCM HTTP error code 401 : APNs certificate was invalid or missing.");
        break;
      case 503:
        LOG.warn("FCM HTTP error code 503 : " + "The server is overloaded.");
        break;
      default:
        LOG.debug("Unable to send message to Firebase. FCM Code error: " + responseCode);
      }
      if (LOG.isDebugEnabled()) {
        String errorString = inputstreamToString(connection.getErrorStream());
        LOG.debug(errorString);
      }
      // [END handle_error]
    }
    } finally {
      connection.disconnect();
    }
  }

  /**
   * Creates the payload which sets parameters to override globally for the application. It includes the app internal badge number.
   *
   * @param unreadAlertNb
   *          : The total number of unread alerts
   * @return
   */
  private static JsonObject buildApsOverridePayload(int unreadAlertNb) {

    JsonObject aps = new JsonObject();
    aps.addProperty("badge", unreadAlertNb);
    aps.addProperty("mutable-content", 1);
    aps.addProperty("sound", "default");
    JsonObject apsOverridePayload = new JsonObject();
    apsOverridePayload.add("aps", aps);
    return apsOverridePayload;
  }

  /**
   * Creates the payload which sets parameters to override Android specific options :
   * <ul>
   * <li>unreadAlertCount, used by the App to show the badge number on top of the app item in the dock</li>
   * <li>alertId, used by the App to mark as read the alert opened through the notification</li>
   * <li>android_channel_id</li>
   * </ul>
   *
   * @param a
   *          : The current alert
   * @return
   */
  public JsonObject buildAndroidNotification(Alert a, String token) {
    //Get the basic Data
    String title = a.getTitle();
    String messageText = a.getShortDescription();
    messageText = removeUrl(messageText);

    //Get the Alert data
    AlertManager am = AlertManager.getInstance();
    //badge = number of unread alerts
    int badge = getBadgeUnreadAlertCount(a.getRecipient()) ;
    //We check if there is a greater alert in the DB than the alert currently sent.
    Alert.Level level = am.getMaxUnreadAlertLevel(a.getRecipient());
    Alert.Level maxLevel = a.getLevel().isGreaterThan(level) ? a.getLevel() : level;

    //data field
    JsonObject data = createBasicNotification(title, messageText);

    data.addProperty("maxLevel", maxLevel.getLabel(Channel.getChannel().getLanguage())); //used for popover level 
    data.addProperty("android_channel_id", "JMobile_DEFAULT_CHANNEL_ID"); //android notification channel
    data.addProperty("unreadAlertCount", String.valueOf(badge+1)); //used for the number badge on mobile App
    data.addProperty("alertId", a.getId()); //The current alert id to open the alert
    data.addProperty("force-start", "0");
    data.addProperty("content-available", "1"); // mandatory
    data.addProperty("no-cache", "0"); // mandatory
    data.addProperty("visibility", "1"); // mandatory
    data.addProperty("badge", String.valueOf(badge+1)); // dock icon badge on android
    data.addProperty("notId", String.valueOf(lastNotificationId++)); //we need a new notification id to get a new notification
    data.addProperty("sound", "default");
    if (encryptNotifications) {
      data.addProperty("secure", "true");
    }

    //Reseting the notification id if it is too big
    if (lastNotificationId == MAX_NOTIFICATION_ID) {
      lastNotificationId = 0;
    }

    return data;
  }

  /**
   *  GET DEFAULT message 
   *
   * @param a
   *          : The Alert to build
   * @param token
   *          : deviceId registered in the BDD
   * @return
   */
  private JsonObject builAndroidMessage(Alert a, String token) {

    /*
     * "data" field definition 
     */
    JsonElement osData = buildAndroidNotification(a, token);

    /*
     * "message" field definition 
     */
    JsonObject message = new JsonObject();
    message.add("data", osData);
    message.addProperty("token", token);

    /*
     * Top level "message" definition 
     */
    JsonObject notificationMessage = new JsonObject();
    notificationMessage.add(MESSAGE_KEY, message);

    return notificationMessage;
  }

  /**
   * Create a json message "data" only with properties required by jmobile plugin and send it to a device android
   *
   * @param a
   *          : The Alert to build
   * @param di
   *          : The DeviceInfos targeted
   */
  public void sendAndroidMessage(Alert a, DeviceInfos di) throws IOException {
    JsonObject message = builAndroidMessage(a, di.getDeviceId());
    JsonObject msg = (JsonObject) message.get(MESSAGE_KEY);
    message.add(MESSAGE_KEY, msg);
    sendMessage(message, di, a.getRecipient());
  }

  /**
   * Create a json message "messages" with a payload "notification" and send it to a device ios
   *
   * @param a
   *          : The Alert to build
   * @param di
   *          : The DeviceInfos targeted
   */
  public void sendiOSMessage(Alert a, DeviceInfos di) throws IOException {
    AlertManager am = AlertManager.getInstance();
    int unreadAlertNb = am.getUnreadAlertCount(a.getRecipient());
    JsonObject message = buildiOSMessage(a, di.getDeviceId());
    //get JsonObject message
    JsonObject msg = (JsonObject) message.get("message");
    // create JsonObjet "payload" and add value
    JsonObject payloads = new JsonObject();
    payloads.add("payload", buildApsOverridePayload(unreadAlertNb + 1));
    msg.add("apns", payloads);
    // add message in message Object
    message.add("message", msg);
    sendMessage(message, di, a.getRecipient());
  }

  /**
   * Transform an InputStream to a String
   *
   * @param stream
   * @return a String corresponding to the InputStream
   * @throws IOException
   */
  private static String inputstreamToString(InputStream stream) throws IOException {
    StringBuilder stringBuilder = new StringBuilder();
    Scanner scanner = new Scanner(stream);
    while (scanner.hasNext()) {
      stringBuilder.append(scanner.nextLine());
    }
    scanner.close();
    return stringBuilder.toString();
  }

  /**
   * Send a notification by FCM - Firebase
   *
   * @param alert
   *          : The Alert to send
   * @return Empty result if no error occurred
   */
  @Override
  public Result sendNotification(Alert alert) {

    //TODO find out best way to put errors in the Result class
    Result result = Result.success();
    Throwable t = null;

    String exceptionStr = null;

    ObjectMapper objMapper = new ObjectMapper();
    Member m = alert.getRecipient();
    String currentTokenObject = m.getExtraDBData("extradb.Member.jcmsplugin.smartphone.token");
    if (Util.notEmpty(currentTokenObject)) {
      try {

        List<DeviceInfos> devicesList = objMapper.readValue(currentTokenObject, new TypeReference<List<DeviceInfos>>() {
        });

        for (int i = 0; i < devicesList.size(); i++) {
          // get device Id
          String deviceOs = devicesList.get(i).getDeviceOs();
          String deviceId = devicesList.get(i).getDeviceId();
          DeviceInfos di = devicesList.get(i);
          try {
            switch (OS.valueOf(deviceOs)) {
            case android:
              sendAndroidMessage(alert, di);
              break;
            case ios:
              sendiOSMessage(alert, di);
              break;
            default:
              break;
            }
          } catch (IOException e) {
            LOG.warn("Could not send notification to a device of member " + m.getId() + " : " + e.getMessage());
          }
        }

      } catch (IOException e) {
        exceptionStr = "Could not call function to send alert : " + e.getMessage();
        LOG.debug(exceptionStr + " => remove extraDBData value", e);
        m.setExtraDBData("extradb.Member.jcmsplugin.smartphone.token", "");
      }
    }
    return result;
  }

  /**
   * Get number of unread prioritary alert for a member
   *
   * @param m
   *          : the Member to looking for
   * @return number of alert in database
   */
  protected int getBadgeUnreadAlertCount(Member m) {
    return AlertManager.getInstance().getUnreadAlertCount(m);
  }

  /**
   * Remove the URL from a String
   *
   * @param s
   *          : the String to clean up
   * @return String without URL
   */
  private static String removeUrl(String s) {
    Matcher matcher = SmartPhoneManager.getInstance().getPattern().matcher(s);
    while (matcher.find()) {
      s = s.replace(matcher.group(), "").trim();
    }
    return s;
  }

  /**
   * Gethe the list of type alert where the recipient have selected 'Jmobile channel'
   *
   * @param m
   *          : the Member to looking for
   * @return set of AlertRule where recipient select 'jmobile channel'
   */
  private Set<AlertRule> getJMobileChannelAlertType(Member m) {
    Set<AlertRule> filtred = null;
    Set<AlertRule> ars = m.getAlertRuleSet();
    AlertManager am = AlertManager.getInstance();
    AlertChannel chan = am.getAlertChannel("jmobile");
    if (Util.notEmpty(ars) && Util.notEmpty(chan)) {
      filtred = ars.stream().filter(e -> {
        if (Util.notEmpty(e)) {
          return e.containsAlertChannel(chan);
        }
        return false;
      }).collect(Collectors.toSet());
    }
    return filtred;
  }

  /** 
   * Get nb of type of alert where recipient have selected 'Jmobile channel'
   *
   * @param m
   *          : the Member to looking for
   * @return number of type in database
   */
  public int getCountJMobileChannelAlertType(Member m) {
    int count = 0;

    Set<AlertRule> filtred = getJMobileChannelAlertType(m);

    if (filtred != null) {
      if (AlertRule.toJSON(filtred) != null) {
        count = filtred.size();
      }
    }
    return count;
  }

  /**
   * Create the body message of a notification, encrypting it before if needed
   * 
   * @param title
   *          alert title
   * @param description
   *          alert short description
   * @return a json object corresponding to the body of the notification
   */
  public JsonObject createBasicNotification(String title, String description) {
    if(encryptNotifications && existCipherInfo()) {
    try {
      title = encryptMessage(title.getBytes());
      description = encryptMessage(description.getBytes());
    } catch (InvalidKeyException | NoSuchPaddingException | NoSuchAlgorithmException | BadPaddingException
        | IllegalBlockSizeException e) {
      LOG.warn("Could not encrypt notification message "+e);
      title = "";
      description = "";
    }
    }
    JsonObject dataNotification = new JsonObject();
    dataNotification.addProperty("title", title);
    dataNotification.addProperty("body", description);
    
    return dataNotification;
  }

  /**
   * Encrypt a message in base64 using the private key and cipher transformation of the channel
   * 
   * @param message
   * @return base64 String representing the encrypted data
   * @throws InvalidKeyException
   * @throws NoSuchPaddingException
   * @throws NoSuchAlgorithmException
   * @throws BadPaddingException
   * @throws IllegalBlockSizeException
   */
  public String encryptMessage(byte[] message)
      throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
    String encryptedMessage = "";
    Cipher cipher = Cipher.getInstance(cipherTransformation);
    cipher.init(Cipher.ENCRYPT_MODE, secretKey);

    encryptedMessage = Base64.encodeBase64String(cipher.doFinal(message));

    return encryptedMessage;
  }

  /**
   * Test if the cipher information (key, algorithm and transformation) is set
   * @return return true if the cipher information is existing, false otherwise
   */
  public boolean existCipherInfo() {
    return !(cipherKey.isEmpty() || cipherAlgo.isEmpty() || cipherTransformation.isEmpty());
  }
}
