/*
 * Activity whose whole content is a ListView built in code. onCreate starts
 * TWRegioHelper.downloadRegios; its onCompleted stores the list in mRegios and shows the names in
 * the same order, so a tapped position indexes directly into mRegios. A tap sends that region to
 * updateUserProfileWithRegio. Only that call's onCompleted stores the token and name and restarts
 * FTStartupActivity.
 */
package com.ixtazo.twpublishing.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.ixtazo.twpublishing.api.TWApiException;
import com.ixtazo.twpublishing.api.TWRegioHelper;
import com.ixtazo.twpublishing.api.TWUserValidationHelper;
import com.ixtazo.twpublishing.api.model.TWRegio;
import com.ixtazo.twpublishing.ui.flanderstoday.FTStartupActivity;
import com.ixtazo.twpublishing.utils.TWPreferencesHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets the reader choose a region from the server's list. The choice is saved as
 * TWStartupActivity.saveSelectedRegio saves it; then the launcher runs again and, with a region
 * stored, carries the startup on to the home screen.
 */
public class TWRegioActivity extends Activity {
    private static final String TAG = "TWRegioActivity";
    /**
     * Null until onCompleted; before then the list has no rows to tap.
     */
    private List<TWRegio> mRegios;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        setContentView(listView);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                saveSelectedRegio(mRegios.get(position));
            }
        });
        TWRegioHelper helper = new TWRegioHelper(this);
        helper.setOnRegioHelperListener(new TWRegioHelper.onRegioHelperListener() {
            @Override
            public void onCompleted(List<TWRegio> regioList) {
                mRegios = regioList;
                // Must keep regioList's order. Sorting or filtering the names without doing the
                // same to mRegios would map taps to the wrong region.
                List<String> names = new ArrayList<String>();
                for (TWRegio regio : regioList) {
                    names.add(regio.getName());
                }
                listView.setAdapter(new ArrayAdapter<String>(TWRegioActivity.this, android.R.layout.simple_list_item_1, names));
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        // Called after the listener is set, so the result cannot arrive unheard.
        helper.downloadRegios();
    }

    private void saveSelectedRegio(final TWRegio regio) {
        TWUserValidationHelper helper = new TWUserValidationHelper(this);
        helper.setOnUserValidationHelperListener(new TWUserValidationHelper.onUserValidationHelperListener() {
            @Override
            public void onCompleted() {
                Log.d(TAG, "region " + regio.getName() + " saved");
                // Stored only after the server accepts the profile update. On an exception nothing
                // is saved and the activity stays open.
                TWPreferencesHelper.setDownloadToken(TWRegioActivity.this, regio.getDownloadToken());
                TWPreferencesHelper.setRegioName(TWRegioActivity.this, regio.getName());
                // The startup screen below is replaced by a new one.
                Intent intent = new Intent(TWRegioActivity.this, FTStartupActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);
                // Turns off the transition animation, so the switch of startup screens does not
                // show.
                overridePendingTransition(0, 0);
                // Finishing explicitly also removes this activity when no FTStartupActivity was
                // below it for CLEAR_TOP to clear.
                finish();
            }

            @Override
            public void onApiException(TWApiException e) {
            }
        });
        helper.updateUserProfileWithRegio(regio);
    }
}
