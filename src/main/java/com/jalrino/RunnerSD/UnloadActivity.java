/*
 * Shows a one-setting screen built in code and sends the choice on. Intent extras pick the control
 * (type 1 a language spinner, type 3 a sensitivity slider, type 5 a unit spinner, any other type
 * only the OK button), the starting value, the background colour and the orientation. Every
 * control writes into selectedValue. OK and Back start RunSD for sensitivity or Profile otherwise,
 * passing type and value as extras and finishing this screen. A changed language is also stored
 * under "btyLangu", which BaseActivity reads when the next activity attaches.
 */
package com.jalrino.RunnerSD;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Locale;

public class UnloadActivity extends BaseActivity {
    /**
     * Container from layout_reset that receives every control, in the order the build methods add
     * them.
     */
    private LinearLayout contentLayout;

    /**
     * Current choice: a spinner position for language and units, or 1 to 10 for sensitivity.
     */
    private byte selectedValue = 0;
    private byte settingType = 0;
    private int backgroundColor = 0;
    /**
     * Language value when the picker was built, compared on exit to see whether it changed.
     */
    private byte savedLanguage;

    /**
     * 建立敏感度設定的滑桿
     */
    private void buildSensitivityControls() {
        // Slider positions 0 to 9 stand for values 1 to 10, so a value of 5 starts at position 4.
        int currentProgress = selectedValue - 1;
        SeekBar seekBar = new SeekBar(this);
        seekBar.setMax(9);
        seekBar.setBackgroundColor(Color.WHITE);
        seekBar.setProgressDrawable(new ColorDrawable(Color.WHITE));
        seekBar.setId(88);

        TextView scaleLabels = new TextView(this);
        scaleLabels.setTextSize(20);
        scaleLabels.setText("---       <->       +++");
        scaleLabels.setTextColor(Color.BLACK);
        scaleLabels.setGravity(Gravity.CENTER);

        TextView title = new TextView(this);
        title.setText(getString(R.string.sensitivity));
        title.setTextSize(25);
        title.setTextColor(Color.BLACK);

        View divider2 = new View(this);
        divider2.setBackgroundColor(Color.WHITE);

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Maps the position back to 1 to 10: position 9 gives 10.
                selectedValue = (byte) (seekBar.getProgress() + 1);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });

        // Set after the listener is attached; if the position moves away from 0, onProgressChanged
        // writes the same value back.
        seekBar.setProgress(currentProgress);

        contentLayout.addView(title);
        contentLayout.addView(divider2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentLayout.addView(seekBar);
        contentLayout.addView(scaleLabels);
    }

    private void openProfileScreen() {
        // Only the language screen writes preferences, and only when the pick differs from the
        // starting value.
        if (settingType == 1 && selectedValue != savedLanguage) {//執行紀錄語系重新改變
            SharedPreferences prefs = getSharedPreferences("RunSD", MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();
            // Zeroes two stored sizes in the "RunSD" preferences before the new language is saved.
            prefsEditor.putInt("intMainCLKSize", 0);
            prefsEditor.putInt("intMainTab1Size", 0);
            prefsEditor.commit();

            prefs = getSharedPreferences("Profile", MODE_PRIVATE);
            prefsEditor = prefs.edit();
            // The spinner position is saved as the code: 0 makes BaseActivity follow the system
            // language, 4 selects "fr", and 12 and 13 select the two Chinese locales.
            prefsEditor.putInt("btyLangu", selectedValue);
            prefsEditor.commit();
        }

        Intent intent = new Intent(this.getApplicationContext(), Profile.class);
        intent.putExtra("type", settingType);
        intent.putExtra("value", selectedValue);
        intent.putExtra("SD", "T");
        startActivity(intent);
        // Finishing removes this screen, so Back from the opened screen does not return here.
        finish();
    }

    private void openRunScreen() {
        Intent intent = new Intent(this.getApplicationContext(), RunSD.class);
        intent.putExtra("type", settingType);
        intent.putExtra("value", selectedValue);
        startActivity(intent);
        finish();
    }

    private void applyLocale(String strLang) {
        // Sets the JVM default locale and updates the application resources in place, rather than
        // wrapping the context as BaseActivity does.
        Locale mLocale = new Locale(strLang);
        Locale.setDefault(mLocale);
        Configuration config = new Configuration();
        config.locale = mLocale;
        Resources resources = getApplicationContext().getResources();
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }

    private void buildLanguagePicker() {
        savedLanguage = selectedValue;

        Spinner spinner = new Spinner(this);
        // The order must match the codes BaseActivity understands: index 0 is automatic, en
        // through tr follow codeToLanguage, and 12 and 13 are traditional and simplified Chinese.
        String[] languageNames = {getString(R.string.autoL), getString(R.string.en), getString(R.string.de),
                getString(R.string.es), getString(R.string.fr), getString(R.string.it),
                getString(R.string.ja), getString(R.string.ko), getString(R.string.pt),
                getString(R.string.ru), getString(R.string.ro), getString(R.string.tr),
                getString(R.string.zh), getString(R.string.zhcn)
        };
        ArrayAdapter languageAdapter = new ArrayAdapter(this, R.layout.layout2, languageNames);
        spinner.setAdapter(languageAdapter);
        // The stored code doubles as the list index.
        spinner.setSelection(selectedValue);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedValue = (byte) pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        View divider2 = new View(this);
        divider2.setBackgroundColor(Color.WHITE);

        TextView title1 = new TextView(this);
        title1.setText(getString(R.string.LLang));
        title1.setTextSize(25);
        title1.setTextColor(Color.BLACK);

        contentLayout.addView(title1);
        contentLayout.addView(divider2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentLayout.addView(spinner);
    }

    private void buildUnitPicker() {
        Spinner spinner = new Spinner(this);
        // Items come from the unitSeletion array resource, and the chosen position becomes the
        // value.
        ArrayAdapter adapter = ArrayAdapter.createFromResource(this, R.array.unitSeletion, R.layout.layout2);
        spinner.setAdapter(adapter);
        spinner.setSelection(selectedValue);

        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                selectedValue = (byte) pos;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                return;
            }
        });

        View divider2 = new View(this);
        divider2.setBackgroundColor(Color.WHITE);

        TextView title1 = new TextView(this);
        title1.setText(getString(R.string.unitMeasure));
        title1.setTextSize(25);
        title1.setTextColor(Color.BLACK);

        contentLayout.addView(title1);
        contentLayout.addView(divider2, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1));
        contentLayout.addView(spinner);
    }

    @Override
    public void onCreate(Bundle b) {
        super.onCreate(b);

        setContentView(R.layout.layout_reset);
        contentLayout = (LinearLayout) findViewById(R.id.lo1);

        Intent intent = getIntent();
        Bundle bundle = null;
        if (intent != null) {
            bundle = intent.getExtras();
        }
        if (bundle != null) {
            // getByte yields 0 when a key is missing or was not stored as a byte.
            settingType = bundle.getByte("type");
            selectedValue = bundle.getByte("value");
            backgroundColor = bundle.getInt("bgc");
            int requestedOrientation = bundle.getInt("ori");
            // Only values 0 to 3 change the orientation; any other value keeps the default.
            switch (requestedOrientation) {
                case 0:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    break;
                case 1:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    break;
                case 2:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    break;
                case 3:
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    break;
            }
            String strLang = bundle.getString("strLang");
            // Applied only when the orientation extra is 11, which matches none of the cases
            // above, so the orientation is left alone in that case.
            if (strLang != null && requestedOrientation == 11) {
                applyLocale(strLang);
            }
        } else {
            // Without extras, type and value stay 0, giving a dark green screen with only the OK
            // button.
            backgroundColor = Color.parseColor("#006400");
        }
        contentLayout.setBackgroundColor(backgroundColor);

        switch (settingType) {
            case 0:
                break;
            case 1:
                buildLanguagePicker();
                break;
            case 2:
                break;
            case 3:
                buildSensitivityControls();
                break;
            case 5:
                buildUnitPicker();
                break;
        }

        Button btOk = new Button(this);
        btOk.setText(getString(R.string.btOk));
        btOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sensitivity returns to RunSD; every other type goes to Profile.
                if (settingType == 3) {
                    openRunScreen();
                } else {
                    openProfileScreen();
                }
            }
        });
        contentLayout.addView(btOk);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first Back event, ignoring auto-repeats, and returns true so the
        // default finish does not also run.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            if (settingType == 3) {//重新設定敏感度
                // RunSD then receives -1 as the type, not 3.
                settingType = -1;
                openRunScreen();
            } else {
                // Type 0 makes openProfileScreen skip the language save, so Back drops a changed
                // language.
                settingType = 0;
                openProfileScreen();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
