/*
 * Tests the feedback screen: a typed and confirmed question is sent, kept in ADVISE_INFO and
 * listed with a waiting reply, and once the test server answers it under the stored QUEST_NO,
 * reopening the screen shows the answer. An empty question is refused with a toast and no row is
 * written. Each test starts from a new device and a logged-in user, and waitProgress is called
 * after each open or confirm before views are read.
 */
package com.nd.android.note.view.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nd.android.note.R;
import com.nd.android.note.TestSupport;
import com.nd.android.note.dbreposit.SqliteHelper;

@RunWith(RobolectricTestRunner.class)
public class AdviseTest {
	@Before
	public void setUp() throws Exception {
		TestSupport.newDevice();
		assertEquals(0, TestSupport.login("li", "pw1234"));
	}

	private static Advise open(Setting setting) throws Exception {
		setting.findViewById(R.id.llAdvise).performClick();
		// Setting's feedback row starts Advise; it is built from the recorded intent.
		Advise advise = Robolectric.buildActivity(Advise.class, shadowOf(setting).getNextStartedActivity()).setup().get();
		TestSupport.waitProgress();
		return advise;
	}

	private static String row(Advise advise, int id) {
		// Reads the first row of llParent only, which is enough because each test sends at most
		// one question.
		View item = ((LinearLayout) advise.findViewById(R.id.llParent)).getChildAt(0);
		return ((TextView) item.findViewById(id)).getText().toString();
	}

	@Test
	public void questionReachesTheServerAndItsAnswerIsShown() throws Exception {
		Setting setting = Robolectric.buildActivity(Setting.class).setup().get();
		Advise advise = open(setting);
		((EditText) advise.findViewById(R.id.etAdvise)).setText("怎样同步？");
		shadowOf(advise).clickMenuItem(R.string.confirm);
		TestSupport.waitProgress();
		assertEquals(advise.getString(R.string.advice_submit_success), ShadowToast.getTextOfLatestToast());
		// A successful send clears the input field.
		assertEquals("", ((EditText) advise.findViewById(R.id.etAdvise)).getText().toString());
		// The row shows the question followed by a bracketed suffix that is not checked.
		assertTrue(row(advise, R.id.tvAdvise).startsWith("怎样同步？["));
		assertEquals(advise.getString(R.string.advice_reply_wait), row(advise, R.id.tvReply));

		// the staff answer the question the app sent, under the number it keeps
		Cursor c = SqliteHelper.QuerySql("select QUEST_NO from ADVISE_INFO");
		assertTrue(c.moveToFirst());
		String questNo = c.getString(0);
		c.close();
		// The test server answers under the question's own number and must report success.
		assertTrue(TestSupport.server().answerAdvise(questNo, "点同步按钮"));

		// Reopening from the same Setting loads the list again, now with the reply.
		advise = open(setting);
		assertTrue(row(advise, R.id.tvAdvise).startsWith("怎样同步？["));
		assertTrue(row(advise, R.id.tvReply).startsWith("点同步按钮["));
	}

	@Test
	public void emptyQuestionIsRefused() throws Exception {
		Advise advise = Robolectric.buildActivity(Advise.class).setup().get();
		TestSupport.waitProgress();
		shadowOf(advise).clickMenuItem(R.string.confirm);
		TestSupport.waitProgress();
		assertEquals(advise.getString(R.string.please_input_advise), ShadowToast.getTextOfLatestToast());
		Cursor c = SqliteHelper.QuerySql("select count(*) from ADVISE_INFO");
		assertTrue(c.moveToFirst());
		// No row may be stored for an empty question.
		assertEquals(0, c.getInt(0));
		c.close();
	}
}
