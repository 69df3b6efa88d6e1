/*
 * Checks which fields the config-filtered and all-fields stat headers carry, how edits and tags
 * show up in them, how missing fields merge into a partial header, and which differences make two
 * headers unequal.
 */
package com.qihoo.sdk.report.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.qihoo.sdk.report.QHStatAgent;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The stat header: built, filtered by the config, edited, merged and compared. */
@RunWith(RobolectricTestRunner.class)
public class ReportHeaderTest {
    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        prefs = context.getSharedPreferences(PrefsUtil.NAME, Context.MODE_PRIVATE);
        // Without clearing the cache, headers cached by an earlier test would hide the preferences
        // written here.
        ReportHeader.headerCache.clear();
        ReflectionHelpers.setStaticField(GlobalState.class, "appContext", null);
    }

    @Test
    public void filteredAndAllFieldsHeaders() throws Exception {
        // The stored config, uid and extra tags feed the headers built next; the tag reaches only
        // the all-fields header, as tag1.
        prefs.edit().putLong("ReportConfig", 1L).putString("uid", "u1").putString("ExtraTags", "[\"red\"]").commit();
        String appKey = ReportUtil.getAppKey(context);
        assertFalse(ReportHeader.getHeader(context, appKey, false).has("tag1"));
        assertEquals("red", ReportHeader.getHeader(context, appKey, true).getString("tag1"));
        JSONObject filtered = ReportHeader.getHeader(context, "key1", false);
        JSONObject all = ReportHeader.getHeader(context, "key1", true);
        assertEquals("key1", filtered.getString("k"));
        assertEquals(context.getPackageName(), filtered.getString("pa"));
        assertTrue(filtered.has("mo") && filtered.has("m1") && filtered.has("sc"));
        // Under this config the filtered header drops bo and u but keeps mo, m1 and sc; the
        // all-fields header has both bo and u.
        assertFalse(filtered.has("bo") || filtered.has("u"));
        assertTrue(all.has("bo"));
        assertEquals("u1", all.getString("u"));

        // Setting u updates the all-fields header, while the filtered header still leaves u out.
        ReportHeader.setHeaderField(context, "key1", "u", "u2");
        assertEquals("u2", ReportHeader.getHeader(context, "key1", true).getString("u"));
        assertFalse(ReportHeader.getHeader(context, "key1", false).has("u"));

        JSONObject partial = new JSONObject().put("k", "mine");
        // Merging keeps the fields the partial header already has (k here) and adds the missing
        // ones, such as u from the stored header.
        ReportHeader.mergeMissingHeaderFields(context, "key1", partial);
        assertEquals("mine", partial.getString("k"));
        assertEquals("u2", partial.getString("u"));
    }

    @Test
    public void nullConfigLimitsOnlyTheFilteredHeader() throws Exception {
        JSONObject filtered = ReportHeader.createHeader(context, "key2", false);
        JSONObject all = ReportHeader.createHeader(context, "key2", true);
        // With no stored config, the filtered header is marked limit isnull and keeps k but not
        // mo; the all-fields header is unaffected.
        assertEquals("isnull", filtered.getString("limit"));
        assertFalse(filtered.has("mo"));
        assertTrue(filtered.has("k"));
        assertTrue(all.has("mo") && all.has("bo") && all.has("k") && all.has("lv"));
    }

    @Test
    public void dataSourceTagsAndSameHeader() throws Exception {
        prefs.edit().putLong("ReportConfig", 0x1ffL).commit();
        JSONObject header = ReportHeader.getHeader(context, ReportUtil.getAppKey(context), false);
        JSONObject before = new JSONObject(header.toString());

        // The tag and the data-source mark change the cached header object itself, so the
        // reference taken earlier sees tag2 and se.
        ReportHeader.setExtraTag(context, "red", QHStatAgent.ExtraTagIndex.Ex2, null);
        assertEquals("red", header.getString("tag2"));
        ReportHeader.markDataSource(context, true);
        assertEquals("1", header.getString("se"));

        // The extra tag alone does not make the headers differ, but se does until it is cleared; a
        // different second argument, a changed u or an empty header also make them unequal.
        assertFalse(ReportHeader.isSameHeader(before, 0, header, 0));
        ReportHeader.markDataSource(context, false);
        assertTrue(ReportHeader.isSameHeader(before, 0, header, 0));
        assertFalse(ReportHeader.isSameHeader(before, 1, header, 0));
        assertFalse(ReportHeader.isSameHeader(before, 0, new JSONObject(header.toString()).put("u", "other"), 0));
        assertFalse(ReportHeader.isSameHeader(before, 0, new JSONObject(), 0));
    }
}
