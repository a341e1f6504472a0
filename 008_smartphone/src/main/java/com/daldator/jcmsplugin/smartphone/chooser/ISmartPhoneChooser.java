/*
 * Contract for choosers that return one page of results.
 */
package com.daldator.jcmsplugin.smartphone.chooser;

import com.daldator.jcms.Data;
import com.daldator.jcms.db.PageResult;

public interface ISmartPhoneChooser<T extends Data> {
    /**
     * Returns pageSize items starting at offset.
     */
    public PageResult<T> getPageResult(int offset, int pageSize);
}
