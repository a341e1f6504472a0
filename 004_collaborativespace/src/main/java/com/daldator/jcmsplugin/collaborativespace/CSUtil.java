package com.daldator.jcmsplugin.collaborativespace;

import com.daldator.jcms.Data;
import com.daldator.jcms.JcmsUtil;
import com.daldator.util.Util;

import java.text.MessageFormat;
import java.util.Collection;
import java.util.Iterator;

import org.apache.log4j.Logger;

/**
 * Small debugging helpers
 * 
 */
public final class CSUtil {

    /**
     * For internal data debugging.
     * 
     * @return The formatted data (type and id)
     */
    public static String dataToString(Data data) {
        // Returns the quoted text "null" so a missing data stays visible in log output.
        if (data == null) {
            return "\"null\"";
        }
        return new StringBuilder().append("[(").append(data.getClass().getSimpleName()).append(") ").append(data.toString())
                .append(" (").append(data.getId()).append(")]").toString();
    }

    /**
     * Logs the collection's size and, with log4j logging level trace, information on its first ten elements
     * (using JcmsUtil.dataToString)
     * 
     * @param message
     *            The log custom message
     * @param dataCollection
     *            The collection to log
     * @param log
     *            log4j logger
     */
    public static void logDataCollection(String message, Collection<? extends Data> dataCollection, Logger log) {
        // Nothing is logged unless debug is enabled. Example: message "Items:" with 3 elements
        // logs "Items: (3)". A space is added only when the message does not already end with one.
        if (log == null) {
            return;
        }
        if (log.isDebugEnabled()) {
            // Falls back to a default message when none is given.
            message = Util.getString(message, "Content of collection:");
            boolean isEmpty = Util.isEmpty(dataCollection);
            String size = new StringBuilder().append(message.endsWith(" ") ? "" : " ")
                    .append(isEmpty ? "Collection is empty" : new StringBuilder().append("(").append(Util.getSize(dataCollection))
                    .append(")").toString()).toString();
            log.debug(new StringBuilder().append(message).append(size).toString());
            if (!isEmpty && log.isTraceEnabled()) {
                int i = 0;
                // Trace output stops after this many elements whatever the collection size.
                int maxElements = 10;
                for (Iterator iterator = dataCollection.iterator(); iterator.hasNext();) {
                    Data data = (Data) iterator.next();
                    i++;
                    log.trace(MessageFormat.format("\t#{0} {1}", new Object[] { String.valueOf(i), JcmsUtil.dataToString(data) }));
                    if (i >= maxElements) {
                        break;
                    }
                }
            }
        }
    }

}
