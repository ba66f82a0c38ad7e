/*
 * Checks under a plain Application that resources resolve through R ids: a plain string, a format
 * string filled with "300", the two activity layouts with the views the screens rely on, and the
 * manrope font resource.
 */
package com.torsanex.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ResourcesTest {
    @Test
    public void resolvesStringsLayoutsAndFontThroughRIds() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals("Всё готово", context.getString(R.string.nordval_ready));
        // The argument "300" goes into the account format string and yields the 300 MB-per-day
        // line.
        assertEquals("Бесплатный доступ · 300 МБ в сутки",
                context.getString(R.string.nordval_account_free, "300"));
        // Inflated without a parent; the lookups only prove that these ids exist in each layout.
        View home = LayoutInflater.from(context).inflate(R.layout.activity_nordval, null);
        assertNotNull(home.findViewById(R.id.connectButton));
        assertNotNull(home.findViewById(R.id.homeUpdateAction));
        View main = LayoutInflater.from(context).inflate(R.layout.activity_main, null);
        assertNotNull(main.findViewById(R.id.diagnosticsCode));
        assertNotNull(context.getResources().getFont(R.font.manrope));
    }
}
