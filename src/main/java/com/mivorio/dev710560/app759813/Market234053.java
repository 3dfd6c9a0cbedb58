/*
 * Opens this app's store page. The Amazon and Samsung branches derive an ID from the configured
 * sublink, and otherwise the sublink is used as a Play Store path. Each branch that opens a link
 * hands MarketUtils.openLink an app link and a web link.
 */
package com.mivorio.dev710560.app759813;

import android.content.Context;
import android.widget.Toast;

public class Market234053 {

    public void runIntent(Context context) {

        Context app = context.getApplicationContext();
        String subLink = app.getResources().getString(R.string.Market234053_sublink);

        if (MarketUtils.isAmazon()) {
            String asin = MarketUtils.toAmazonId(subLink);
            // An empty ID means no link can be formed, so a toast is shown instead.
            if (asin.length() > 0)
                MarketUtils.openLink(context, "amzn://apps/" + asin, "http://www.amazon.com/gp/mas/dl/" + asin);
            else
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();

        } else if (MarketUtils.isSamsung()) {
            String storeId = MarketUtils.getStoreId(context, subLink);
            if (storeId != null && !storeId.equals(""))
                MarketUtils.openLink(context, storeId, storeId);
        } else {
            String link2 = subLink.startsWith("details?") || subLink.startsWith("developer?") ? "http://play.google.com/store/apps/" + subLink : subLink.startsWith("dev?") ? "https://play.google.com/store/apps/" + subLink : "http://play.google.com/store/" + subLink;
            MarketUtils.openLink(context, "market://" + subLink, link2);
        }
    }
}
