// Stand-in for androidx.browser's androidx.browser.customtabs.CustomTabsIntent (served only as an
// AAR): a VIEW Intent carrying the tab options; launchUrl starts it for the given address.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public final class CustomTabsIntent {
    public static final String EXTRA_TITLE_VISIBILITY_STATE = "android.support.customtabs.extra.TITLE_VISIBILITY";
    public static final String EXTRA_ENABLE_URLBAR_HIDING = "android.support.customtabs.extra.ENABLE_URLBAR_HIDING";
    public static final int NO_TITLE = 0;
    public static final int SHOW_PAGE_TITLE = 1;

    public final Intent intent;

    private CustomTabsIntent(Intent intent) {
        this.intent = intent;
    }

    public void launchUrl(Context context, Uri url) {
        intent.setData(url);
        context.startActivity(intent);
    }

    public static final class Builder {
        private boolean showTitle;
        private boolean urlBarHiding;

        public Builder setShowTitle(boolean showTitle) {
            this.showTitle = showTitle;
            return this;
        }

        public Builder setUrlBarHidingEnabled(boolean enabled) {
            urlBarHiding = enabled;
            return this;
        }

        public CustomTabsIntent build() {
            // Writes both extras even if neither setter ran; androidx writes each only from its
            // setter and adds the session extra that marks a Custom Tab.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.putExtra(EXTRA_TITLE_VISIBILITY_STATE, showTitle ? SHOW_PAGE_TITLE : NO_TITLE);
            intent.putExtra(EXTRA_ENABLE_URLBAR_HIDING, urlBarHiding);
            return new CustomTabsIntent(intent);
        }
    }
}
