/*
 * Reports the multi-process WebView feature as on only when the base flag, the MULTI_PROCESS
 * support check and the provider's statics all agree.
 */
package webview;

import compat.BuildInfo;
import feature.FeatureSupport;

public final class MultiProcessFeature extends BooleanFeature {
    public MultiProcessFeature(int id, String string, String string3) {
        super(id, string, string3);
    }

    @Override
    public final boolean isEnabled() {
        if (!super.isEnabled() || !FeatureSupport.isSupported("MULTI_PROCESS")) {
            return false;
        }
        int sdkVersion = BuildInfo.version;
        // A disabled multiProcess flag throws here instead of returning false.
        if (!ActivityAdListener.multiProcess.isEnabled()) {
            throw ActivityAdListener.unsupported();
        }
        return WebViewProviderLoader.provider.getStatics().isMultiProcessEnabled();
    }
}
