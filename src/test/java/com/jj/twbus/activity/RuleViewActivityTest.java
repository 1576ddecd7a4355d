/*
 * Opens settings from Home, taps each of the three rule rows in turn, and checks the
 * RuleViewActivity each tap starts. It must show the matching title, the expected number of list
 * rows, and a rule at position 1 that begins with the expected text. The three arrays are indexed
 * by row - 1, so settings row 1 pairs with the first entry of each.
 */
package com.jj.twbus.activity;

import static com.jj.twbus.testing.AppFlow.clickRow;
import static com.jj.twbus.testing.AppFlow.find;
import static com.jj.twbus.testing.AppFlow.next;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;
import com.jj.twbus.R;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RuleViewActivityTest {

  @Test
  public void eachRuleRowShowsTheRulesOfItsMode() {
    ListView settings = SettingViewActivityTest.rows(SettingViewActivityTest.openSettings());
    int[] titles = {R.string.settingKBusAgreement, R.string.settingUBusAgreement, R.string.settingAppAgreement};
    String[] firstRules = {"本系統開放時間:", "訂票約定:", "  凡任一使用本應用程式之使用者"};
    int[] counts = {12, 6, 14};
    // Each click starts its own RuleViewActivity, picked up through next. The loop therefore needs
    // no back navigation between rows.
    for (int row = 1; row <= 3; row++) {
      clickRow(settings, row);
      RuleViewActivity rules = next(RuleViewActivity.class).get();
      assertEquals(rules.getString(titles[row - 1]), ((TextView) rules.findViewById(R.id.naviTitleText)).getText().toString());
      ListView list = rules.findViewById(R.id.ruleListView);
      assertEquals(counts[row - 1], list.getAdapter().getCount());
      // The rule is read from adapter position 1. startsWith pins only its leading text, so the
      // rest of the rule can change without breaking the test.
      String rule = find(list.getAdapter().getView(1, null, list), TextView.class).getText().toString();
      assertTrue(rule, rule.startsWith(firstRules[row - 1]));
    }
  }
}
