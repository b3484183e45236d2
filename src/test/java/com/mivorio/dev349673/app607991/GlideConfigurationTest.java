/*
 * Checks that Glide's ManifestParser finds exactly one GlideModule in the test application's
 * manifest and that it is a GlideConfiguration, then reads the singleton's private decodeFormat
 * field by reflection to confirm it prefers ARGB_8888.
 */
package com.mivorio.dev349673.app607991;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationTest {

	@Test
	public void glideFindsTheModuleInTheManifestAndDecodesArgb8888() throws Exception {
		List<GlideModule> modules = new ManifestParser(RuntimeEnvironment.getApplication()).parse();
		assertEquals(1, modules.size());
		assertTrue(modules.get(0) instanceof GlideConfiguration);

		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDeclaredField throws NoSuchFieldException unless Glide declares a field with exactly
		// this name.
		java.lang.reflect.Field field = Glide.class.getDeclaredField("decodeFormat");
		field.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, field.get(glide));
	}
}
