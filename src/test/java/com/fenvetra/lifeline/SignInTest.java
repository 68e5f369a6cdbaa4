package com.fenvetra.lifeline;

import static com.fenvetra.lifeline.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;

import com.fenvetra.lifeline.object.User;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
	@Before
	public void backend() {
		startBackend();
	}

	@Test
	public void signInStoresTheUserAndCloses() throws Exception {
		User user = signUpAtBackend("sign", "B+", 23.8, 90.4);
		SignInActivity activity = Robolectric.buildActivity(SignInActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.editTextUserName)).setText(user.userName);
		((EditText) activity.findViewById(R.id.editTextPassword)).setText("secret1");
		activity.btnClick(null);
		await("sign in", activity::isFinishing);
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertEquals(user.userName, signedInUser().userName);
		assertEquals("B+", signedInUser().bloodType.toString());
		assertTrue(signedInUser().location.contains("Dhaka"));
	}
}
