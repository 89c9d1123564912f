/*
 * Static table from server path to a RequestRule that says whether the request is a POST, whether
 * a manager PIN restricts it, and whether it is allowed offline. The table is filled once in the
 * static initializer and is read only through getRule, which returns null for an unlisted path.
 * RequestSender reads fields of the result without a null check, so every path it sends must be
 * listed here.
 */
package com.albetix.albetixConsole.net;

import java.util.HashMap;

public abstract class RequestRules {

    /**
     * Written only while the class initializes; after that it is only read.
     */
    private static final HashMap rules = new HashMap();

    public static RequestRule getRule(String uri) {
        return (RequestRule) rules.get(uri);
    }

    static {
        // Arguments are in the order post, restricted, offlineAllowed.
        rules.put("/App/HasNewOrders", new RequestRule(true, false, false));
        rules.put("/App/Orders", new RequestRule(true, false, false));
        rules.put("/App/AcknowledgeOrder", new RequestRule(true, false, true));
        rules.put("/App/CompleteOrder", new RequestRule(true, false, true));
        rules.put("/App/DropOffComplete", new RequestRule(true, false, true));
        rules.put("/App/CustomerArrived", new RequestRule(true, false, true));
        // All-true rules are POSTs that are refused with a RESTRICTED broadcast while a manager
        // PIN is set, unless the caller overrides.
        rules.put("/App/UnvoidOrder", new RequestRule(true, true, true));
        rules.put("/App/VoidOrder", new RequestRule(true, true, true));
        rules.put("/App/RefundOrder", new RequestRule(true, true, true));
        rules.put("/App/Adjust", new RequestRule(true, true, true));
        rules.put("/App/IssueCredit", new RequestRule(true, true, true));
        // These all-false rules are GET requests that are never refused as restricted.
        rules.put("/App/LocationDetails", new RequestRule(false, false, false));
        // Changing the PIN or the wait time is restricted too, so it needs overrideRestriction
        // once a PIN exists.
        rules.put("/App/SetManagerPIN", new RequestRule(true, true, true));
        rules.put("/App/ClearManagerPIN", new RequestRule(true, true, true));
        rules.put("/App/SetCurrentWaitTime", new RequestRule(true, true, true));
        rules.put("/version", new RequestRule(false, false, false));
        rules.put("/Setup/Printers", new RequestRule(false, false, false));
        rules.put("/App/GetReceipt", new RequestRule(false, false, false));
        // GET but restricted: once a manager PIN is set, this needs overrideRestriction to go out.
        rules.put("/App/GetCategoryItemList", new RequestRule(false, true, true));
        // These toggles are POSTs that are never restricted.
        rules.put("/App/ToggleItem", new RequestRule(true, false, true));
        rules.put("/App/ToggleCategory", new RequestRule(true, false, true));
        rules.put("/App/GetBannerMessage", new RequestRule(false, false, false));
        rules.put("/App/GetShutOffs", new RequestRule(false, false, false));
        rules.put("/App/GetDeliveryShutOffs", new RequestRule(false, false, false));
        // Adding and deleting shut-offs is restricted, while the matching Get paths above are
        // unrestricted GETs.
        rules.put("/App/DeleteShutOff", new RequestRule(true, true, true));
        rules.put("/App/DeleteDeliveryShutOff", new RequestRule(true, true, true));
        rules.put("/App/AddShutOff", new RequestRule(true, true, true));
        rules.put("/App/AddDeliveryShutOff", new RequestRule(true, true, true));
    }

    /**
     * getRule returns this shared instance, so setting one of its public fields changes the rule
     * for every later request to that path.
     */
    public static class RequestRule {
        public Boolean post;
        public Boolean restricted;
        public Boolean offlineAllowed;

        public RequestRule(Boolean post, Boolean restricted, Boolean offlineAllowed) {
            this.post = post;
            this.restricted = restricted;
            this.offlineAllowed = offlineAllowed;
        }
    }

}
