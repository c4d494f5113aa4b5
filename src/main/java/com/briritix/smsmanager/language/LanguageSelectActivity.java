package com.briritix.smsmanager.language;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.briritix.smsmanager.R;
import com.briritix.smsmanager.command.SmsHelper;
import com.briritix.smsmanager.global.BaseActivity;
import com.briritix.smsmanager.global.G;
import com.briritix.smsmanager.splash.SplashActivity;

/**
 * Language choice: lists the language names SmsHelper.setLanguage knows, applies the picked one,
 * saves it under the "language" preference SplashActivity checks and goes back to start-up.
 */
public class LanguageSelectActivity extends BaseActivity {

    /**
     * The names in the order SmsHelper.setLanguage tests them.
     */
    private static final int[] languageNames = {
            R.string.afrikaans, R.string.arabic, R.string.azerbaijani, R.string.bulgarian,
            R.string.catalan, R.string.chinese, R.string.croatian, R.string.czech,
            R.string.danish, R.string.dutch, R.string.english, R.string.finnish,
            R.string.french, R.string.german, R.string.greek, R.string.hindi,
            R.string.hungarian, R.string.indonesian, R.string.italian, R.string.japanese,
            R.string.korean, R.string.latvian, R.string.lithuanian, R.string.norwegian,
            R.string.persian, R.string.polish, R.string.portuguese, R.string.romanian,
            R.string.russian, R.string.serbian, R.string.slovak, R.string.slovenian,
            R.string.spanish, R.string.swedish, R.string.thai, R.string.turkish,
            R.string.ukrainian, R.string.vietnamese
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_language_select);

        String[] names = new String[languageNames.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = SmsHelper.getString(languageNames[i]);
        }

        ListView languageList = findViewById(R.id.listLanguages);
        languageList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        languageList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectLanguage((String) parent.getItemAtPosition(position));
            }
        });
    }

    /**
     * The name is matched by SmsHelper.setLanguage, which sets G.language and saves it under
     * "local"; the same code goes under "language" so start-up no longer stops here.
     */
    private void selectLanguage(String name) {
        SmsHelper.setLanguage(name);
        SmsHelper.stringPreference("save", "language", G.language);

        Intent intent = new Intent(this, SplashActivity.class);
        startActivity(intent);
        finish();
    }
}
