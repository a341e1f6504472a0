/*
 * Base for poll content that checks the multilingual option list before saving and builds the URL
 * where a poll is shown. checkIntegrity drops blank options in the main language and in each other
 * language, and rejects any language left with fewer than two options. Once every check passes, it
 * writes the shortened arrays back and hands over to the parent check. It reads options and titles
 * through the abstract per-language accessors that concrete poll types implement.
 */
package com.daldator.jcmsplugin.dbpoll;

import com.daldator.jcms.Content;
import com.daldator.jcms.ControllerStatus;
import com.daldator.jcms.JcmsUtil;
import com.daldator.jcms.portlet.PortletCollection;
import com.daldator.util.Util;

import generated.PortletPoll;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPoll extends Content {
	public static final String REVISION = "$Revision: 20766 $";
	/**
	 * Channel property key that getDataImage reads to find the fallback poll image.
	 */
	private static final String DEFAULT_IMAGE_PROP = "jcmsplugin.dbpoll.default-poll-image";

	public AbstractPoll() {
		super();
	}

	public AbstractPoll(AbstractPoll poll) {
		super(poll);
	}
	
	public abstract String getDescription();
	public abstract String getDescription(String lang);
	public abstract String getDescription(String lang, boolean fallback);
	
	public abstract String[] getOptions();
	public abstract String[] getOptions(String lang);
	public abstract String[] getOptions(String lang, boolean fallback);
	public abstract HashMap<String, String[]> getOptionsML();

	public abstract void setOptions(String[] options);
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public ControllerStatus checkIntegrity(Map checkData) {
		
		// Whether the "options" field is multilingual decides two things: whether the language map
		// is passed along, and whether other languages are checked at all.
		boolean optionsfieldML = channel.getTypeFieldEntry(getClass(), "options", true).isFieldML();
		
		
		String[] optionsMainLang = Arrays.stream(getFieldInMainLanguage(getOptions(),optionsfieldML ? getOptionsML() : null))
				.filter(t -> !t.isEmpty())
				.toArray(String[]::new);
		
		
		// Example: options {"Yes", "", "No"} become {"Yes", "No"} and pass, while {"Yes", ""}
		// leaves one option and is rejected.
		if (Util.getSize(optionsMainLang) < 2) {
			return new ControllerStatus("jcmsplugin.dbpoll.cs.options");
		}
		
		// Check ML fields
		List<String> otherLangs = channel.getOtherLanguageList();
		if(optionsfieldML && Util.notEmpty(otherLangs)) {
			String lang = channel.getCurrentUserLang(); 
			
			HashMap<String, String> titleML = getTitleML();
			HashMap<String, String[]> optionsML = getOptionsML();
			
			// Filtered arrays collect here and are merged into the options map only after every
			// language passes, so an early return leaves the poll's values unchanged.
			HashMap<String, String[]> mlDeclinaisonValues = new HashMap<String, String[]>();
			
			for(String ol : otherLangs) {
				String olName = JcmsUtil.glp(lang, "lang."+ol);
				
				String tt =  Util.notEmpty(titleML) ? titleML.get(ol) : null;
				String[] ao =  Util.notEmpty(optionsML) ? optionsML.get(ol) : null;
				
				if(Util.notEmpty(ao)) {
					ao = Arrays.stream(ao)
							.filter(t -> !t.isEmpty())
							.toArray(String[]::new);
					
					if (Util.getSize(ao) < 2) {
						ControllerStatus cs = new ControllerStatus();
						cs.setProp("jcmsplugin.dbpoll.cs.optionsml", new Object[] { olName });
						return cs;
					}
					mlDeclinaisonValues.put(ol, ao);

					if( Util.isEmpty(tt)) {
						ControllerStatus cs = new ControllerStatus();
						cs.setProp("msg.edit.empty-titleml", new Object[] { olName });
						return cs;
					}
				} else if(Util.notEmpty(tt)){
						ControllerStatus cs = new ControllerStatus();
						cs.setProp("jcmsplugin.dbpoll.cs.optionsml", new Object[] { olName });
						return cs;
				} 
			}
			if(optionsML != null) {
				optionsML.putAll(mlDeclinaisonValues);
			}
		}
		
		//  Update empty values
		setOptions(optionsMainLang);
		

		return super.checkIntegrity(checkData);
	}
	

	/**
	 * Checks whether this poll is closed or not
	 * 
	 * @return true if the poll is closed
	 */
	public boolean isClosed() {
		// 10 is the archived publication status
		return getPstatus() == 10;
	}

	/**
	 * @return the path to the default image given in Jcms properties
	 */
	public String getDataImage() {
		return channel.getProperty(DEFAULT_IMAGE_PROP);
	}

	public String getAppDisplayUrl() {
		PortletPoll pollPlugin = PollManager.getInstance().getPortletPoll(workspace);
		if (pollPlugin != null && pollPlugin.hasAbility("portlet.ability.jcmsplugin.collaborativespace.application")) {
			PortletCollection collabSpace = workspace.getCollaborativeSpace();
			// Inside a collaborative space the poll opens through the space page, addressed by
			// portlet id and poll id; otherwise the standalone app JSP is used.
			return collabSpace.getDisplayUrl(channel.getCurrentUserLocale()) + "?portlet=" + pollPlugin.getId() + "&poll=" + getId();
		} else {
			return "plugins/DBPollPlugin/jsp/app/dbpoll.jsp?poll=" + getId();
		}
	}
}
