/*
 * Shows the text of one topic: the topic index arrives as the string extra defStrID, is parsed to
 * an int and selects an entry of the topics string array.
 */
package com.example.greatbritain;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import ru.galsalix.biology_app.R;

//Текст выбранной темы
public class ViewActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);

        //номер темы, переданный из MainActivity
        int topic = Integer.parseInt(getIntent().getExtras().getString("defStrID"));
        TextView textView = findViewById(R.id.textView);
        // The parsed index is used as is, so it must lie within the array's bounds.
        textView.setText(getResources().getStringArray(R.array.topics)[topic]);
    }
}
