package com.nd.android.note.communication;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.nd.android.note.TestSupport;
import com.nd.android.note.common.GlobalVar;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	@Before
	public void newDevice() throws Exception {
		TestSupport.newDevice();
	}

	@Test
	public void loginGivesUserIdAndMasterKey() throws Exception {
		assertEquals(0, TestSupport.login("zhang", "secret1"));
		assertTrue(GlobalVar.getUserinfo().user_id > 0);
		assertEquals(8, GlobalVar.getUserinfo().masterKey.length);
		assertFalse(GlobalVar.getUserinfo().sid.isEmpty());
	}
}
