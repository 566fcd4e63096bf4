/*
 * Shows a score history as a full-screen line chart with a close button. onCreate reads a
 * serialized list of score values and a percentage flag from the intent. populateChart turns each
 * value into a dated sample on a single curve. When the flag is set, values are multiplied by 100
 * and the unit becomes a percent sign.
 */
package com.obromex.ubi;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.obromex.model.Curve;
import com.obromex.model.Sample;
import com.obromex.dd.networking.model.ScoreValue;
import com.obromex.ubi.fragments.ScoreStatusFragment;
import com.obromex.ubi.utils.UbiTextUtils;
import com.obromex.ubi.widget.ValueLineChart;
import com.selective.drive.R;

import java.util.ArrayList;

public class GraphFullActivity extends Activity implements View.OnClickListener{

    private ArrayList<ScoreValue> scoreValues;
    private boolean multiplyByHundred;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_graph_full);
        ValueLineChart chart = (ValueLineChart) findViewById(R.id.linechart);
        if (getIntent() != null){
            // The list is read from the chart extra and iterated directly by populateChart, so the
            // launching intent must supply it.
            scoreValues = (ArrayList<ScoreValue>) getIntent().getSerializableExtra("chart");
            multiplyByHundred = getIntent().getBooleanExtra("multiply",false);
        }

        populateChart(scoreValues,chart);
        findViewById(R.id.btnClose).setOnClickListener(this);
    }

    private void populateChart(final ArrayList<ScoreValue> scoreValues, ValueLineChart chart) {
        final Curve c = new Curve();
        c.setLayer(-10237008);

        for (ScoreValue scoreValue : scoreValues) {
            // Each label comes from ScoreStatusFragment.formatDate, and each value is scaled
            // before roundToInt with 0 is applied, so 0.256 with the flag set is rounded from
            // 25.6.
            c.addSample(new Sample(ScoreStatusFragment.formatDate(scoreValue), UbiTextUtils.roundToInt(scoreValue.getValue() * (multiplyByHundred ? 100 : 1),0)));
        }

        if (multiplyByHundred) {
            chart.setIndicatorTextUnit("%");
        }else{
            chart.setIndicatorTextUnit("");
        }
        chart.addSeries(c);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btnClose:
                finish();
                break;
        }
    }
}
