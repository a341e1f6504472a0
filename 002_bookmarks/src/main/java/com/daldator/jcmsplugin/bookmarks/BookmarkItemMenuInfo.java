/*
 * Adapts a BookmarkItem to the menu tree interface: tree queries are forwarded to the wrapped
 * item, while menu answers are computed here. Children and parents are wrapped on demand in new
 * instances carrying the same author, and an item without a parent folder gets the author's
 * workspace root from BookmarkManager as its parent. Labels and links follow the same rules as
 * Bookmark, using the current user's language and locale.
 */
package com.daldator.jcmsplugin.bookmarks;

import com.daldator.jcms.Channel;
import com.daldator.jcms.Member;
import com.daldator.jcms.taglib.menu.MenuInfo;
import com.daldator.util.TreeNode;
import com.daldator.util.Util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.apache.log4j.Logger;

public class BookmarkItemMenuInfo implements MenuInfo {

    private BookmarkItem bookmarkItem;
    private Member       author;

    private static final Logger logger = Logger.getLogger(BookmarkItemMenuInfo.class);
    
    /**
     * Construct a BookmarkItemMenuInfo
     * @param bookmarkItem the bookmark item
     * @param author       the Member who manage the workspace
     */
    public BookmarkItemMenuInfo(final BookmarkItem bookmarkItem, final Member author) {
        this.bookmarkItem = bookmarkItem;
        this.author       = author;
    }

    /*
     * #################################################################################
     * MenuInfo implementation
     * #################################################################################
     */

    @Override
    public Collection<? extends TreeNode> getTreeChildren() {
        return getNode().getTreeChildren();
    }

    @Override
    public String getId() {
        return getNode().getId();
    }

    @Override
    public TreeNode getTreeParent() {
        return getNode().getTreeParent();
    }

    @Override
    public boolean isTreeLeaf() {
        return getNode().isTreeLeaf();
    }

    @Override
    public boolean isTreeNode() {
        return getNode().isTreeNode();
    }

    @Override
    public TreeNode getTreeRoot() {
        return getNode().getTreeRoot();
    }

    @Override
    public BookmarkItem getNode() {
        return this.bookmarkItem;
    }

    @Override
    public Collection<MenuInfo> getChildren() {
        // A null item yields an empty list rather than null; otherwise each child of the wrapped
        // item is wrapped with the same author, keeping the order of the item's list.
        List<MenuInfo> menuInfoList = new ArrayList<MenuInfo>();
        BookmarkItem bkmItem = this.getNode();
        if (bkmItem == null) {
            return menuInfoList;
        }
        
        for (final BookmarkItem currentBookmarkItem : (List<BookmarkItem>) bkmItem.getTreeChildren()) {
            menuInfoList.add(new BookmarkItemMenuInfo(currentBookmarkItem, this.author));
        }
        return menuInfoList;
    }

    @Override
    public MenuInfo getParent() {
        final BookmarkItem parentBookmarkItem = (BookmarkItem) getNode().getTreeParent();
        // A missing parent folder means the item sits at the top of its workspace, so the author's
        // root menu entry is used instead of null, which lets getDepthLevel climb up to the root.
        if (parentBookmarkItem == null) {
            /* If parent is null, add bookmark workspace as parent */
            return BookmarkManager.getInstance().getBookmarkItemInfoRoot(this.author);
        } else {
            return new BookmarkItemMenuInfo(parentBookmarkItem, this.author);    
        }
    }

    @Override
    public String getLabel() {
        if (this.bookmarkItem instanceof Bookmark) {
            final Bookmark bkm = (Bookmark) this.bookmarkItem;
            final String currentLang = Channel.getChannel().getCurrentUserLang();
            if (bkm.isData()) {
                return bkm.getData().getDataName(currentLang);
            }
        }
        // Data bookmarks show the target's name in the current user's language; other bookmarks
        // and folders fall back to the item's name, which for a bookmark is its title.
        return this.getNode().getName();
    }

    @Override
    public String getIcon() {
        if(this.bookmarkItem instanceof Bookmark) {
            return ((Bookmark) this.bookmarkItem).getIcon();    
        }
        // Anything other than a Bookmark is cast to BookmarkFolder and gets its fixed folder icon.
        return ((BookmarkFolder) this.bookmarkItem).getDataIcon();
    }

    @Override
    public int getDepthLevel() {
        // Adds one per ancestor by recursing through getParent; if the workspace root answers 0,
        // as BookmarkItemRootMenuInfo does, a top-level folder gets 1 and a bookmark inside it 2.
        int level = 0;
        final MenuInfo parent = this.getParent();
        if (parent != null) {
            level = parent.getDepthLevel() + 1;
        }
        return level;
    }

    @Override
    public int getMaxDepthLevel() {
        return -1;
    }

    @Override
    public String getLink() {
        if (this.bookmarkItem instanceof Bookmark) {
            final Bookmark bkm = (Bookmark) this.bookmarkItem;
            if(bkm.isData()) {
                return bkm.getData().getDisplayUrl(Channel.getChannel().getCurrentUserLocale());
            }
            if(bkm.isQuery()) {
                return bkm.getQueryUrl();
            }
            
            // External bookmarks keep URLs under 255 characters in url and longer ones in longUrl,
            // so the long field is read only when the short one is empty.
            String link = ((Bookmark) this.bookmarkItem).getUrl();
            if(Util.isEmpty(link)) {
                link = ((Bookmark) this.bookmarkItem).getLongUrl();
            }
            return link;
        }
        
        // Folders have no link of their own.
        return null;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    @Override
    public String getHtmlAttributes() {
        return null;
    }

    public BookmarkItem getBookmarkItem() {
        return bookmarkItem;
    }

    public void setBookmarkItem(BookmarkItem bookmarkItem) {
        this.bookmarkItem = bookmarkItem;
    }

    public Member getAuthor() {
        return author;
    }

    public void setAuthor(Member author) {
        this.author = author;
    }
}
