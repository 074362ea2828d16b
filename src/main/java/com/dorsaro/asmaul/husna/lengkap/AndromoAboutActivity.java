/*
 * Builds an about screen from about_layout. The toolbar becomes the action bar, with an up arrow
 * and a title formatted with the app name. Info labels are filled from format strings, and the
 * notice and promotional sections are hidden. Every view lookup is null-checked, so a layout that
 * lacks any of these ids still opens. Pressing the up arrow closes the screen.
 */
package com.dorsaro.asmaul.husna.lengkap;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

public class AndromoAboutActivity extends AppCompatActivity {
    protected Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_layout);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // When the layout has no Toolbar, no support action bar is set here, and
        // getSupportActionBar may still return null depending on the theme, which the check below
        // handles.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowTitleEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(getString(R.string.about_dialog_title, getString(R.string.app_name)));
        }

        // Initialize info labels
        TextView appVersion = (TextView) findViewById(R.id.app_version);
        if (appVersion != null) {
            appVersion.setText(Html.fromHtml(getString(R.string.about_dialog_app_version, AppUtils.getAppVersion(this))));
        }

        TextView appDeveloper = (TextView) findViewById(R.id.app_developer);
        if (appDeveloper != null) {
            appDeveloper.setText(Html.fromHtml(getString(R.string.about_dialog_developed_by, "<b>Example Developer</b>")));
            appDeveloper.setVisibility(View.VISIBLE);
        }

        TextView appBuild = (TextView) findViewById(R.id.build_version);
        if (appBuild != null) {
            appBuild.setText(getString(R.string.about_dialog_build_version, "5.0.8/428"));
        }

        TextView appCopyright = (TextView) findViewById(R.id.copyright);
        if (appCopyright != null) {
            appCopyright.setText(getString(R.string.about_dialog_copyright, "2017"));
        }

        // These sections are hidden, and the separator is shown, whatever the layout's own
        // defaults are.
        View analyticsNotice = findViewById(R.id.analytics_notice);
        if (analyticsNotice != null) {
            analyticsNotice.setVisibility(View.GONE);
        }

        View separator = findViewById(R.id.about_separator);
        if (separator != null) {
            separator.setVisibility(View.VISIBLE);
        }

        View appsContainer = findViewById(R.id.about_andromo);
        if (appsContainer != null) {
            appsContainer.setVisibility(View.GONE);
        }

        View andromoLogo = findViewById(R.id.andromo_logo);
        if (andromoLogo != null) {
            andromoLogo.setVisibility(View.GONE);
        }

        View andromoBanner = findViewById(R.id.andromo_banner);
        if (andromoBanner != null) {
            andromoBanner.setVisibility(View.GONE);
        }

        TextView customText = (TextView) findViewById(R.id.custom_text);
        if (customText != null) {
            customText.setVisibility(View.GONE);
        }
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
            case android.R.id.home:
                // The up arrow closes the activity, and the item is still passed to super, whose
                // result is returned.
                finish();
                break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

    /**
     * Only delegates to super; no lifecycle work is done here or in onStop.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
