/*
 * Shows a counter passed in the launching intent, minus a baseline kept in preferences. Reset sets
 * the shown value to zero by storing the current count as the new baseline.
 */
package com.elvotro.nfc.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.elvotro.nfc.R;
import com.elvotro.nfc.util.PreferenceUtil;

public class CountActivity extends AppCompatActivity implements View.OnClickListener {
    private TextView tv_count;
    private int count;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_count);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        getSupportActionBar().setTitle(R.string.back);

        // 0 when the extra is absent.
        count = getIntent().getIntExtra("EC_SMOKE_COUNT", 0);
        tv_count = findViewById(R.id.tv_count);
        // Example: an extra of 120 with a stored baseline of 100 shows 20; with no baseline stored
        // the full 120 shows.
        tv_count.setText("" + (count - PreferenceUtil.getInt(this, "LAST_SET_ZERO_COUNT", 0)));
        findViewById(R.id.btn_reset).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_reset) {
            // Storing count rather than zero makes the next launch show only what was added since
            // this reset.
            PreferenceUtil.setInt(this, "LAST_SET_ZERO_COUNT", count);
            tv_count.setText("0");
        }
    }
}
