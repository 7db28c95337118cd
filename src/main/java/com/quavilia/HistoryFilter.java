/*
 * Answers whether a title is absent from the stored READ list, matched exactly and
 * case-sensitively.
 */
package com.quavilia;

public class HistoryFilter {
    /**
     * A title is unread until the store's READ list holds it.
     */
    public static boolean isUnread(String title) {
        return !AppManager.getInstance().getStore().getList("READ").contains(title);
    }
}
