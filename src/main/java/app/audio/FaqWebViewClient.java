/*
 * Tracks page loading for the FAQ WebView. The progress bar is hidden when a page finishes or when
 * a load error is reported. An error also shows a short toast, built from the R.string.error
 * format and the error description.
 */
package app.audio;

import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.jm.android.frequencygenerator.FaqActivity;
import com.jm.android.frequencygenerator.R;

public final class FaqWebViewClient extends WebViewClient {
    public final FaqActivity activity;
    public final ProgressBar progressBar;

    public FaqWebViewClient(FaqActivity activity, ProgressBar bar) {
        super();
        this.activity = activity;
        progressBar = bar;
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public final void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        // The bar is hidden before the toast, so a failed load does not leave the spinner showing.
        progressBar.setVisibility(View.GONE);
        String errorMessage = activity.getResources().getString(R.string.error, description);
        Toast.makeText(activity, errorMessage, Toast.LENGTH_SHORT).show();
    }
}
