/*
 * Builds the single ProviderFactory once, at class initialization. It is a tag 27 TaggedDelegate
 * around a WebViewProviderFactoryBoundaryInterface proxy over the glue handler, or
 * FallbackProviderFactory when the glue classes are not found.
 */
package webview;

import boundary.BoundaryUtil;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;

import org.chromium.support_lib_boundary.WebViewProviderFactoryBoundaryInterface;

public abstract class WebViewProviderLoader {
    public static final ProviderFactory provider;

    static {
        ProviderFactory tempParam;
        try {
            InvocationHandler handler = BoundaryUtil.createGlueHandler();
            tempParam = new TaggedDelegate(27,
                    (WebViewProviderFactoryBoundaryInterface) BoundaryUtil.castTo(
                            WebViewProviderFactoryBoundaryInterface.class, handler));
        } catch (IllegalAccessException e) {
            // Other reflection failures are rethrown unchecked, which fails class initialization,
            // so later uses of provider also raise errors.
            throw new RuntimeException(e);
        } catch (InvocationTargetException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            // no WebView glue available
            tempParam = new FallbackProviderFactory();
        } catch (NoSuchMethodException e) {
            throw new RuntimeException(e);
        }
        provider = tempParam;
    }
}
