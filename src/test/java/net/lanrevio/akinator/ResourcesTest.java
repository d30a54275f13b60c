package net.lanrevio.akinator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.view.LayoutInflater;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resource table built by aapt holds each resource under the id that R.java gives it. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	@Test
	public void everyResourceHasTheIdOfRJava() throws Exception {
		Resources res = RuntimeEnvironment.getApplication().getResources();
		int checked = 0;
		for (Class<?> type : new Class<?>[] { R.drawable.class, R.layout.class, R.menu.class, R.string.class, R.id.class }) {
			for (Field field : type.getFields()) {
				String name;
				try {
					name = res.getResourceName(field.getInt(null));
				} catch (Resources.NotFoundException absent) {
					continue; // resources that the app does not use are not shipped
				}
				assertEquals(field.getInt(null) + " in R." + type.getSimpleName(),
						"net.lanrevio.akinator:" + type.getSimpleName() + "/" + field.getName(), name);
				checked++;
			}
		}
		assertTrue("resources checked: " + checked, checked > 100);
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		LayoutInflater inflater = LayoutInflater.from(RuntimeEnvironment.getApplication());
		for (Field field : R.layout.class.getFields()) {
			if (field.getName().startsWith("capptain_"))
				continue; // the analytics SDK's own layouts are not part of the app
			assertNotNull(field.getName(), inflater.inflate(field.getInt(null), null));
		}
	}
}
