/*
 * Accepts a multipart POST from the mobile app and mails it as feedback to the address in the
 * channel property jcmsplugin.smartphone.mobileapp.feedback.email. The constructor answers 401 to
 * unauthenticated callers and 500 when that property is empty. doPost parses the upload with
 * Commons FileUpload, builds a Feedback from the items and hands it to sendMail. sendMail renders
 * a JSP template and sends the result. A parsing error gives 400 and a mailing error gives 500.
 */
package com.daldator.jcmsplugin.smartphone.rest;

import com.daldator.jcms.Channel;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.Member;
import com.daldator.jcms.alert.Alert;
import com.daldator.jcms.mail.MailMessage;
import com.daldator.jcms.rest.JcmsRestResource;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.log4j.Logger;
import org.restlet.Context;
import org.restlet.data.Form;
import org.restlet.data.MediaType;
import org.restlet.data.Request;
import org.restlet.data.Response;
import org.restlet.data.Status;
import org.restlet.resource.Representation;
import org.restlet.resource.Variant;

public class FeedbackResource extends JcmsRestResource {

    /** Class logger */
    private static final Logger LOG = Logger.getLogger(FeedbackResource.class);

    public FeedbackResource(Context context, Request request, Response response) {
        super(context, request, response);

        if (this.getLoggedMember() == null) {
            LOG.info("The current user is not authenticated.");
            response.setStatus(Status.CLIENT_ERROR_UNAUTHORIZED, "The current user is not authenticated.");
            return;
        }
        
        // A missing or empty address sets 500 and skips registering the JSON variant.
        String feedbackMail = Channel.getChannel().getProperty("jcmsplugin.smartphone.mobileapp.feedback.email", null);
        if (feedbackMail == null || feedbackMail.isEmpty()) {
            LOG.info("The report sending is not enabled: the recipient mail is not defined.");
            response.setStatus(Status.SERVER_ERROR_INTERNAL, "The report sending is not enabled.");
            return;
        }

        this.setXmlUTF8Encoding();
        this.getVariants().add(new Variant(MediaType.APPLICATION_JSON));
    }

    /**
     * Not used: submissions are handled by doPost(Representation).
     */
    @Override
    protected void doPost(String id, Form form) {
        // Empty: not supposed to be called
    }

    @Override
    protected void doPost(Representation rep) {
        // The second argument makes the comparison ignore media type parameters, so
        // "multipart/form-data; boundary=x" still matches.
        if (rep == null || !MediaType.MULTIPART_FORM_DATA.equals(rep.getMediaType(), true)) {
            getResponse().setStatus(Status.CLIENT_ERROR_UNSUPPORTED_MEDIA_TYPE, "The Media Type is not a Multipart form data.");
            return;
        }
        try {
            DiskFileItemFactory diskfactory = new DiskFileItemFactory();
            // Size above which uploaded items are written to disk.
            diskfactory.setSizeThreshold(1000240);
            ServletFileUpload upload = new ServletFileUpload(diskfactory);
            // Parses j2eeRequest, the servlet request inherited from the base class, rather than
            // the Restlet representation passed in.
            List<FileItem> fields = upload.parseRequest(j2eeRequest);
            Feedback feedback = new Feedback(fields);
            this.sendMail(feedback);
        } catch (Exception ex) {
            LOG.warn("An error occurred while parsing the request and extract the field information: " + ex.getMessage(), ex);
            getResponse().setStatus(Status.CLIENT_ERROR_BAD_REQUEST, "An error occurred while parsing the request and extract the field information.");
        }
    }

    /** 
     * Send a mail to the mail provided in the channel.property.
     *  jcmsplugin.smartphone.mobileapp.feedback.email
     * 
     * @param feedback the feedback to use to create the mail
     */
    private void sendMail(Feedback feedback) {
        try {
            String lang = Channel.getChannel().getLanguage();
            Member loggedUser = this.getLoggedMember();
            // The address is read again instead of being carried over from the constructor, which
            // has already refused an empty value.
            String feedbackMail = Channel.getChannel().getProperty("jcmsplugin.smartphone.mobileapp.feedback.email", null);
            // The subject is the localized property with the member's full name as its only
            // argument.
            String title = JcmsUtil.glp(lang, "jcmsplugin.smartphone.mobileapp.feedback.subject", new Object[] { loggedUser.getFullName() });
            String jsp = "/WEB-INF/plugins/SmartPhonePlugin/templates/mail/feedback.jsp";
            Map<String, Object> map = new HashMap<>();
            // The Alert carries author, title and message into the template under jcms.alert, next
            // to the raw Feedback object under feedback.
            Alert alert = new Alert();
            alert.setLevel(Alert.Level.INFO);
            alert.setAuthor(this.getLoggedMember());
            alert.setName("feedback");
            alert.setTitle(title);
            alert.setMessage(feedback.getMessage());
            map.put("jcms.alert", alert);
            map.put("feedback", feedback);
            MailMessage mailMsg = new MailMessage();
            mailMsg.setFrom(loggedUser);
            mailMsg.setTo(feedbackMail);
            mailMsg.setSubject(title);
            // Attaches the file copied from the upload, which is null when no file part arrived or
            // the copy failed.
            mailMsg.addFile(feedback.getLogFile());
            mailMsg.setContentHtmlFromJsp(jsp, loggedUser, lang, map, map);
            mailMsg.send();
            LOG.debug("Feedback mail sent.");
        } catch (Exception ex) {
            LOG.warn("An error occurred while sending the feedback mail: " + ex, ex);
            // Replaces the default status so the client sees 500 when rendering or sending fails.
            getResponse().setStatus(Status.SERVER_ERROR_INTERNAL, "An error occurred while sending the feedback mail.");
        }
    }

    /**
     * If the POST methods are supported by a class, the method allowPost() should be overriden in order to return true.
     */
    @Override
    public boolean allowPost() {
        return true;
    }
}
