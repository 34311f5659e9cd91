/*
 * Shows a screen with a single text view, filled from the news string resource under the news
 * title.
 */
package taxi.step.client.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import taxi.step.client.R;

/**
 * Shows the service's news text.
 */
public class NewsActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_news);
        setTitle(R.string.nav_news_title);
        // findViewById only finds views once setContentView has inflated activity_news, so this
        // lookup must follow it.
        TextView newsText = (TextView) findViewById(R.id.news_text);
        newsText.setText(getString(R.string.news_text));
    }
}
