/*
 * Lets the user pick a statistics period by day, month or year and returns it to the caller. Three
 * number pickers start on today's date. The day picker's maximum follows the chosen year and month
 * through updateDayMax. The radio group hides the pickers the chosen type does not use. The right
 * toolbar button formats the chosen date with that type's pattern and sets it as the result
 * together with the TimeType value, then closes the screen.
 */
package com.dortevex.cloudpark.operator;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioGroup;

import com.dortevex.cloudpark.R;
import com.dortevex.life.core.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择统计时间：按日、按月或按年，结果为时间字符串和时间类型(TimeType)
 */
public class SelectorTimeActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener,
        NumberPicker.OnValueChangeListener {

    public static final int REQUEST_GET_DAY = 881;

    /**
     * 时间，按日"yyyy-MM-dd"，按月"yyyy-MM"，按年"yyyy"
     */
    public static final String TIME_RESULT = "com.dortevex.EXTRA_TIME_RESULT";

    /**
     * 时间类型，TimeType.DAY / MONTH / YEAR
     */
    public static final String TIME_TYPE = "com.dortevex.EXTRA_TIME_TYPE";

    private RadioGroup mTypeRadioGroup;
    private NumberPicker mYearPicker;
    private NumberPicker mMonthPicker;
    private NumberPicker mDayPicker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setToolBarTitle(R.string.selector_time_title);
        setRightButtonText(R.string.selector_time_ok);
        setContentView(R.layout.activity_selector_time);
        mTypeRadioGroup = (RadioGroup) findViewById(R.id.timeTypeRadioGroup);
        mYearPicker = (NumberPicker) findViewById(R.id.yearNumberPicker);
        mMonthPicker = (NumberPicker) findViewById(R.id.monthNumberPicker);
        mDayPicker = (NumberPicker) findViewById(R.id.dayNumberPicker);

        // 默认今天
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        // The year picker offers the last ten years, ending with the current one, so a current
        // year Y gives Y-9 through Y.
        mYearPicker.setMinValue(year - 9);
        mYearPicker.setMaxValue(year);
        mYearPicker.setValue(year);
        mMonthPicker.setMinValue(1);
        mMonthPicker.setMaxValue(12);
        // Calendar.MONTH counts from 0, so the picker's 1-12 range needs the +1.
        mMonthPicker.setValue(today.get(Calendar.MONTH) + 1);
        mDayPicker.setMinValue(1);
        // The day maximum is set before today's day is applied, so the value already fits the
        // current month's length.
        updateDayMax();
        mDayPicker.setValue(today.get(Calendar.DAY_OF_MONTH));

        // Only year and month get listeners, because the day alone never changes how many days a
        // month has.
        mYearPicker.setOnValueChangedListener(this);
        mMonthPicker.setOnValueChangedListener(this);
        mTypeRadioGroup.setOnCheckedChangeListener(this);
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // 按月隐藏日，按年隐藏月和日
        mMonthPicker.setVisibility(checkedId == R.id.yearRadioButton ? View.GONE : View.VISIBLE);
        mDayPicker.setVisibility(checkedId == R.id.dayRadioButton ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
        // NumberPicker lowers its value when the maximum drops below it, so Jan 31 changed to a
        // 28-day February becomes the 28th.
        updateDayMax();
    }

    /**
     * 日的最大值跟随所选的年和月
     */
    private void updateDayMax() {
        // Day 1 always exists, so the calendar cannot roll into the next month while only the
        // month's length is read.
        Calendar calendar = getSelectedCalendar(1);
        mDayPicker.setMaxValue(calendar.getActualMaximum(Calendar.DAY_OF_MONTH));
    }

    private Calendar getSelectedCalendar(int day) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes every field, including the time of day, so only the picked year, month
        // and day are set.
        calendar.clear();
        calendar.set(mYearPicker.getValue(), mMonthPicker.getValue() - 1, day);
        return calendar;
    }

    @Override
    protected void onRightButtonClick(View v) {
        super.onRightButtonClick(v);
        String type;
        String pattern;
        // The default branch returns by-day, both for the day button and for no checked button.
        switch (mTypeRadioGroup.getCheckedRadioButtonId()) {
            case R.id.monthRadioButton:
                type = TimeType.MONTH;
                pattern = "yyyy-MM";
                break;
            case R.id.yearRadioButton:
                type = TimeType.YEAR;
                pattern = "yyyy";
                break;
            default:
                type = TimeType.DAY;
                pattern = "yyyy-MM-dd";
                break;
        }
        // The day picker's value is always read, but the month and year patterns simply leave the
        // day out of the text.
        String time = new SimpleDateFormat(pattern).format(getSelectedCalendar(mDayPicker.getValue()).getTime());
        Intent intent = new Intent();
        intent.putExtra(TIME_RESULT, time);
        intent.putExtra(TIME_TYPE, type);
        setResult(RESULT_OK, intent);
        onBackPressed();
    }
}
