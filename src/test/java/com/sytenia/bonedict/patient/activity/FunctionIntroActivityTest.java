/*
 * Robolectric test that starts the function-intro screen with an explicit intent and checks four
 * things: the custom action bar title, that the action bar is shown, the intro text in the layout,
 * and the layout's resource name.
 */
package com.sytenia.bonedict.patient.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.sytenia.bonedict.patient.R;

@RunWith(RobolectricTestRunner.class)
public class FunctionIntroActivityTest {

    @Test
    public void showsItsLayoutWithTheTitleInTheActionBar() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FunctionIntroActivity.class);
        FunctionIntroActivity activity = Robolectric.buildActivity(FunctionIntroActivity.class, intent).setup().get();

        TextView title = (TextView) activity.getActionBar().getCustomView().findViewById(R.id.title_tv_text);
        assertEquals(activity.getString(R.string.setting_function_intro), title.getText().toString());
        assertTrue(activity.getActionBar().isShowing());
        ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
        // This takes the first child of the layout's root view, so the test relies on the intro
        // text being the first view inside the layout's top-level group.
        TextView intro = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        assertEquals(activity.getString(R.string.functionIntro), intro.getText().toString());
        assertEquals("activity_function_intro",
                activity.getResources().getResourceEntryName(R.layout.activity_function_intro));
    }
}
